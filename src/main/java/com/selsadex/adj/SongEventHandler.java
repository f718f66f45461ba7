package com.selsadex.adj;

import android.os.Handler;
import android.os.Message;

import com.evmevio.db.Song;

/**
 * Follows a newly set song every few ms and tells its listener each state it reaches, until the
 * song is loaded, analysed or in error.
 */
public class SongEventHandler extends Handler {

	public interface EventHandler {
		void set(Song song);
		void stateChanged(Song song, int state);
	}

	private final Song mSong;
	private final EventHandler mListener;
	private final int mInterval;
	private int mState = Song.STATE_NONE;

	public SongEventHandler(Song song, EventHandler listener, int ms) {
		mSong = song;
		mListener = listener;
		mInterval = ms;
	}

	public void start() {
		sendEmptyMessage(0);
	}

	@Override
	public void handleMessage(Message msg) {
		int state = mSong.getState();
		if (state != mState) {
			mState = state;
			mListener.stateChanged(mSong, state);
		}
		if (state != Song.STATE_LOADED && state != Song.STATE_ANALYZED && state != Song.STATE_ERROR) {
			sendEmptyMessageDelayed(0, mInterval);
		}
	}
}
