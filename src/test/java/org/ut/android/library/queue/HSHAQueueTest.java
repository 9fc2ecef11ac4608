/*
 * Checks that an HSHAQueue built with true as its second argument keeps going after its handler
 * throws. "boom" is queued first and throws, then "a" must still reach the handler. The test polls
 * for up to five seconds (250 × 20 ms).
 */
package org.ut.android.library.queue;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HSHAQueueTest {

	@Test
	public void catchErrorsGoesOnAfterAnError() throws Exception {
		final List<Object> handled = Collections.synchronizedList(new ArrayList<Object>());
		HSHAQueue<String> q = new HSHAQueue<String>(new QueueHandler() {
			public void handleMessage(Object message) {
				if ("boom".equals(message)) {
					throw new IllegalStateException("boom");
				}
				handled.add(message);
			}
		}, true);
		q.add("boom");
		q.add("a");
		for (int i = 0; i < 250 && handled.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("a"), handled);
	}

}
