package org.ut.android.utils;

public class StringUtils {

	/**
	 * 判断字符串是否为空
	 * @return true when the string is null or has length 0
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
