/*
 * Performs one POST on its own thread and reports through the given handler: what 1 with the
 * parsed JSONObject, or what 0 with the exception text.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.os.Handler;
import android.os.Message;

import com.qihoopay.insdk.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONObject;

final class PostRequestThread extends Thread {
	final HttpClientHelper owner;
	final String url;
	final ArrayList params;
	final Handler handler;

	PostRequestThread(HttpClientHelper owner,
			String url, ArrayList params, Handler handler) {
		this.owner = owner;
		this.url = url;
		this.params = params;
		this.handler = handler;
	}

	public final void run() {
		Message msg = new Message();
		try {
			DebugLog.debug();
			msg.what = 1;
			// A body that is not valid JSON throws here, and any exception sends what 0 instead of
			// 1.
			msg.obj = new JSONObject(HttpClientHelper.parseResponse(HttpUtils
					.post(this.owner.context, this.url, this.params)));
			this.handler.sendMessage(msg);
		} catch (Exception e) {
			msg.what = 0;
			msg.obj = e.toString();
			this.handler.sendMessage(msg);
		}
	}
}
