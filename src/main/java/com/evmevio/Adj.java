package com.evmevio;

import android.app.Application;
import android.content.Context;

/** The application: keeps its context for the classes that read preferences before any activity. */
public class Adj extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getAppContext() {
		return sContext;
	}
}
