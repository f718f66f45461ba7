package com.evmevio;

import android.util.SparseArray;

import com.evmevio.db.Song;

/**
 * The waveform of the loaded song as frames of getDecimateFactor() samples each, frame 0 at the song
 * start. Frames are read from the engine a margin (a view's width) at a time and cached; chunks more
 * than two margins away from the last one read are dropped.
 */
public class WaveformStream {
	private static final int DEFAULT_CHUNK_FRAMES = 256;
	private Song mSong;
	private int mDecimateFactor = 128;
	private int mChunkFrames = DEFAULT_CHUNK_FRAMES;
	private final SparseArray<WaveformChunk> mChunks = new SparseArray<WaveformChunk>();

	public void setSong(Song song) {
		mSong = song;
		clear();
	}

	public void clear() {
		mChunks.clear();
	}

	/** The sample rate of the song. */
	public float getFrequency() {
		return mSong == null ? 0 : mSong.getDefaultFrequency();
	}

	public int getDecimateFactor() {
		return mDecimateFactor;
	}

	public void setDecimateFactor(int factor) {
		factor = Math.max(1, factor);
		if (factor != mDecimateFactor) {
			mDecimateFactor = factor;
			clear();
		}
	}

	public void setMargin(int px) {
		int frames = px > 0 ? px : DEFAULT_CHUNK_FRAMES;
		if (frames != mChunkFrames) {
			mChunkFrames = frames;
			clear();
		}
	}

	/** Frames in the whole song. */
	public int size() {
		return mSong == null ? 0 : mSong.getLengthPcm() / mDecimateFactor;
	}

	/** Peak of frame i, 0 outside the song. */
	public int get(int i) {
		WaveformChunk c = chunk(i);
		return c == null ? 0 : c.values[i % mChunkFrames];
	}

	/** ARGB colour of frame i, transparent outside the song. */
	public int getColor(int i) {
		WaveformChunk c = chunk(i);
		return c == null ? 0 : c.colors[i % mChunkFrames];
	}

	private WaveformChunk chunk(int i) {
		if (mSong == null || i < 0 || i >= size()) return null;
		int k = i / mChunkFrames;
		WaveformChunk c = mChunks.get(k);
		if (c == null) {
			c = mSong.getWaveform(mChunkFrames, k * mChunkFrames * mDecimateFactor, mChunkFrames * mDecimateFactor);
			if (c == null) return null;
			for (int j = mChunks.size() - 1; j >= 0; j--) {
				if (Math.abs(mChunks.keyAt(j) - k) > 2) mChunks.removeAt(j);
			}
			mChunks.put(k, c);
		}
		return c;
	}
}
