/*
 * Holds the most recently built TrackerContext in a volatile static field and forwards each getter
 * to it, so code without a context reference can reach the engine's parts.
 */
package com.ut.engine;

import android.content.Context;

import com.ut.UT;

/**
 * Static access to the parts of the running TrackerContext.
 */
public final class UTCore {

	private static volatile TrackerContext running = null;

	/**
	 * Called at the end of every TrackerContext constructor, so the newest context wins. Before
	 * the first call, running is null and each getter throws NullPointerException.
	 */
	static void attach(TrackerContext context) {
		running = context;
	}

	public static Context getContext() {
		return running.getContext();
	}

	public static TrackerConfig getConfig() {
		return running.getConfig();
	}

	public static StorageManager getStorage() {
		return running.getStorageManager();
	}

	public static Session getSession() {
		return running.getSessionManager();
	}

	public static TraceWriter getLogWriter() {
		return running.getTraceWriter();
	}

	public static PageContext getPageContext() {
		return running.getPageContext();
	}

	public static AppState getState() {
		return running.getAppState();
	}

	public static DebugRecorder getDebugRecorder() {
		return running.getDebugRecorder();
	}

	public static EventCache getEventCache() {
		return running.getEventCache();
	}

	public static UT.CrashHandler getCrashHandler() {
		return running.getCrashHandler();
	}

	public static UTCookieManager getCookieManager() {
		return running.getCookieManager();
	}

}
