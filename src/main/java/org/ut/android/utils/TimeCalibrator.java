package org.ut.android.utils;

/**
 * 时间校正：adds the offset between server and local clock to a local time.
 */
public class TimeCalibrator {

	private long offsetMillis = 0L;

	public TimeCalibrator(long offsetMillis) {
		this.offsetMillis = offsetMillis;
	}

	public long calibrate(long localMillis) {
		return localMillis + offsetMillis;
	}

}
