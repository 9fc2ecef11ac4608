package com.ut.engine;

import android.webkit.CookieManager;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Sets the engine's cookies for the gateway's URL.
 */
public class UTCookieManager {

	private TrackerConfig config = null;

	public UTCookieManager(TrackerConfig config) {
		this.config = config;
	}

	/**
	 * Sets the cookie named key to the map's entries, "k1=v1&k2=v2" URL-encoded.
	 */
	public void updateUTCookie(String key, Map<String, String> value) {
		StringBuilder entries = new StringBuilder();
		for (Map.Entry<String, String> entry : value.entrySet()) {
			if (entries.length() > 0) {
				entries.append('&');
			}
			entries.append(entry.getKey()).append('=').append(entry.getValue());
		}
		setCookie(key, entries.toString());
	}

	public void updateUTSIDToCookie(String value) {
		setCookie("utsid", value);
	}

	private void setCookie(String name, String value) {
		CookieManager.getInstance().setCookie(config.getGatewayUrl(), name + "=" + URLEncoder.encode(value));
	}

}
