/*
 * Shows one player's song as a waveform, with its title, the time remaining, stereo VU meters, the
 * load and analyze status, and an auto-mix label. onResume reads the "visualization" preference
 * and calls restartUpdateHandler. That starts a PlayerUpdateHandler, to which this fragment is
 * passed as the PlayerHandler that receives the update* callbacks, and a UI loop that re-checks
 * auto-mix every 500 ms. mFullWaveform picks the mode: initNormalWave gives a zoomable scrolling
 * view with scratch touch, and initFullWave fits the whole song to the view's width with seek
 * touch. updateWaveform drives the view differently in each mode, and onPause clears pending
 * messages on both handlers.
 */
package com.selsadex.adj.basic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmevio.PlayerFragment;
import com.evmevio.R;
import com.evmevio.controls.WaveformView;
import com.selsadex.adj.AudioEngine;
import com.selsadex.adj.Blink;
import com.selsadex.adj.PlayerUpdateHandler;
import com.selsadex.adj.WaveformViewTouchScratch;
import com.selsadex.adj.WaveformViewTouchSeek;
import com.selsadex.adj.ui.FlatVuMeter;
import com.google.analytics.tracking.android.GoogleAnalytics;

public class VisualizationFragment extends PlayerFragment implements PlayerUpdateHandler.PlayerHandler {
	SharedPreferences mPrefs;
	private PlayerUpdateHandler mUpdateHandler;
	private int mSongId;
	private WaveformView mWaveform;
	boolean mFullWaveform = false;
	/**
	 * Passed to each new PlayerUpdateHandler in restartUpdateHandler.
	 */
	private int mUpdateTime = 35;
	/**
	 * Each message shows or hides auto_label according to AudioEngine.isAutoMix and then queues
	 * the next message 500 ms later. Calling removeMessages(0) first means that extra messages
	 * posted by repeated restartUpdateHandler calls collapse back into one loop.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			if (AudioEngine.isAutoMix()) {
				getView().findViewById(R.id.auto_label).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.auto_label).setVisibility(View.GONE);
			}
			
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 500);
		}
	};
	private boolean mShowWaveform = true;

	/**
	 * Turns the remaining-time text red. start() caches the TextView and its original color so
	 * that reset() can restore that color.
	 */
	Blink mTimeAlert = new Blink(new Blink.Callback() {

		TextView tv;
		private int startColor;

		@Override
		public void blink() {
			tv.setTextColor(Color.argb(255, 255, 16, 16));
		}

		@Override
		public void reset() {
			tv.setTextColor(startColor);
		}

		@Override
		public void start() {
			tv = (TextView) getView().findViewById(R.id.remaining);
			startColor = tv.getTextColors().getDefaultColor();

		}
	}, 500);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onPause() {
		mTimeAlert.stop();
		super.onPause();
		// The field is only set once restartUpdateHandler has run, so it can still be null here.
		if (mUpdateHandler != null) {
			mUpdateHandler.removeMessages(0);
		}
		mUIHandler.removeMessages(0);
	}

	public void restartUpdateHandler() {
		// Replaces the field with a fresh handler and posts an immediate first message to it and
		// to the UI loop. onResume and update() on a song change both call this.
		mUpdateHandler = new PlayerUpdateHandler(getActivity(), this, mUpdateTime);
		mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
		mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(0), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, so a changed setting takes effect; when false, update() and
		// updateSongAnalyzeProgress skip the waveform.
		mShowWaveform = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("visualization", true);

		restartUpdateHandler();
		
		if (isSong()) {
			initNormalWave((WaveformView) getView().findViewById(R.id.waveform));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.visualization_fragment, container, false);
		

		view.findViewById(R.id.titlebar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getActivity().startActivity(new Intent(getActivity(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});

		mWaveform = (WaveformView) view.findViewById(R.id.waveform);

		view.findViewById(R.id.switchwave).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only toggles when a song is set, because initFullWave needs the song length.
				if (getPlayer().isSongSet()) {
					if (mFullWaveform) {
						initNormalWave(mWaveform);
					} else {
						initFullWave(mWaveform);
					}
				}
			}
		});

		view.findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mWaveform.zoomIn();
				SharedPreferences.Editor e = mPrefs.edit();
				// Zoom is stored per player under "vis<id>zoomlevel", the same key initNormalWave
				// reads back. For example, player 1 uses "vis1zoomlevel".
				e.putInt("vis" + getPlayer().getId() + "zoomlevel", mWaveform.getZoomLevel());
				e.commit();
			}
		});
		view.findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mWaveform.zoomOut();
				SharedPreferences.Editor e = mPrefs.edit();
				e.putInt("vis" + getPlayer().getId() + "zoomlevel", mWaveform.getZoomLevel());
				e.commit();
			}
		});

		return view;
	}

	void initNormalWave(final WaveformView wave) {
		mFullWaveform = false;

		getView().findViewById(R.id.zoomin).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.zoomout).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.switchwave).setSelected(false);
		// Falls back to 512 when this player has no saved zoom.
		wave.setZoomLevel(mPrefs.getInt("vis" + getPlayer().getId() + "zoomlevel", 512));
		wave.setListener(new WaveformViewTouchScratch(getPlayer()));
		wave.setPlayback(-1);
		wave.setStartInCenter(true);
	}

	void initFullWave(final WaveformView wave) {
		mFullWaveform = true;

		getView().findViewById(R.id.zoomin).setVisibility(View.GONE);
		getView().findViewById(R.id.zoomout).setVisibility(View.GONE);
		getView().findViewById(R.id.switchwave).setSelected(true);

		wave.setStartInCenter(false);
		wave.setGridInterval(0.0);
		wave.setPosition(0);
		wave.setListener(new WaveformViewTouchSeek(getPlayer()));

		// Makes the whole song span the view width. For example, a length of 1,000,000 over a
		// width of 500 gives a zoom level of 2,000.
		wave.setZoomLevel(getSong().getLengthPcm() / wave.getWidth());
	}

	@Override
	public void updateInit() {
		((TextView) getView().findViewById(R.id.title)).setText(getPlayer().getSong().getTitle());
		// Remembered so that update() can notice a different song and restart the handler.
		mSongId = getSong().getId();
		mWaveform.setPlayer(getPlayer(), 0);

		update();
	}

	@Override
	public void updateSongError() {
		((TextView) getView().findViewById(R.id.title)).setText("Song error");
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().trackEvent("Songs", "Load", "Error", 0L);
	}

	@Override
	public void updateSongLoading() {
		getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.status_label)).setText("Loading ");
	}

	@Override
	public void updateSongLoaded() {
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().trackEvent("Songs", "Load", "Loaded", 0L);

		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		getView().findViewById(R.id.status_label).setVisibility(View.GONE);

		// Re-applies the current mode once loading is done, since full mode needs the song length.
		if (mFullWaveform) {
			initFullWave(mWaveform);
		} else {
			initNormalWave(mWaveform);
		}

	}

	@Override
	public void updateSongAnalyzeProgress() {
		((TextView) getView().findViewById(R.id.status_label)).setText("Analyzing");
		getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);

		getView().findViewById(R.id.status_progress).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.status_progress)).setText(Integer.toString(getPlayer().getSong().getAnalyzeProgress()) + "%");

		if (mShowWaveform) {
			updateWaveform();
		}
	}

	@Override
	public void updateSongAnalyzeCompleted() {
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		getView().findViewById(R.id.status_progress).setVisibility(View.GONE);

		getView().findViewById(R.id.status_progress).setVisibility(View.GONE);

		getView().findViewById(R.id.status_label).setVisibility(View.GONE);
	}

	public void onceSongAnalyzeCompleted() {

	}

	@Override
	public void update() {
		if (getSong().getId() != mSongId) {
			restartUpdateHandler();
		}
		if (mShowWaveform) {
			updateWaveform();
		}

		// remaining is in ms and stays 0 when no song is set, so the alert blinks. For example,
		// 75,430 ms is shown as -01:15:43, where the last field is hundredths of a second.
		int remaining = 0;

		if (getPlayer().isSongSet()) {
			remaining = getSong().getLength() - getPlayer().getPosition();
		}

		// Blinks during the last minute. Outside it, the blink is stopped only if it is running.
		if (remaining < 60000) {
			mTimeAlert.run();
		} else if (mTimeAlert.isRunning()) {
			mTimeAlert.stop();
		}

		((TextView) getView().findViewById(R.id.remaining)).setText(String.format("-%02d:%02d:%02d", remaining / 1000 / 60, (remaining / 1000) % 60,
				(remaining / 10) % 100));

		((FlatVuMeter) getView().findViewById(R.id.vumeter_l)).setDecibels(getPlayer().getDecibels(0));
		((FlatVuMeter) getView().findViewById(R.id.vumeter_r)).setDecibels(getPlayer().getDecibels(1));
	}

	/**
	 * In full mode only the playback marker moves over the fixed whole-song view. In normal mode
	 * the waveform scrolls to the position converted to pixels, and the beat grid is realigned.
	 */
	public void updateWaveform() {
		int position = getPlayer().getPosition();

		if (mFullWaveform) {
			mWaveform.setPlayback(position);
		} else {
			mWaveform.setPosition((int) mWaveform.millisecsToPixels(position));
			mWaveform.setGridOffset(getSong().getBeatOffset() / getSong().getDefaultFrequency());
			// 60/bpm is the beat length in seconds, so 120 bpm gives 0.5.
			mWaveform.setGridInterval(60.0 / getSong().getBpm());
		}

		mWaveform.invalidate();
	}

	@Override
	public void initSongListeners() {

	}
}
