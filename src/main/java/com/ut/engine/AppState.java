package com.ut.engine;

/**
 * Whether the engine runs without pages (background mode), whether the app is in the background,
 * and whether the session start still waits for the first page.
 */
public class AppState {

	private final boolean backgroundMode;
	private volatile boolean inBackground = false;
	private volatile boolean pendingStart = true;

	public AppState(boolean backgroundMode) {
		this.backgroundMode = backgroundMode;
	}

	public boolean isBackgroundMode() {
		return backgroundMode;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	public boolean isPendingStart() {
		return pendingStart;
	}

	public void setPendingStart(boolean pendingStart) {
		this.pendingStart = pendingStart;
	}

}
