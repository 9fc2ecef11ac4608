package org.ut.android.utils;

/**
 * Reads the positional arguments of a queued event back as typed values. Numbers give their own
 * value, strings are parsed (0 when they do not parse), anything else gives 0 or false.
 */
public class ValueUtils {

	public static String getString(Object value) {
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	public static int getInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static long getLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0L;
			}
		}
		return 0L;
	}

	public static double getDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0D;
			}
		}
		return 0D;
	}

	public static boolean getBoolean(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		return false;
	}

}
