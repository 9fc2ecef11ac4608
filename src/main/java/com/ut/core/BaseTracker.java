package com.ut.core;

import com.ut.engine.TrackerContext;

/**
 * Base of the engine's parts: each one reaches the others through its TrackerContext.
 */
public class BaseTracker {

	protected TrackerContext trackerContext = null;

	public BaseTracker(TrackerContext context) {
		this.trackerContext = context;
	}

}
