package com.selsadex.adj;

import android.os.Handler;
import android.os.Message;

/** Calls its Callback's blink and reset in turn every interval ms while it runs. */
public class Blink extends Handler {

	public interface Callback {
		void start();
		void blink();
		void reset();
	}

	private final Callback mCallback;
	private final int mInterval;
	private boolean mRunning;
	private boolean mOn;

	public Blink(Callback callback, int ms) {
		mCallback = callback;
		mInterval = ms;
	}

	/** Starts blinking; a call while it runs changes nothing. */
	public void run() {
		if (mRunning) return;
		mRunning = true;
		mOn = false;
		mCallback.start();
		sendEmptyMessage(0);
	}

	/** Stops blinking and resets the callback; nothing when it is not running. */
	public void stop() {
		if (!mRunning) return;
		mRunning = false;
		removeMessages(0);
		mCallback.reset();
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void handleMessage(Message msg) {
		mOn = !mOn;
		if (mOn) mCallback.blink();
		else mCallback.reset();
		sendEmptyMessageDelayed(0, mInterval);
	}
}
