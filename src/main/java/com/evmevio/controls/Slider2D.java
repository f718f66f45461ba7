package com.evmevio.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * An XY pad. Each point is placed by its top-left margins; dragging it reports where it stands as
 * x and y from 0 to 100 (0 at the left and top edge).
 */
public class Slider2D extends RelativeLayout {

	public interface ProgressListener {
		void onTouch(View view);
		void progress(double x, double y);
	}

	public Slider2D(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds a point labelled label with the drawable as background; returns its view. */
	public Button addPoint(String label, final ProgressListener listener, int drawable) {
		Button point = new Button(getContext());
		point.setText(label);
		point.setMinWidth(0);
		point.setMinHeight(0);
		point.setPadding(0, 0, 0, 0);
		point.setGravity(Gravity.CENTER);
		point.setTextColor(Color.BLACK);
		point.setBackgroundResource(drawable);
		point.setOnTouchListener(new OnTouchListener() {
			private float mDownX, mDownY;
			private int mLeft, mTop;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LayoutParams lp = (LayoutParams) v.getLayoutParams();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					listener.onTouch(v);
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mLeft = lp.leftMargin;
					mTop = lp.topMargin;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int maxLeft = getWidth() - v.getWidth();
					int maxTop = getHeight() - v.getHeight();
					lp.leftMargin = Math.max(0, Math.min(maxLeft, mLeft + (int) (event.getRawX() - mDownX)));
					lp.topMargin = Math.max(0, Math.min(maxTop, mTop + (int) (event.getRawY() - mDownY)));
					v.setLayoutParams(lp);
					listener.progress(maxLeft > 0 ? 100.0 * lp.leftMargin / maxLeft : 0,
							maxTop > 0 ? 100.0 * lp.topMargin / maxTop : 0);
				}
				return true;
			}
		});
		addView(point, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return point;
	}
}
