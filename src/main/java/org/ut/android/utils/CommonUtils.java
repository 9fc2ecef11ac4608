package org.ut.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives the calibrated time of a record's date. A null calibrator means no offset.
 */
public class CommonUtils {

	private TimeCalibrator calibrator = null;

	public CommonUtils(TimeCalibrator calibrator) {
		this.calibrator = calibrator;
	}

	/**
	 * @return "yyyy-MM-dd HH:mm:ss" of the calibrated time, in the default time zone
	 */
	public String formatDate(Date date) {
		// SimpleDateFormat is not thread safe, so each call takes its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return format.format(new Date(toMillis(date)));
	}

	/**
	 * @return the calibrated milliseconds of the date
	 */
	public long toMillis(Date date) {
		long millis = date.getTime();
		if (calibrator != null) {
			millis = calibrator.calibrate(millis);
		}
		return millis;
	}

}
