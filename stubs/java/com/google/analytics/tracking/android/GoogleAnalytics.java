package com.google.analytics.tracking.android;

import android.content.Context;

/** Stand-in for the analytics service: hands out one Tracker that logs events. */
public class GoogleAnalytics {
	private static final GoogleAnalytics sInstance = new GoogleAnalytics();
	private final Tracker mTracker = new Tracker();

	public static GoogleAnalytics getInstance(Context context) {
		return sInstance;
	}

	public Tracker getDefaultTracker() {
		return mTracker;
	}
}
