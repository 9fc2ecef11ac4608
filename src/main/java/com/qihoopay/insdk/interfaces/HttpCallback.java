/*
 * Receives a request's outcome: a parsed JSON result, or an error message.
 */
package com.qihoopay.insdk.interfaces;

import org.json.JSONObject;

public interface HttpCallback {
	void onLoad(JSONObject result);

	void onError(String message);
}
