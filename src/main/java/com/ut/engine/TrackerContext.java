/*
 * Owns one instance of every engine part and passes itself to each, so the parts reach one another
 * through these getters. The constructor builds them in dependency order and registers the
 * finished context with UTCore. start() turns on crash reporting and connection listening and
 * finishes startup on a daemon thread, while stop() flushes and releases everything. isStarted()
 * turns true only when that thread completes, not when start() returns.
 */
package com.ut.engine;

import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.ut.UT;
import com.ut.device.DeviceInfo;
import com.ut.engine.storage.KeyValueStore;
import com.ut.module.biz.BizModule;
import com.ut.module.data.DataCollector;
import com.ut.timing.ServerUrlUpdater;
import com.ut.timing.TimestampCorrector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ut.android.library.connection.ConnectionChangeReceiver;
import org.ut.android.utils.CommonUtils;
import org.ut.android.utils.TimeCalibrator;

/**
 * The tracking engine: builds its parts for a Context, an app key and secret, starts and stops
 * them. The newest context is the one UTCore answers for.
 */
public class TrackerContext {

	private Context context = null;
	private TrackerConfig config = null;
	private AppInfo appInfo = null;
	private DeviceInfo deviceInfo = null;
	private StorageManager storageManager = null;
	/**
	 * Created here and shared with PageContext, so a user set through updateUserAccount is the one
	 * Session writes into the session data.
	 */
	private UserAccount account = new UserAccount();
	private Session sessionManager = null;
	private AppState appState = null;
	private PageContext pageContext = null;
	private DebugRecorder debugRecorder = new DebugRecorder();
	private EventCache eventCache = new EventCache();
	private TrafficStats trafficStats = new TrafficStats();
	private CommonUtils commonUtils = null;
	private DataCollector dataCollector = null;
	private GatewayClient gatewayClient = null;
	private DataBuffer dataBuffer = null;
	private TraceWriter traceWriter = null;
	private EventTracker execProxy = null;
	private UploadManager uploader = null;
	private TrackerListener trackerListener = null;
	private UT.CrashHandler crashHandler = null;
	private UTCookieManager cookieManager = null;
	/**
	 * Volatile because the start thread writes it while other threads read it through isStarted().
	 */
	private volatile boolean started = false;

	public TrackerContext(Context context, String appKey, String appSecret) {
		this.context = context;
		this.config = new TrackerConfig(this);
		this.config.setAppKey(appKey);
		this.config.setAppSecret(appSecret);
		this.appInfo = new AppInfo(config);
		this.deviceInfo = new DeviceInfo(context);
		// The storage is keyed by the device id, so DeviceInfo must be built first; DeviceInfo
		// itself keeps that id in the default store.
		this.storageManager = new StorageManager(context, null, deviceInfo.getDeviceId());
		this.sessionManager = new Session(this);
		// An engine started from a service has no pages: it runs in background mode.
		this.appState = new AppState(context instanceof Service);
		this.pageContext = new PageContext(account);
		this.dataCollector = new DataCollector(this);
		this.gatewayClient = new GatewayClient(this);
		this.dataBuffer = new DataBuffer(this);
		this.traceWriter = new TraceWriter(this);
		this.execProxy = new EventTracker(this);
		this.uploader = new UploadManager(this);
		this.trackerListener = new TrackerListener(this);
		this.crashHandler = new UT.CrashHandler(this);
		this.cookieManager = new UTCookieManager(config);
		// Registered last, so UTCore sees this context only once every part is built; a newer
		// TrackerContext replaces it there.
		UTCore.attach(this);
	}

	/**
	 * Turns the crash handler on, listens for connection changes and, in the background, asks the
	 * gateway's check URL for the biz modules, then reports the start (1002 first, 1003 later).
	 */
	public void start() {
		final List<BizModule> modules = new ArrayList<BizModule>();
		modules.add(TimestampCorrector.create(this));
		modules.add(ServerUrlUpdater.create(this));

		crashHandler.turnOn();
		ConnectionChangeReceiver receiver = new ConnectionChangeReceiver(trackerListener);
		IntentFilter filter = new IntentFilter(ConnectionChangeReceiver.ACTION);
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		// Kept on the config so stop() can unregister this same receiver.
		config.setConnectionReceiver(receiver);

		Thread thread = new Thread("TrackerStart") {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					// A failed or non-200 request leaves answer null, and a parse error is caught
					// and logged, so every code then goes to onBizFailure.
					String text = DataCollector.request(gatewayClient.getCheckUrl(), null);
					if (text != null) {
						answer = new JSONObject(text);
					}
				} catch (Exception e) {
					Logger.error(1, "GatewayCheck", e.toString());
				}

				for (BizModule module : modules) {
					for (String code : module.getBizCodes()) {
						// optString with a null fallback gives null for a code the answer lacks.
						// For example, an answer holding only code A sends A to onBizMessage and B
						// to onBizFailure.
						String message = (answer == null) ? null : answer.optString(code, null);
						if (message != null) {
							module.onBizMessage(code, message);
						} else {
							module.onBizFailure(code);
						}
					}
				}
				// A second loop, so onStop runs only after every module has had all its codes.
				for (BizModule module : modules) {
					module.onStop();
				}

				config.markClosed();
				uploader.reportInit();
				// The counter is read, incremented and committed, so each completed start adds one
				// to D_START; a store with no value yet starts from 0.
				KeyValueStore store = storageManager.getCommonStore();
				store.putInt("D_START", store.getInt("D_START") + 1);
				store.commit();
				// Set last, so isStarted() stays false until the gateway answer is handled and the
				// start is reported.
				started = true;
			}
		};
		// Because this is a daemon thread, a crash here goes through CrashHandler to the
		// TrackerListener and not to the previous handler.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hands on the queued events, sends the session data and buffer, keeps what the gateway did not
	 * take and the sequence numbers and releases the stores.
	 */
	public void stop() {
		execProxy.drainAndStop();
		execProxy.getDispatcher().executeCommand(7);
		dataCollector.upload();
		// save() follows upload(), so only the packets the gateway did not take stay in the common
		// store for the next construction.
		dataCollector.save();
		dataBuffer.destroy();
		traceWriter.destroy();
		config.markStopped();
		crashHandler.turnOff();
		// The receiver is nulled after unregistering, so a second stop() does not unregister it
		// again.
		if (config.getConnectionReceiver() != null) {
			context.unregisterReceiver(config.getConnectionReceiver());
			config.setConnectionReceiver(null);
		}
		// Released last because save() above still writes through the common store.
		storageManager.release();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Until this is called, getCommonUtils() returns null.
	 */
	public void setTimeCalibrator(TimeCalibrator calibrator) {
		this.commonUtils = new CommonUtils(calibrator);
	}

	public Context getContext() {
		return context;
	}

	public TrackerConfig getConfig() {
		return config;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	public UserAccount getAccount() {
		return account;
	}

	public Session getSessionManager() {
		return sessionManager;
	}

	public AppState getAppState() {
		return appState;
	}

	public PageContext getPageContext() {
		return pageContext;
	}

	public DebugRecorder getDebugRecorder() {
		return debugRecorder;
	}

	public EventCache getEventCache() {
		return eventCache;
	}

	public TrafficStats getTrafficStats() {
		return trafficStats;
	}

	public CommonUtils getCommonUtils() {
		return commonUtils;
	}

	public DataCollector getDataCollector() {
		return dataCollector;
	}

	public GatewayClient getGatewayClient() {
		return gatewayClient;
	}

	public DataBuffer getDataBuffer() {
		return dataBuffer;
	}

	public TraceWriter getTraceWriter() {
		return traceWriter;
	}

	public EventTracker getExecProxy() {
		return execProxy;
	}

	public UploadManager getUploader() {
		return uploader;
	}

	public TrackerListener getTrackerListener() {
		return trackerListener;
	}

	public UT.CrashHandler getCrashHandler() {
		return crashHandler;
	}

	public UTCookieManager getCookieManager() {
		return cookieManager;
	}

}
