package com.ut.engine;

/**
 * The bytes received and sent since the engine was built or last finished, in all and over mobile
 * networks; the rest is counted as wifi.
 */
public class TrafficStats {

	private long startRx = android.net.TrafficStats.getTotalRxBytes();
	private long startTx = android.net.TrafficStats.getTotalTxBytes();
	private long startMobileRx = android.net.TrafficStats.getMobileRxBytes();
	private long startMobileTx = android.net.TrafficStats.getMobileTxBytes();
	private long totalRx = 0;
	private long totalTx = 0;
	private long mobileRx = 0;
	private long mobileTx = 0;

	/**
	 * Closes the period: the getters give its counts and a new period starts.
	 */
	public synchronized void finish() {
		long rx = android.net.TrafficStats.getTotalRxBytes();
		long tx = android.net.TrafficStats.getTotalTxBytes();
		long mRx = android.net.TrafficStats.getMobileRxBytes();
		long mTx = android.net.TrafficStats.getMobileTxBytes();
		totalRx = rx - startRx;
		totalTx = tx - startTx;
		mobileRx = mRx - startMobileRx;
		mobileTx = mTx - startMobileTx;
		startRx = rx;
		startTx = tx;
		startMobileRx = mRx;
		startMobileTx = mTx;
	}

	public long getTotalRx() {
		return totalRx;
	}

	public long getTotalTx() {
		return totalTx;
	}

	public long getMobileRx() {
		return mobileRx;
	}

	public long getMobileTx() {
		return mobileTx;
	}

	public long getWifiRx() {
		return totalRx - mobileRx;
	}

	public long getWifiTx() {
		return totalTx - mobileTx;
	}

}
