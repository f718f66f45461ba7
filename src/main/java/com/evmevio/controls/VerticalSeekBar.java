/*
 * Stands a stock SeekBar upright: measuring and sizing pass the sides to SeekBar swapped, and
 * drawing rotates the canvas, so SeekBar lays itself out as a horizontal bar along the view's
 * height. Touches are handled here instead of by SeekBar, mapping y so the top is the maximum, and
 * they are reported to this class's own listener type.
 */
package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar standing upright, its maximum at the top, with a listener of its own. */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar is given the height as its width, so it lays the track out along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// SeekBar measures with the specs swapped, then the result is swapped back so the view
		// takes the upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// A rotation of -90 degrees puts the drawing above the view; shifting by -height brings it
		// back into view with its start at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// moves the thumb of the rotated bar
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getHeight() == 0) return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && mListener != null) mListener.onStartTrackingTouch(this);
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// With max 100 and height 300, a touch at y 75 gives 100 - 25 = 75; touches above or
			// below the bar are clamped on the next line.
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			if (mListener != null) mListener.onProgressChanged(this, getProgress(), true);
		}
		if (action == MotionEvent.ACTION_UP && mListener != null) mListener.onStopTrackingTouch(this);
		// Every event is consumed, so the parent never receives a drag that starts on the fader.
		return true;
	}
}
