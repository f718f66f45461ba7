package com.evmevio;

/**
 * Frames of one deck's waveform as the engine computes them (FmodWrapper.getTrackWaveform): frame i
 * covers count / values.length samples from start, with its peak and an ARGB colour.
 */
public class WaveformChunk {
	public final int start;
	public final int count;
	public final int[] values;
	public final int[] colors;

	public WaveformChunk(int start, int count, int[] values, int[] colors) {
		this.start = start;
		this.count = count;
		this.values = values;
		this.colors = colors;
	}
}
