/*
 * Turns a connection-change broadcast into one call on the listener given at construction, passing
 * the context and the string extras under EXTRA_USER_ID and EXTRA_USER_NICK; an absent extra
 * reaches the listener as null.
 */
package org.ut.android.library.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the user id and nick of a connection-change broadcast to its listener.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public static final String ACTION = "org.ut.android.action.CONNECTION_CHANGE";
	public static final String EXTRA_USER_ID = "org.ut.android.extra.USER_ID";
	public static final String EXTRA_USER_NICK = "org.ut.android.extra.USER_NICK";

	private OnConnectionChangeListener listener = null;

	public ConnectionChangeReceiver(OnConnectionChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With a null listener or a null intent the broadcast is dropped quietly instead of
		// throwing inside onReceive.
		if (listener == null || intent == null) {
			return;
		}

		String userId = intent.getStringExtra(EXTRA_USER_ID);
		String userNick = intent.getStringExtra(EXTRA_USER_NICK);
		listener.onConnectionChange(context, userId, userNick);
	}

}
