package com.ut.engine;

import java.util.UUID;

/**
 * The current session: its id, the page it is on and its start, which is pending until the first
 * page is entered. A session left alone for longer than its timeout, or finished, is followed by
 * a new one.
 */
public class Session {

	private TrackerContext tracker = null;
	private String sessionId = null;
	private long lastActive = 0;
	private int timeoutInSeconds = 0;
	private String page = "-";
	private boolean starting = true;

	public Session(TrackerContext tracker) {
		this.tracker = tracker;
	}

	public synchronized void setTimeout(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public synchronized void setPage(String page) {
		this.page = page;
	}

	public synchronized void clearStart() {
		this.starting = false;
	}

	public synchronized void finish() {
		this.sessionId = null;
		this.starting = true;
	}

	/**
	 * The session data that heads every packet, as "key=value" pairs joined by ",".
	 */
	public synchronized String buildSessionData() {
		long now = System.currentTimeMillis();
		if (sessionId == null || (timeoutInSeconds > 0 && now - lastActive > timeoutInSeconds * 1000L)) {
			sessionId = UUID.randomUUID().toString().replace("-", "");
		}
		lastActive = now;

		TrackerConfig config = tracker.getConfig();
		UserAccount account = tracker.getAccount();
		StringBuilder data = new StringBuilder();
		data.append("sid=").append(sessionId);
		data.append(",did=").append(tracker.getDeviceInfo().getDeviceId());
		data.append(",ak=").append(config.getAppKey());
		data.append(",av=").append(tracker.getDeviceInfo().getAppVersion());
		data.append(",ch=").append(config.getChannel());
		data.append(",uid=").append(account.getUserId());
		data.append(",nick=").append(account.getUserNick());
		data.append(",page=").append(page);
		data.append(",start=").append(starting);
		return data.toString();
	}

}
