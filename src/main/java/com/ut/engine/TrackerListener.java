/*
 * Receives connection-change, timestamp and crash callbacks and forwards them to the uploader or
 * executor proxy in the tracker context. Handlers that reach the uploader first check that the
 * context and uploader exist.
 */
package com.ut.engine;

import android.content.Context;

import com.ut.UT;
import com.ut.core.BaseTracker;
import com.ut.module.api.TrackerModule;

import org.ut.android.library.connection.OnConnectionChangeListener;
import org.ut.android.utils.StringUtils;

public class TrackerListener extends BaseTracker implements UT.CrashHandler.OnDaemonThreadCrashCaughtListener, TrackerModule,OnConnectionChangeListener{

	public TrackerListener(TrackerContext trackerCxt) {
		super(trackerCxt);
	}

	@Override
	public void onCityChanged(String city) {
		
	}

	/**
	 * Passes the new user id and nick to the uploader as its account info.
	 */
	@Override
	public void onConnectionChange(Context context,String userId,String userNick) {
		if(trackerContext != null
				&& trackerContext.getUploader() != null){
			trackerContext.getUploader().setAccountInfo(userId, userNick);
		}
	}

	/**
	 * Logs every notification, but only a positive timestamp is passed to the uploader as the last
	 * upload time.
	 */
	public void notifyTimestampArrive(long timestamp) {
		Logger.info(2, "OnTimestampArrive Notify",timestamp);
		if(timestamp > 0 
				&& trackerContext != null
				&& trackerContext.getUploader() != null){
			trackerContext.getUploader().setLastUploadTime(timestamp);
		}
	}


	public void refresh() {
		if(trackerContext != null
				&& trackerContext.getUploader() != null){
			trackerContext.getUploader().startUpload();
		}
	}


	/**
	 * Only a crash of the thread named "ObjectDispatchThread" makes the executor proxy recover its
	 * queue; a null thread or an empty name does nothing.
	 */
	@Override
	public void OnDaemonThreadCrashCaught(Thread t) {
		if(t != null){
			String name = t.getName();
			if(!StringUtils.isEmpty(name)){
				if(name.equals("ObjectDispatchThread")){
					trackerContext.getExecProxy().recoverQueue();
				}
			}
		}
	}
}
