/*
 * Writes a short as two big-endian bytes, e.g. 0x0102 gives {1, 2}.
 */
package org.ut.android.utils;

public class ShortUtils {

	/**
	 * short转2字节数组，高位在前（网关按big-endian读取）
	 */
	public static byte[] toBytes(short value) {
		byte[] result = new byte[2];
		result[0] = (byte) (value >>> 8);
		result[1] = (byte) value;
		return result;
	}

}
