package org.ut.android.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class DeviceUtils {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 屏幕是否关闭
	 * @return true when the device is not interactive; false without a context or power service
	 */
	public static boolean isScreenOff(Context context) {
		if (context == null) {
			return false;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			return false;
		}
		return !pm.isInteractive();
	}

}
