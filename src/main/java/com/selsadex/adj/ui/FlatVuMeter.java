/*
 * Draws one horizontal bar whose length follows a decibel level clamped to -60..0 dB. setDecibels
 * stores the clamped value and requests a redraw only when it changed, and onDraw colours the bar
 * red from -3 dB up and green below.
 */
package com.selsadex.adj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A horizontal level bar: -60 dB or less is empty, 0 dB full; red from -3 dB up. */
public class FlatVuMeter extends View {
	private static final float MIN_DECIBELS = -60;
	private static final float HOT_DECIBELS = -3;
	private final Paint mPaint = new Paint();
	private float mDecibels = MIN_DECIBELS;

	public FlatVuMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDecibels(float decibels) {
		// Clamping keeps the width fraction in onDraw between 0 and 1, so the bar never overflows
		// or goes negative.
		decibels = Math.max(MIN_DECIBELS, Math.min(0, decibels));
		if (decibels != mDecibels) {
			mDecibels = decibels;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(mDecibels >= HOT_DECIBELS ? Color.rgb(230, 40, 40) : Color.rgb(80, 200, 60));
		// The width fraction is 1 - dB / -60. For example, -60 dB gives 0, -30 dB gives half the
		// width, and 0 dB gives the full width.
		canvas.drawRect(0, 0, getWidth() * (1 - mDecibels / MIN_DECIBELS), getHeight(), mPaint);
	}
}
