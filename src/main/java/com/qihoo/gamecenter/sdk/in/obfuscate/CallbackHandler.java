/*
 * Relays background POST results to the owner's callback on this handler's thread: code 1 passes
 * the JSONObject to onLoad, code 0 calls onError, and a null callback is skipped.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

final class CallbackHandler extends Handler {
	final HttpClientHelper owner;

	CallbackHandler(HttpClientHelper owner) {
		this.owner = owner;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 1:
			if (this.owner.callback != null) {
				this.owner.callback.onLoad((JSONObject) msg.obj);
			}
			break;
		case 0:
			if (this.owner.callback != null) {
				this.owner.callback.onError(null);
			}
			DebugLog.error();
		}
	}
}
