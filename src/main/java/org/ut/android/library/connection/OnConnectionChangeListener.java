package org.ut.android.library.connection;

import android.content.Context;

public interface OnConnectionChangeListener {

	/**
	 * 账号连接变化
	 * @param userId the user id carried by the broadcast
	 * @param userNick the user nick carried by the broadcast
	 */
	void onConnectionChange(Context context, String userId, String userNick);

}
