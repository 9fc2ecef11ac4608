/*
 * Supplies the tracker's server time from three sources: timestamps received as business messages,
 * a time restored from LastTimestamp and Mistiming in the global store, and the local clock as a
 * last resort. recordTimestamp is the single path that applies a time, and it ignores everything
 * once the config is enabled or a restore has happened, so the first accepted source wins. Only
 * message timestamps are written back to storage.
 */
package com.ut.timing;

import com.ut.engine.Logger;
import com.ut.engine.StorageManager;
import com.ut.engine.TrackerConfig;
import com.ut.engine.TrackerContext;
import com.ut.engine.TrackerListener;
import com.ut.engine.storage.KeyValueStore;
import com.ut.module.biz.BizModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器时间校正器
 *
 */
public class TimestampCorrector extends BizModule {

	private static List<String> bizCodes = new ArrayList<String>() {
		{
			add("B01N1");
		}
	};

	private boolean timestampRestored = false;
	private TrackerConfig config = null;
	private StorageManager storageManager = null;

	public TimestampCorrector(TrackerContext context) {
		super(context);
		this.config = context.getConfig();
		this.storageManager = context.getStorageManager();

		// 初始化时,先还原
		if (null != this.storageManager) {
			KeyValueStore globalStore = this.storageManager.getGlobalStore();
			if (null != globalStore) {
				long lastTimestamp = globalStore.getLong("LastTimestamp");
				long offset = System.currentTimeMillis() - lastTimestamp;

				if (-600000L <= offset && offset <= 600000L) {
					this.tryRestoreTimestamp();
				}
			}
		}
	}

	public static TimestampCorrector create(TrackerContext context) {
		if (null == context || null == context.getConfig()
				|| null == context.getStorageManager()) {
			return null;
		}

		return new TimestampCorrector(context);
	}

	/**
	 * A registered TrackerListener takes precedence; the config is enabled and set only when there
	 * is none.
	 */
	private void setServerTime(long timestamp) {
		TrackerListener listener = this.trackerContext.getTrackerListener();
		if (null != listener) {
			listener.notifyTimestampArrive(timestamp);
		} else if (null != this.config) {
			this.config.setEnabled(true);
			this.config.setServerTime(timestamp);
		}
	}

	/**
	 *
	 * 记录时间戳到用户缓存
	 */
	private synchronized void recordTimestamp(long timestamp, boolean isLocal) {
		// 已恢复时间戳的,不再记录;
		if (null == this.config || this.config.isEnabled() || this.timestampRestored) {
			return;
		}
		if (timestamp <= 1322100238899L) {
			return;
		}

		this.setServerTime(timestamp);

		// Local and restored times are applied but never persisted, so LastTimestamp only holds
		// message values.
		if (!isLocal && null != this.storageManager) {
			KeyValueStore globalStore = this.storageManager.getGlobalStore();
			if (null != globalStore) {
				globalStore.putLong("LastTimestamp", timestamp);

				if (null != this.config) {
					globalStore.putLong("Mistiming", this.config.getTimeOffset());
				} else {
					globalStore.putLong("Mistiming", 0L);
				}

				globalStore.putLong("Date", System.currentTimeMillis());

				globalStore.commit();
			}
		}
	}

	/**
	 * Falls back to a restore or the local clock only if the config is still not enabled when the
	 * module stops.
	 */
	@Override
	public void onStop() {
		if (!this.config.isEnabled()) {
			this.useLocalTimestamp();
		}
	}

	/**
	 *
	 * 使用本地时间作为服务器时间
	 */
	public synchronized void useLocalTimestamp() {
		if (!this.tryRestoreTimestamp()) {
			long timestamp = System.currentTimeMillis();
			this.recordTimestamp(timestamp, true);
			Logger.error(1, "Use Local Timestamp", timestamp);
		}
	}

	/**
	 *
	 * 尝试恢复
	 * @return 恢复结果
	 */
	private synchronized boolean tryRestoreTimestamp() {
		// A restore needs a stored time above the fixed threshold and no more than 86400000 ms
		// ahead of the local clock; the restored value is the local clock plus the stored
		// Mistiming. Without a global store the history stays -1 and nothing is restored.
		boolean restored = false;
		if (!this.timestampRestored && null != this.storageManager) {
			KeyValueStore globalStore = this.storageManager.getGlobalStore();
			long historyTimestamp = -1;

			if (null != globalStore) {
				historyTimestamp = globalStore.getLong("LastTimestamp");
			}

			long localTimestamp = System.currentTimeMillis();
			if (localTimestamp + 86400000L > historyTimestamp && historyTimestamp > 1322100238899L) {
				long historyMistiming = 0;
				if (null != globalStore) {
					historyMistiming = globalStore.getLong("Mistiming");
				}

				// recordTimestamp must run before timestampRestored is set, because it returns
				// early once that flag is true.
				this.recordTimestamp(localTimestamp + historyMistiming, true);
				this.timestampRestored = true;

				restored = true;
				Logger.info(1, "Use old timestamp", historyTimestamp);
				Logger.info(1, "Mistiming", historyMistiming);
			}
		}

		return restored;
	}

	@Override
	public List<String> getBizCodes() {
		return bizCodes;
	}

	@Override
	public void onBizMessage(String bizCode, String message) {
		long timestamp;
		try {
			// Non-numeric or null text throws and is caught; zero or negative values are dropped
			// here.
			timestamp = Long.valueOf(message);
			if (timestamp <= 0) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		this.recordTimestamp(timestamp, false);
	}

}
