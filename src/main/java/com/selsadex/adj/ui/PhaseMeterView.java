/*
 * Draws one player's beat phase against the master as a translucent bar that grows from a red
 * center line. Every onDraw reads the master beat length and the player's offset from AudioEngine.
 * An offset in the first half-beat extends the bar right of center, and one in the second half
 * extends it left. setPlayer picks the player id, which stays 0 until setPlayer is called.
 */
package com.selsadex.adj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selsadex.adj.AudioEngine;
import com.selsadex.adj.Player;

public class PhaseMeterView extends View {
	private int mPlayerId;
	private double mBeatPcm = 0;
	Paint mDivisorPaint;
	Paint mContentPaint;
	private float mRight = 0;
	private float mLeft = 0;

	public PhaseMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(false);

		mDivisorPaint = new Paint();
		mDivisorPaint.setStrokeWidth(2f);
		mDivisorPaint.setColor(Color.argb(255, 255, 0, 0));

		mContentPaint = new Paint();
		mContentPaint.setStrokeWidth(2f);
		mContentPaint.setColor(Color.argb(150, 200, 255, 50));

	}

	private void setBeatPcm(final double beatPcm) {
		mBeatPcm = beatPcm;
	}

	/**
	 * Width 200 and a beat of 1000: an offset of 200 gives a bar from 100 to 140, and an offset of
	 * 800 gives a bar from 60 to 100.
	 */
	private void setPhase(final double offsetPcm) {
		float halfWidth = (float) (getWidth() / 2.0);

		// L'offset va da 0 a MasterBeatPCM
		if (offsetPcm > mBeatPcm / 2) {
			mRight = halfWidth;
			mLeft = halfWidth - scale((mBeatPcm / 2) - (offsetPcm - (mBeatPcm / 2)));
		} else {
			mRight = halfWidth + scale(offsetPcm);
			mLeft = halfWidth;
		}

		invalidate();
	}

	/**
	 * Maps a full beat to the whole view width.
	 */
	private float scale(final double val) {
		// TODO cache
		return (float) (getWidth() / mBeatPcm * val);
	}

	public void setPlayer(Player player) {
		mPlayerId = player.getId();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();

		setBeatPcm(AudioEngine.getMasterBeatPcm());
		setPhase(AudioEngine.getBeatOffsetPcmRespectToMaster(mPlayerId));

		canvas.drawRect(mLeft, 0, mRight, height, mContentPaint);

		canvas.drawLine(width / 2, 0, width / 2, height, mDivisorPaint);

		// Invalidating inside onDraw schedules another frame, so the meter keeps redrawing while
		// it is shown.
		invalidate();
	}

	double w = 0;
}
