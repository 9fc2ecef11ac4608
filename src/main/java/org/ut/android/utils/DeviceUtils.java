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
	 * @return true when the device is not interactive
	 */
	public static boolean isScreenOff(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return !pm.isInteractive();
	}

}
