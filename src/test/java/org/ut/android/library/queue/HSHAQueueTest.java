package org.ut.android.library.queue;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HSHAQueueTest {

	private final List<Object> handled = Collections.synchronizedList(new ArrayList<Object>());
	private final List<String> names = Collections.synchronizedList(new ArrayList<String>());

	private final QueueHandler handler = new QueueHandler() {
		public void handleMessage(Object message) {
			names.add(Thread.currentThread().getName());
			if ("boom".equals(message)) {
				throw new IllegalStateException("boom");
			}
			sleep("slow".equals(message) ? 300 : 20);
			handled.add(message);
		}
	};

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private void waitFor(List<?> list, int size) {
		for (int i = 0; i < 250 && list.size() < size; i++) {
			sleep(20);
		}
	}

	@Test
	public void dispatchThreadAndDrain() {
		HSHAQueue<String> q = new HSHAQueue<String>(handler, false);
		q.add("a");
		waitFor(handled, 1);
		assertEquals("ObjectDispatchThread", names.get(0));
		q.add("slow");
		for (int i = 0; i < 4; i++) {
			q.add("d" + i);
		}
		q.setFinishing(true);
		q.drain();
		assertEquals(6, handled.size());
		assertEquals(0, q.getSize());
	}

	@Test
	public void errorKillsThreadAndRecoverKeepsQueue() {
		final List<String> dead = Collections.synchronizedList(new ArrayList<String>());
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				dead.add(t.getName());
			}
		});
		try {
			HSHAQueue<String> q = new HSHAQueue<String>(handler, false);
			q.add("boom");
			waitFor(dead, 1);
			q.add("a");
			q.add("b");
			sleep(100);
			assertEquals(Arrays.asList("ObjectDispatchThread"), dead);
			assertEquals(2, q.getSize());
			q.recover();
			waitFor(handled, 2);
			assertEquals(Arrays.asList("a", "b"), handled);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void catchErrorsGoesOnAndShutdownStops() {
		HSHAQueue<String> q = new HSHAQueue<String>(handler, true);
		q.add("boom");
		q.add("a");
		waitFor(handled, 1);
		q.shutdown();
		q.add("b");
		q.add("c");
		sleep(100);
		q.drain();
		assertTrue(q.isShutdown());
		assertEquals(Arrays.asList("a"), handled);
		assertEquals(2, q.getSize());
	}

}
