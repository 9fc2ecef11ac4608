package com.ut.engine;

import android.util.Log;

import org.ut.android.utils.StringUtils;
import org.ut.android.utils.ValueUtils;

public class Logger {

	private static boolean debugEnabled = false;
	private static boolean traceEnabled = false;
	private static String TAG_PREFIX = "UTEngine:";

	/**
	 * 设置Debug模式打开
	 */
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	/**
	 * 设置trace日志打开
	 */
	public static void setTraceEnabled(boolean enabled) {
		traceEnabled = enabled;
	}

	/**
	 * Drops messages whose text or tag is empty. Level 1 logs when debug or trace is on, and level
	 * 2 only when debug is on. Any other level always logs. Priorities 1 to 5 map to
	 * Log.v/d/i/w/e, and any other priority prints nothing.
	 */
	private static void logAt(int level, int priority, String tag, Object message) {

		String str = ValueUtils.getString(message);

		if (StringUtils.isEmpty(str) || StringUtils.isEmpty(tag)) {
			return;
		}

		if (level == 1 && !debugEnabled && !traceEnabled) {
			return;
		}

		if (level == 2 && !debugEnabled) {
			return;
		}

		// The prefix goes on the message, not the tag, so logcat filters still match the caller's
		// tag.
		str = TAG_PREFIX + str;

		switch (priority) {
			case 1:
				Log.v(tag, str);
				break;

			case 2:
				Log.d(tag, str);
				break;

			case 3:
				Log.i(tag, str);
				break;

			case 4:
				Log.w(tag, str);
				break;

			case 5:
				Log.e(tag, str);
				break;
		}

		return;
	}

	/**
	 * 记录verbose日志
	 * @param level level=1：当debug或trace打开时才记录
	 *              level=2：当debug打开时才记录
	 * @param tag tag
	 * @param message 日志内容
	 */
	public static void verbose(int level, String tag, Object message) {
		logAt(level, 1, tag, message);
	}

	/**
	 * 记录info日志
	 * @param level level=1：当debug或trace打开时才记录
	 *              level=2：当debug打开时才记录
	 * @param tag tag
	 * @param message 日志内容
	 */
	public static void info(int level, String tag, Object message) {
		logAt(level, 3, tag, message);
	}

	/**
	 * 记录error日志
	 * @param level level=1：当debug或trace打开时才记录
	 *              level=2：当debug打开时才记录
	 * @param tag tag
	 * @param message 日志内容
	 */
	public static void error(int level, String tag, Object message) {
		logAt(level, 5, tag, message);
	}

}
