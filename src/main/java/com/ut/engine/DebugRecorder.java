package com.ut.engine;

/**
 * Logs the page and control names met in debug mode.
 */
public class DebugRecorder {

	public void recordPage(String page) {
		Logger.info(3, "DebugPage", page);
	}

	public void recordControl(String control) {
		Logger.info(3, "DebugControl", control);
	}

}
