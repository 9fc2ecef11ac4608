/*
 * Holds the tracker's shared settings and state flags in one object that the other components
 * reach through the tracker context. Most fields have plain getters and setters without
 * synchronization. running, and stopped together with fresh, are changed under runningLock, while
 * closed is read and written under pendingLock. setServerTime derives a clock offset from the
 * device clock, and setGatewayUrl ignores empty values, so the gateway keeps its previous URL in
 * that case. GatewayClient reads the gateway and protocol version from here, and TraceWriter reads
 * the enabled, refresh and upload-target settings.
 */
package com.ut.engine;

import org.ut.android.library.connection.ConnectionChangeReceiver;
import org.ut.android.utils.StringUtils;

import com.ut.core.BaseTracker;

public class TrackerConfig extends BaseTracker {
	
	/**
	 * Server time minus local time in milliseconds, as set by setServerTime.
	 */
	private long timeOffset = 0l;
	private String sdkVersion = "5.0.1";
	private String platform = "Android";
	/**
	 * Sent as the sv parameter of gateway requests and included in their signature.
	 */
	private String protocolVersion = "2.0.2";
	private int uid = 0;
	/**
	 * Gates TraceWriter.logEvent: while false, no event is recorded.
	 */
	private boolean enabled = false;
	private boolean ready = false;
	private boolean paused = false;
	private boolean debug = false;
	private boolean closed = false;
	private ConnectionChangeReceiver connectionReceiver = null;
	private boolean running = false;
	/**
	 * Guards writes to running, and markStopped's changes to stopped and fresh.
	 */
	private Object runningLock = new Object();
	private boolean stopped = false;
	private boolean flushing = false;
	/**
	 * Guards closed for both reads and writes.
	 */
	private Object pendingLock = new Object();
	private boolean autoUpload = true;
	private String userId = "";
	private boolean anonymous = false;
	private String appKey = "";
	private String appSecret = "";
	private String channel = "";
	private boolean compressed = true;
	private boolean uploadDisabled = false;
	private long timestamp = 0L;
	/**
	 * Starts true and is only cleared by markStopped; nothing shown sets it back.
	 */
	private boolean fresh = true;
	private boolean pending = false;
	private boolean dirty = false;
	/**
	 * Default gateway, replaced through setGatewayUrl when TraceWriter switches to the upload
	 * target.
	 */
	private String gatewayUrl = "http://tracker.example/rest/ur";
	private boolean needsRefresh = false;
	private String uploadTarget = "";

	public TrackerConfig(TrackerContext trackerCxt) {
		super(trackerCxt);
	}

	public long getTimeOffset(){
		return timeOffset;
	}
	
	/**
	 * Example: server time 1,000,500 at local time 1,000,000 gives an offset of 500, so local time
	 * plus the offset approximates server time; timestamp keeps the raw server value.
	 */
	public void setServerTime(long time) {
		timeOffset = time - System.currentTimeMillis();
		timestamp = time;
	}
	
	
	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public ConnectionChangeReceiver getConnectionReceiver() {
		return connectionReceiver;
	}

	public void setConnectionReceiver(ConnectionChangeReceiver connectionReceiver) {
		this.connectionReceiver = connectionReceiver;
	}

	public void setUid(int uid){
		this.uid = uid;
	}
	
	/**
	 * Reads under the same lock as the writers so that a change made on another thread is seen.
	 */
	public boolean isRunning(){
		synchronized (runningLock) {
			return running;
		}
	}
	
	public void setRunning(){
		synchronized (runningLock) {
			this.running = true;
		}
	}
	
	public void clearRunning(){
		synchronized(runningLock){
			this.running = false;
		}
	}
	
	/**
	 * Read without the lock, unlike the write in markStopped.
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Uses runningLock so that stopping does not interleave with setRunning or clearRunning, and
	 * clears fresh at the same moment.
	 */
	public void markStopped() {
		synchronized (runningLock) {
			this.stopped = true;
			fresh = false;
		}
	}
	
	/**
	 * flushing is read and written without any lock.
	 */
	public boolean isFlushing() {
		return flushing;
	}

	public void startFlushing(){
		this.flushing = true;
	}
	
	public void stopFlushing() {
		this.flushing = false;
	}

	public boolean isClosed() {
		synchronized (pendingLock) {
			return closed;
		}
	}

	public void markClosed() {
		synchronized (pendingLock) {
			closed = true;
		}
	}

	public boolean isAutoUpload() {
		return autoUpload;
	}

	public void setAutoUpload(boolean autoUpload) {
		this.autoUpload = autoUpload;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isUploadDisabled() {
		return uploadDisabled;
	}

	public void setUploadDisabled(boolean uploadDisabled) {
		this.uploadDisabled = uploadDisabled;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public boolean isFresh() {
		return fresh;
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isNeedsRefresh() {
		return needsRefresh;
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}
	
	public String getUploadTarget() {
		return uploadTarget;
	}

	public void setUploadTarget(String uploadTarget) {
		this.uploadTarget = uploadTarget;
	}
	
	/**
	 * Empty values are ignored, so the previous URL stays in place.
	 */
	public void setGatewayUrl(String gateway){
		if(!StringUtils.isEmpty(gateway)){
			gatewayUrl = gateway;
		}
	}
	
	public String getGatewayUrl(){
		return gatewayUrl;
	}
	
}
