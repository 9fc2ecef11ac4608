package com.ut.module.validation;

/**
 * 参数校验："||" separates the fields of a record and "\n" ends it, so neither may appear in a
 * value.
 */
public class ArgValidator {

	public static boolean isValid(String value) {
		if (value == null) {
			return true;
		}
		return !value.contains("\n") && !value.contains("||");
	}

	/**
	 * Checks a trace's page, args and kvs. A kv may not use the key "dep" or "idx" (the text
	 * before '=', or the whole kv without one): TraceWriter appends those itself. eventId is not
	 * checked.
	 */
	public static boolean isValidTrace(String page, int eventId, String arg1, String arg2, String arg3, String... kvs) {
		if (!isValid(page) || !isValid(arg1) || !isValid(arg2) || !isValid(arg3)) {
			return false;
		}

		if (kvs != null) {
			for (String kv : kvs) {
				if (kv == null) {
					continue;
				}
				if (!isValid(kv)) {
					return false;
				}

				int index = kv.indexOf('=');
				String key = index < 0 ? kv : kv.substring(0, index);
				if (key.equals("dep") || key.equals("idx")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return the kvs joined with ",", "" for null
	 */
	public static String join(String[] kvs) {
		if (kvs == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kvs.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(kvs[i]);
		}
		return sb.toString();
	}

}
