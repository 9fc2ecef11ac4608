package org.ut.android.utils;

/**
 * Reads the positional arguments of a queued event back as typed values. Numbers and booleans give
 * their own value, anything else gives 0 or false.
 */
public class ValueUtils {

	public static String getString(Object value) {
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	public static int getInt(Object value) {
		return toNumber(value).intValue();
	}

	public static long getLong(Object value) {
		return toNumber(value).longValue();
	}

	public static double getDouble(Object value) {
		return toNumber(value).doubleValue();
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		return 0;
	}

	public static boolean getBoolean(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

}
