package com.ut.device;

import android.content.Context;
import android.os.Build;

import com.ut.engine.StorageManager;
import com.ut.engine.storage.KeyValueStore;

import java.util.UUID;

import org.ut.android.utils.StringUtils;

/**
 * The app version, the OS release and a device id that is kept in the default store, so it stays
 * the same across runs.
 */
public class DeviceInfo {

	private String appVersion = "";
	private String deviceId = null;

	public DeviceInfo(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (version != null) {
				appVersion = version;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		KeyValueStore store = StorageManager.createDefaultStore(context);
		deviceId = store.getString("DeviceID");
		if (StringUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString().replace("-", "");
			store.putString("DeviceID", deviceId);
			store.commit();
		}
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getPlatform() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceId() {
		return deviceId;
	}

}
