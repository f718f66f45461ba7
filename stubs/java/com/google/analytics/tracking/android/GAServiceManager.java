package com.google.analytics.tracking.android;

/** Stand-in for the analytics dispatcher: events are only logged here, so nothing waits to be sent. */
public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	public void dispatch() {
	}
}
