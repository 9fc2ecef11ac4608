package com.ut.engine;

/**
 * The user that the uploads and the session data carry.
 */
public class UserAccount {

	private volatile String userId = null;
	private volatile String userNick = null;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

}
