package com.ut.module.data;

/**
 * 限流器：reports when the buffer has grown past capacity * ratio or the current window has run
 * for periodMillis. Each over-limit answer starts a new window.
 */
public class RateLimiter {

	private double capacity = 0D;
	private double ratio = 0D;
	private int periodMillis = 0;

	private int lastSize = 0;
	private boolean started = false;
	private long windowStart = 0L;

	public RateLimiter(double capacity, double ratio, int periodMillis) {
		this.capacity = capacity;
		this.ratio = ratio;
		this.periodMillis = periodMillis;
	}

	/**
	 * Records the buffer's size after a write; the first call starts the window.
	 */
	public synchronized void add(int size) {
		lastSize = size;
		if (!started) {
			started = true;
			windowStart = System.currentTimeMillis();
		}
	}

	/**
	 * @return true when the last recorded size is above capacity * ratio or the window is at
	 *         least periodMillis old; false before the first add
	 */
	public synchronized boolean isOverLimit() {
		if (!started) {
			return false;
		}

		long now = System.currentTimeMillis();
		if (lastSize > capacity * ratio || now - windowStart >= periodMillis) {
			windowStart = now;
			return true;
		}
		return false;
	}

}
