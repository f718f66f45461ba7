/*
 * Seeks the deck on touch start and on each move by converting the touch offset, not x, from
 * pixels to a sample position through the view's pixelsToPcm. setWaveformView has to be called
 * before the first touch, because both handlers read mWaveform.
 */
package com.selsadex.adj;

import com.evmevio.controls.WaveformView;

/** A touch on a waveform seeks the deck to the touched position. */
public class WaveformViewTouchSeek implements WaveformView.WaveformListener {
	private WaveformView mWaveform;
	private final Player mPlayer;

	public WaveformViewTouchSeek(Player player) {
		mPlayer = player;
	}

	@Override
	public void setWaveformView(WaveformView view) {
		mWaveform = view;
	}

	@Override
	public void waveformTouchStart(float x, float touchOffset, float presure) {
		mPlayer.setPositionPcm((int) mWaveform.pixelsToPcm(touchOffset));
	}

	@Override
	public void waveformTouchMove(float x, float touchOffset, float presure) {
		mPlayer.setPositionPcm((int) mWaveform.pixelsToPcm(touchOffset));
	}

	@Override
	public void waveformTouchEnd() {
	}

	@Override
	public void waveformFling(float x) {
	}

	@Override
	public void waveformDraw() {
	}
}
