package org.ut.android.utils;

import java.math.BigDecimal;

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
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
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
