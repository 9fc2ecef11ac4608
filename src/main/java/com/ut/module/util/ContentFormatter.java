package com.ut.module.util;

public class ContentFormatter {

	/**
	 * 日志格式化：each "||"-separated field of the record on its own line, prefixed by its index,
	 * e.g. "[0]2026-01-01 10:00:00\n[1]1767232800000\n[2]Page_Home...".
	 * @return null for null
	 */
	public static String format(String content) {
		if (content == null) {
			return null;
		}

		String[] fields = content.split("\\|\\|", -1);
		StringBuilder sb = new StringBuilder(content.length() + fields.length * 5);
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append("[").append(i).append("]").append(fields[i]);
		}
		return sb.toString();
	}

}
