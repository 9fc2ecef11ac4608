package org.ut.lib.codec.binary.util;

import java.io.UnsupportedEncodingException;

public class StringBytes {

	/**
	 * @return the bytes of s in the named charset, an empty array for null
	 */
	public static byte[] getBytes(String s, String charsetName) throws UnsupportedEncodingException {
		if (s == null) {
			return new byte[0];
		}
		return s.getBytes(charsetName);
	}

}
