package com.ut;

import com.ut.engine.TrackerContext;

import java.util.Date;

/**
 * Names the engine's public parts.
 */
public final class UT {

	/**
	 * Reports a throwable as event 1 on "Page_UT". While turned on it is the app's uncaught
	 * exception handler: it reports the crash, tells the listener and, for a daemon thread, the
	 * engine's TrackerListener; other threads go on to the handler that was there before.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {

		public interface OnCrashCaughtListener {
			public void OnCrashCaught(Thread thread, Throwable throwable);
		}

		public interface OnDaemonThreadCrashCaughtListener {
			public void OnDaemonThreadCrashCaught(Thread thread);
		}

		private TrackerContext tracker = null;
		private Thread.UncaughtExceptionHandler previous = null;
		private boolean on = false;
		private OnCrashCaughtListener listener = null;

		public CrashHandler(TrackerContext tracker) {
			this.tracker = tracker;
		}

		public synchronized void turnOn() {
			if (!on) {
				previous = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(this);
				on = true;
			}
		}

		public synchronized void turnOff() {
			if (on) {
				Thread.setDefaultUncaughtExceptionHandler(previous);
				on = false;
			}
		}

		public void setOnCrashCaughtListener(OnCrashCaughtListener listener) {
			this.listener = listener;
		}

		public void report(Throwable throwable) {
			// A record may hold neither "\n" nor "||", so the trace is kept on one line.
			StringBuilder stack = new StringBuilder();
			for (StackTraceElement element : throwable.getStackTrace()) {
				if (stack.length() > 2000) {
					break;
				}
				stack.append(element).append(';');
			}
			tracker.getExecProxy().getDispatcher().trackEventObjects(new Date(), "Page_UT", 1,
					oneLine(throwable.toString()), oneLine(stack.toString()), null, (String[]) null);
		}

		private static String oneLine(String text) {
			return text.replace("\n", " ").replace("||", "|");
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			report(throwable);
			if (listener != null) {
				listener.OnCrashCaught(thread, throwable);
			}
			if (thread.isDaemon()) {
				tracker.getTrackerListener().OnDaemonThreadCrashCaught(thread);
			} else if (previous != null) {
				previous.uncaughtException(thread, throwable);
			}
		}

	}

}
