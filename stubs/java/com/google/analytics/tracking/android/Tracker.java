package com.google.analytics.tracking.android;

import android.util.Log;

/** Stand-in for an analytics tracker: an event is written to the log under TAG, not sent. */
public class Tracker {
	static final String TAG = "Analytics";

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, category + "/" + action + "/" + label + "/" + value);
	}
}
