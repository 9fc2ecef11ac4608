package org.ut.codec;

import android.util.Base64;

/**
 * Base64 (NO_WRAP) text form of packets and buffer snapshots.
 */
public class TextCodec {

	/**
	 * @return the Base64 text, or null for null
	 */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * @return the decoded bytes, or null for null or text that Base64 refuses
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}

		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
