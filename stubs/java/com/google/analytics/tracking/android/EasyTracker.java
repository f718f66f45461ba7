package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the analytics service's activity tracker: it logs the activity's start and stop. */
public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(Tracker.TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(Tracker.TAG, "stop " + activity.getClass().getSimpleName());
	}
}
