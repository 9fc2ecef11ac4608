package org.ut.codec;

import java.util.regex.Pattern;

import android.util.Base64;

/**
 * Base64 (NO_WRAP) text form of packets and buffer snapshots.
 */
public class TextCodec {

	// android.util.Base64 skips characters outside its alphabet, so they are refused here first.
	private static final Pattern BASE64_TEXT = Pattern.compile("[A-Za-z0-9+/]*={0,2}");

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
	 * @return the decoded bytes, or null for null or text that is not Base64
	 */
	public static byte[] decode(String text) {
		if (text == null || !BASE64_TEXT.matcher(text).matches()) {
			return null;
		}

		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
