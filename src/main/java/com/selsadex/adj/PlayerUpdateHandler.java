/*
 * Polls a deck screen's song on the handler's looper: each message reads the deck's current song
 * and compares it with the song, state and analysis progress seen last. The screen is told of a
 * new song, of a change of state and of new progress, and it is asked to update while the state is
 * ready. Each handled message queues the next, so one message sent from outside starts the loop.
 */
package com.selsadex.adj;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evmevio.db.Song;

/**
 * Ticks every few ms for a deck screen: follows the song state of the screen's deck and tells the
 * screen of a new song, of each state change and, while the song is ready, asks it to update.
 */
public class PlayerUpdateHandler extends Handler {

	public interface PlayerHandler {
		Player getPlayer();
		void updateInit();
		void initSongListeners();
		void updateSongLoading();
		void updateSongLoaded();
		void updateSongError();
		void updateSongAnalyzeProgress();
		void updateSongAnalyzeCompleted();
		void update();
	}

	private final PlayerHandler mHandler;
	private final int mInterval;
	private Song mSong;
	private int mState;
	private int mProgress;

	public PlayerUpdateHandler(PlayerHandler handler, int ms) {
		mHandler = handler;
		mInterval = ms;
	}

	public PlayerUpdateHandler(Context context, PlayerHandler handler, int ms) {
		this(handler, ms);
	}

	/**
	 * Loaded, analysing and analysed all count as ready.
	 */
	private static boolean isReady(int state) {
		return state == Song.STATE_LOADED || state == Song.STATE_ANALYZING || state == Song.STATE_ANALYZED;
	}

	@Override
	public void handleMessage(Message msg) {
		Song song = mHandler.getPlayer().getSong();
		if (song != null) {
			if (song != mSong) {
				mSong = song;
				// NONE and -1 make the new song's first state and its first progress value, even
				// 0, count as changes.
				mState = Song.STATE_NONE;
				mProgress = -1;
				mHandler.updateInit();
				mHandler.initSongListeners();
			}
			int state = song.getState();
			if (state != mState) {
				// updateSongLoaded fires only on entering the ready states: LOADING to ANALYZING
				// fires it, while ANALYZING to ANALYZED fires only updateSongAnalyzeCompleted.
				if (isReady(state) && !isReady(mState)) mHandler.updateSongLoaded();
				if (state == Song.STATE_LOADING) mHandler.updateSongLoading();
				else if (state == Song.STATE_ERROR) mHandler.updateSongError();
				else if (state == Song.STATE_ANALYZED) mHandler.updateSongAnalyzeCompleted();
				mState = state;
			}
			if (state == Song.STATE_ANALYZING && song.getAnalyzeProgress() != mProgress) {
				mProgress = song.getAnalyzeProgress();
				mHandler.updateSongAnalyzeProgress();
			}
			if (isReady(state)) mHandler.update();
		}
		// Removing any queued tick first keeps a single tick pending even when a message was also
		// sent from outside.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), mInterval);
	}
}
