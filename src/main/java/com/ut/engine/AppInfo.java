package com.ut.engine;

/**
 * The app's key, secret and platform, as the config holds them now.
 */
public class AppInfo {

	private TrackerConfig config = null;

	public AppInfo(TrackerConfig config) {
		this.config = config;
	}

	public String getAppKey() {
		return config.getAppKey();
	}

	public String getSecret() {
		return config.getAppSecret();
	}

	public String getAppPlatform() {
		return config.getPlatform();
	}

	public boolean needFormatLog() {
		return config.isDebug();
	}

}
