/*
 * Decides when buffered tracking data is sent: it commits traffic and init events, flushes the
 * DataBuffer to a channel and starts a background upload thread. Only one UploadThread runs at a
 * time. A request made while it runs sets a flushing flag, and the thread starts another upload
 * when it finishes if that flag is set. It also listens for session events and, once their
 * weighted count reaches exactly 3, flushes everything on channel 9 a single time.
 */
package com.ut.engine;

import org.ut.android.utils.StringUtils;
import org.ut.android.utils.TimeCalibrator;

import com.ut.APPSTATUS;
import com.ut.engine.storage.KeyValueStore;
import com.ut.module.data.DataCollector;

public class UploadManager implements PageTracker.SessionListener {

	private Object sessionLock = new Object();
	private TrackerContext tracker = null;
	private int triggerCount = 0;

	public UploadManager(TrackerContext trackerContext) {
		tracker = trackerContext;
		this.tracker.getExecProxy().setDispatchListener(this);
	}

	/**
	 * 上报网络流量
	 */
	public void reportTraffic(String page) {
		// finish is called before the counters are read. The event carries total bytes, then
		// received, then sent: rx 300 and tx 200 give "500", "300", "200", with the per-network
		// counts as tags.
		this.tracker.getTrafficStats().finish();
		long totalRx = this.tracker.getTrafficStats().getTotalRx();
		long totalTx = this.tracker.getTrafficStats().getTotalTx();
		long mobileRx = this.tracker.getTrafficStats().getMobileRx();
		long mobileTx = this.tracker.getTrafficStats().getMobileTx();
		long wifiRx = this.tracker.getTrafficStats().getWifiRx();
		long wifiTx = this.tracker.getTrafficStats().getWifiTx();
		this.tracker.getExecProxy().commitEventWithValuesAndTags(page, 4007, "" + (totalRx + totalTx), "" + totalRx, "" + totalTx, "mobile_rx=" + mobileRx, "mobile_tx=" + mobileTx, "wifi_rx=" + wifiRx, "wifi_tx=" + wifiTx);
	}

	/**
	 * 上报init event
	 */
	public void reportInit() {

		int foreBack = 0;
		// foreBack is 1 when the config is not ready, and a non-zero foreBack is labelled
		// "Foreground".
		if (this.tracker.getConfig().isReady()) {
			foreBack = 0;
		} else {
			foreBack = 1;
		}

		KeyValueStore store = this.tracker.getStorageManager().getCommonStore();
		int startCount = 0;
		String appStatus = "";
		if (null != store) {
			startCount = store.getInt("D_START");
			appStatus = store.getString("APP_STATUS");
			store.commit();
		}

		if (StringUtils.isEmpty(appStatus)) {
			appStatus = APPSTATUS.STOPPED.toString();
		}

		// Event 1002 is used when the stored D_START count is 0 or no store exists; otherwise
		// event 1003 is used, with that count in the dsc tag, such as "dsc=5".
		if (startCount == 0) {
			this.tracker.getExecProxy().commitEventWithValuesAndTags("Page_UTInit", 1002, foreBack != 0 ? "Foreground" : "Background", appStatus, null, "dsc=0");
		} else {
			this.tracker.getExecProxy().commitEventWithValuesAndTags("Page_UTInit", 1003, foreBack != 0 ? "Foreground" : "Background", appStatus, null, "dsc=" + startCount);
		}

		uploadPendingSession();
	}

	/**
	 * 将事件上报
	 * @param channel 通道
	 */
	public void flushBuffer(int channel) {
		// Flushing first moves the buffered records to the collector so the upload started next
		// can send them; startUpload's own checks may still skip the upload.
		tracker.getDataBuffer().flush(channel);
		startUpload();
	}

	private Object urgentLock = new Object();
	private boolean urgentPending = false;
	/**
	 * Once this is true, onSessionEvent ignores further events, so the urgent flush happens at
	 * most once.
	 */
	private boolean urgentUploaded = false;

	/**
	 * 上报所有存量数据
	 */
	public void flushUrgent() {

		// urgentPending is set only by onSessionEvent, so this flushes channel 9 only after the trigger
		// count reaches 3.
		synchronized (this.urgentLock) {
			if (this.urgentPending) {
				Logger.info(1, "Methods", "UrgentUpload.");
				flushBuffer(9);
				this.urgentUploaded = true;
			}
		}

	}

	/**
	 * 上传session数据
	 */
	private void uploadPendingSession() {
		synchronized (this.sessionLock) {
			if (this.tracker.getConfig().isClosed() && this.tracker.getConfig().isEnabled()) {
				tracker.getExecProxy().forceUpload();
			}
		}
	}

	public void setLastUploadTime(long time) {
		// The calibrator is rebuilt from the offset that exists after the new server time is set,
		// so these two steps must stay in this order.
		tracker.getConfig().setServerTime(time);
		tracker.setTimeCalibrator(new TimeCalibrator(tracker.getConfig().getTimeOffset()));

		// Enabling before uploadPendingSession lets that call pass its enabled check.
		tracker.getConfig().setEnabled(true);
		uploadPendingSession();
	}

	public void setAccountInfo(String userId, String userNick) {
		// Empty or null values are stored as "Unknown", and a session flush follows in case the
		// config is already closed.
		if (StringUtils.isEmpty(userId))
			tracker.getAccount().setUserId("Unknown");
		else
			tracker.getAccount().setUserId(userId);
		if (StringUtils.isEmpty(userNick))
			tracker.getAccount().setUserNick("Unknown");
		else
			tracker.getAccount().setUserNick(userNick);
		flushIfReady();
	}

	/**
	 * 根据条件（会话结束）上报
	 */
	public void flushIfReady() {
		if (this.tracker.getConfig().isClosed()) {
			// Session data is appended to the pending block before the forced upload is requested.
			this.tracker.getDataBuffer().flushSession();
			uploadPendingSession();
		}
	}

	private void uploadIfNeeded() {
		// Called by UploadThread after it clears running, so the startUpload here starts a new
		// thread for a request that arrived during the previous upload; the flag is cleared
		// afterwards.
		if (this.tracker.getConfig().isFlushing()) {
			startUpload();
			this.tracker.getConfig().stopFlushing();
		}
	}

	class UploadThread extends Thread {

		@Override
		public void run() {

			DataCollector collector = null;

			Logger.info(1, "UploadThread", "Start");

			if (UploadManager.this.tracker == null) {
				return;
			}

			TrackerConfig config = null;

			try {
				config = UploadManager.this.tracker.getConfig();
				collector = UploadManager.this.tracker.getDataCollector();
			} catch (Exception e) {

			}

			if (null != config) {
				// startUpload set running before this thread started. It is cleared on the stopped
				// exit and again after the upload.
				if (config.isStopped()) {
					config.clearRunning();
					return;
				}
			}

			if (null != collector) {
				collector.upload();
			}

			if (null != config) {
				try {
					config.clearRunning();
					uploadIfNeeded();
				} catch (Exception e) {

				}

			}

		}

	}

	public synchronized void startUpload() {

		// Does nothing unless the config is fresh. While a thread runs, a request is recorded as a
		// pending flush instead of starting a second thread; running is set here, before the
		// thread starts, so a second request right after this one does not start another.
		if (tracker.getConfig().isFresh()) {
			if (tracker.getConfig().isRunning()) {
				tracker.getConfig().startFlushing();
			} else {
				Thread thread = new UploadThread();
				thread.setName("UploadThread");
				thread.setDaemon(true);
				tracker.getConfig().setRunning();
				thread.start();
			}
		}

	}

	@Override
	public void onSessionEvent(int event) {
		// Events 1002 and 1003 add 1 each and 1009 adds 2. The test is for exactly 3, so 1002
		// followed by 1009 triggers the flush, but two 1009 events jump from 2 to 4 and do not.
		if (!this.urgentUploaded) {

			if (event == 1002) {
				this.triggerCount += 1;
			} else if (event == 1003) {
				this.triggerCount += 1;
			} else if (event == 1009) {
				this.triggerCount += 2;
			}

			if (this.triggerCount == 3) {
				this.urgentPending = true;
				flushUrgent();
			}
		}
	}

}
