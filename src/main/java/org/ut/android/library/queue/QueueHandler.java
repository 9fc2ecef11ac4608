/*
 * Callback that HSHAQueue passes each dequeued item to.
 */
package org.ut.android.library.queue;

public interface QueueHandler {

	/**
	 * 处理队列中的一个元素
	 */
	void handleMessage(Object message);

}
