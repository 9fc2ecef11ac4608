package com.ut.module.biz;

import com.ut.engine.TrackerContext;

import java.util.List;

/**
 * A module that takes the gateway's answer for its biz codes when the engine starts.
 */
public abstract class BizModule {

	protected TrackerContext trackerContext = null;

	public BizModule(TrackerContext context) {
		this.trackerContext = context;
	}

	public abstract List<String> getBizCodes();

	public abstract void onBizMessage(String code, String message);

	/**
	 * The gateway gave no message for the code, or could not be asked.
	 */
	public void onBizFailure(String code) {
	}

	/**
	 * Every biz code has been handed out.
	 */
	public void onStop() {
	}

}
