package org.ut.android.library.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步分发队列：items are queued and handed one by one to the handler on a daemon thread named
 * "ObjectDispatchThread".
 *
 * With catchErrors false an exception thrown by the handler is not caught: it ends the dispatch
 * thread, and the queue stays as it is until recover() starts a new thread. With catchErrors true
 * the thread prints it and goes on with the next item.
 *
 * Every thread carries the generation it was started for. recover() starts a new generation; a
 * thread of an older one takes no further item and exits once its current item is done.
 */
public class HSHAQueue<T> {

	private static final String THREAD_NAME = "ObjectDispatchThread";

	// drain()等待分发线程的最长时间
	private static final long DRAIN_WAIT_MILLIS = 5000L;

	private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();
	private final Object lock = new Object();

	private QueueHandler handler = null;
	private boolean catchErrors = false;

	// The fields below are guarded by lock.
	private int generation = 0;
	private boolean finishing = false;
	private boolean shutdown = false;
	private Thread dispatchThread = null;

	public HSHAQueue(QueueHandler handler, boolean catchErrors) {
		this.handler = handler;
		this.catchErrors = catchErrors;

		synchronized (lock) {
			startThread();
		}
	}

	/**
	 * 加入队列
	 */
	public void add(T item) {
		synchronized (lock) {
			queue.offer(item);
			lock.notifyAll();
		}
	}

	/**
	 * @return the number of items waiting (not the one being handled)
	 */
	public int getSize() {
		return queue.size();
	}

	/**
	 * When true the dispatch thread takes no item after the one it is handling and exits.
	 */
	public void setFinishing(boolean finishing) {
		synchronized (lock) {
			this.finishing = finishing;
			lock.notifyAll();
		}
	}

	/**
	 * Hands on what is queued before returning. Meant to follow setFinishing(true): it then waits
	 * (at most 5 s) for the dispatch thread to finish its current item, and handles every remaining
	 * item on the calling thread. Does nothing once the queue is shut down.
	 */
	public void drain() {
		Thread thread = null;

		synchronized (lock) {
			if (shutdown) {
				return;
			}
			if (finishing) {
				thread = dispatchThread;
			}
			lock.notifyAll();
		}

		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(DRAIN_WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		while (!isShutdown()) {
			T item = queue.poll();
			if (item == null) {
				break;
			}
			dispatch(item);
		}
	}

	/**
	 * Starts a new dispatch thread in place of a stuck or dead one; the queue is kept. The old
	 * thread exits after its current item.
	 */
	public void recover() {
		synchronized (lock) {
			if (shutdown) {
				return;
			}
			startThread();
			lock.notifyAll();
		}
	}

	/**
	 * 停止分发. Items left in the queue stay there and are counted by getSize.
	 */
	public void shutdown() {
		synchronized (lock) {
			shutdown = true;
			lock.notifyAll();
		}
	}

	public boolean isShutdown() {
		synchronized (lock) {
			return shutdown;
		}
	}

	// Called with lock held.
	private void startThread() {
		generation++;
		dispatchThread = new DispatchThread(generation);
		dispatchThread.start();
	}

	private void dispatch(T item) {
		if (catchErrors) {
			try {
				handler.handleMessage(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			handler.handleMessage(item);
		}
	}

	private class DispatchThread extends Thread {

		private int threadGeneration = 0;

		DispatchThread(int threadGeneration) {
			super(THREAD_NAME);
			this.threadGeneration = threadGeneration;
			setDaemon(true);
		}

		// Called with lock held.
		private boolean mayTake() {
			return !shutdown && !finishing && threadGeneration == generation;
		}

		@Override
		public void run() {
			while (true) {
				T item = null;

				synchronized (lock) {
					while (mayTake() && queue.isEmpty()) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							// 只在状态变化时退出
						}
					}
					if (!mayTake()) {
						return;
					}
					item = queue.poll();
				}

				dispatch(item);
			}
		}

	}

}
