package org.ut.android.utils;

public class ByteCodec {

	/**
	 * 混淆字节：each byte XOR 0x5A. Obscures the user id put into the upload URL; applying it twice
	 * gives the input back.
	 * @return a new array, or null for null
	 */
	public static byte[] encode(byte[] data) {
		if (data == null) {
			return null;
		}

		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ 0x5A);
		}
		return result;
	}

}
