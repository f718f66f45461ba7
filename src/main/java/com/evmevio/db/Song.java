package com.evmevio.db;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evmevio.FmodWrapper;
import com.evmevio.WaveformChunk;
import com.evmevio.WaveformStream;
import com.selsadex.adj.Player;

/**
 * A track of the device's MediaStore. Title and path come from MediaStore; everything the engine
 * computes is asked of the deck the song is loaded on.
 */
public class Song {
	/** Song states as the engine reports them (FmodWrapper.getSongState). */
	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;
	public static final int STATE_ANALYZING = 3;
	public static final int STATE_ANALYZED = 4;
	public static final int STATE_ERROR = 5;

	private final int mId;
	private String mTitle;
	private String mPath;
	private Player mPlayer;

	public Song(int id) {
		mId = id;
	}

	/** Reads title and path of the MediaStore audio id; false when there is no such track. */
	public boolean fillFromMediaStore(Context context) {
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media._ID + " = ?", new String[] { String.valueOf(mId) }, null);
		if (c == null) return false;
		try {
			if (!c.moveToFirst()) return false;
			mTitle = c.getString(0);
			mPath = c.getString(1);
			return mPath != null;
		} finally {
			c.close();
		}
	}

	public void setPlayer(Player player) {
		mPlayer = player;
	}

	public int getId() {
		return mId;
	}

	public String getPath() {
		return mPath;
	}

	public String getTitle() {
		return mTitle != null ? mTitle : FmodWrapper.getSongName(mPlayer.getId());
	}

	public int getState() {
		return FmodWrapper.getSongState(mPlayer.getId());
	}

	public int getAnalyzeProgress() {
		return FmodWrapper.getTrackAnalyzeProgress(mPlayer.getId());
	}

	/** ms */
	public int getLength() {
		return FmodWrapper.getSongLength(mPlayer.getId());
	}

	public int getLengthPcm() {
		return FmodWrapper.getSongLengthPcm(mPlayer.getId());
	}

	public float getDefaultFrequency() {
		return FmodWrapper.getSongDefaultFrequency(mPlayer.getId());
	}

	public double getBpm() {
		return FmodWrapper.getSongBpm(mPlayer.getId());
	}

	/** The bpm rounded to digits decimals. */
	public double getFormatedBpm(int digits) {
		double scale = Math.pow(10, digits);
		return Math.round(getBpm() * scale) / scale;
	}

	/** Sets a custom bpm that the engine uses instead of the detected one. */
	public void setBpm(double bpm) {
		FmodWrapper.setSongCustomBpm(mPlayer.getId(), bpm);
	}

	/** pcm */
	public double getBeatOffset() {
		return FmodWrapper.getSongBeatOffset(mPlayer.getId());
	}

	public void setBeatOffset(double offset) {
		FmodWrapper.setSongBeatOffset(mPlayer.getId(), (float) offset);
	}

	public void setBeatOffsetToCurrent() {
		FmodWrapper.setSongBeatOffsetToCurrent(mPlayer.getId());
	}

	/** widthpx frames of the waveform covering count samples from start; null without visualization. */
	public WaveformChunk getWaveform(int widthpx, int start, int count) {
		return FmodWrapper.getTrackWaveform(mPlayer.getId(), widthpx, start, count);
	}

	public WaveformStream getWaveformStream(int id) {
		return mPlayer.getWaveStream(id);
	}
}
