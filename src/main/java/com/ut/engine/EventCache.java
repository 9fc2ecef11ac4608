/*
 * Keeps a rolling window of the session's last 20 events, each as one text record.
 */
package com.ut.engine;

import java.util.LinkedList;

import com.ut.module.validation.ArgValidator;

/**
 * The latest events of the session, newest last.
 */
public class EventCache {

	private static final int MAX_SIZE = 20;
	private LinkedList<String> events = new LinkedList<String>();

	public synchronized void add(String page, int eventId, String arg1, String arg2, String arg3, String... kvs) {
		events.add(page + "||" + eventId + "||" + arg1 + "||" + arg2 + "||" + arg3 + "||" + ArgValidator.join(kvs));
		// Trimming after the add keeps at most MAX_SIZE records: the 21st add drops the oldest, so
		// the list then holds records 2 through 21.
		if (events.size() > MAX_SIZE) {
			events.removeFirst();
		}
	}

	public synchronized void clear() {
		events.clear();
	}

}
