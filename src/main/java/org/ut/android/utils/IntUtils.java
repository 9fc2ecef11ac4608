/*
 * Writes an int as four big-endian bytes, e.g. 0x01020304 gives {1, 2, 3, 4}.
 */
package org.ut.android.utils;

public class IntUtils {

	/**
	 * int转4字节数组，高位在前（网关按big-endian读取）
	 */
	public static byte[] getBytes(int value) {
		byte[] result = new byte[4];
		result[0] = (byte) (value >>> 24);
		result[1] = (byte) (value >>> 16);
		result[2] = (byte) (value >>> 8);
		result[3] = (byte) value;
		return result;
	}

}
