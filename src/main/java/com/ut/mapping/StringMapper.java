package com.ut.mapping;

import java.text.Normalizer;

public class StringMapper {

	/**
	 * @return the NFKC form of the text, null for null
	 */
	public static String normalize(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFKC);
	}

	/**
	 * 页面key映射为页面名：for a qualified key the part after the last '.', e.g.
	 * "com.example.HomeActivity" gives "HomeActivity".
	 * @return null for a null or empty key, a plain name, or a key ending in '.'; the caller then
	 *         uses the key itself
	 */
	public static String mapPageName(String pageKey) {
		if (pageKey == null || pageKey.length() == 0) {
			return null;
		}

		int index = pageKey.lastIndexOf('.');
		if (index < 0 || index == pageKey.length() - 1) {
			return null;
		}
		return pageKey.substring(index + 1);
	}

}
