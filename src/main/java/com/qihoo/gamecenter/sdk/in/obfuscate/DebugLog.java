/*
 * Logs the source position of whoever called debug() or error(), only when the tag's level is
 * loggable. caller() reads stack frame 2, because frame 0 is caller() itself and frame 1 is the
 * logging method.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.util.Log;

/* SDK 调试日志开关: adb shell setprop log.tag.GameCenterSDK DEBUG */
final class DebugLog {
	static final String TAG = "GameCenterSDK";

	static void debug() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "debug at " + caller());
		}
	}

	static void error() {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, "error at " + caller());
		}
	}

	private static String caller() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return trace.length > 2 ? trace[2].toString() : "?";
	}
}
