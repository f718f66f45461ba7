/*
 * Draws a scrolling audio waveform from a WaveformStream, with one stream frame per pixel column,
 * each frame covering mSamplesPerFrame samples. onDraw walks the columns from the scroll offset
 * and draws grid lines, colored waveform segments, the playback line, a selection tint and
 * numbered cue markers. setStream (or setPlayer) must come before drawing: it reads the sample
 * rate and decimation factor and sets the initialized flag, and onDraw does nothing until then.
 * Zoom is the stream's decimation factor; it is pushed to the stream by the zoom methods and read
 * back at every draw. Flings and plain touches are forwarded to the registered listener.
 */
package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evmevio.R;
import com.evmevio.WaveformStream;
import com.evmevio.db.VisualizationCollection;
import com.selsadex.adj.Player;

import java.util.ArrayList;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio waveform read from a WaveformStream, together with a time
 * grid, the playback position, an optional selection and cue markers.
 * 
 * Touch interactions are not handled directly but forwarded to a
 * WaveformListener.
 */
public class WaveformView extends View {
    private double mRenderedSamples;
    /**
     * Samples per pixel column, which is also the zoom level; setStream and onDraw overwrite it
     * with the stream's decimation factor.
     */
    private double mSamplesPerFrame = 128;
	private double mGridSecsInterval = 60;
    /**
     * Null when there is no selection; otherwise [0] is the start and [1] the length, both in
     * milliseconds.
     */
    private int[] mSelection = null;
    /**
     * One slot per cue id (0..29) holding a position in milliseconds; onDraw skips any slot that
     * is not positive.
     */
    private int[] mCues = new int[30];
    /**
     * When true, frame mOffset is drawn at the centre column and a playback line marks that
     * column.
     */
    private boolean mStartInCenter = false;
    private Paint mGridPaint;
    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mUnselectedBkgndLinePaint;
    private Paint mBorderLinePaint;
    private Paint mPlaybackLinePaint;
    private Paint mTimecodePaint;
    private WaveformStream mStream;
    private int[] mHeightsAtThisZoomLevel;
    /**
     * Scroll position in frames (pixel columns at the current zoom), counted from the song start.
     */
    private int mOffset;
    private double mGridOffset;
    /**
     * Playback position in frames; -1 matches no drawn column, because the first drawn frame is
     * never negative while mOffset is not negative.
     */
    private int mPlaybackPos;
    private int mSelectionStart;
    private int mSelectionEnd;
    private double mSampleRate;
    private float mDensity;
    private boolean mInitialized;
    private GestureDetector mGestureDetector;
    private VisualizationCollection mVisualization;
    private WaveformListener mListener;

    private int mNumZoomLevels;
    private double mZoomFactorByZoomLevel[];
    public ArrayList<ArrayList<Integer>> mValuesByZoomLevel;
	public ArrayList<Integer> mLowFreqsValues;
	public ArrayList<Integer> mMidFreqsValues;
	public ArrayList<Integer> mHiFreqsValues;

    /**
     * Touch callbacks get the view x and the touched frame offset; waveformDraw runs after every
     * completed onDraw, and setWaveformView when the listener is registered.
     */
    public interface WaveformListener {
        public void waveformTouchStart(float x, float touchOffset, float presure);
        public void waveformTouchMove(float x, float touchOffset, float presure);
        public void waveformTouchEnd();
        public void waveformFling(float x);
        public void waveformDraw();
        public void setWaveformView(WaveformView wfv);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(false);

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(getResources().getColor(
                R.drawable.grid_line));
        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(getResources().getColor(
                R.drawable.waveform_selected));
        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(false);
        mUnselectedLinePaint.setColor(getResources().getColor(
                R.drawable.waveform_unselected));
        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(getResources().getColor(
                R.drawable.waveform_unselected_bkgnd_overlay));
        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(1.5f);
        // Dashes of 3 px separated by gaps of 2 px.
        mBorderLinePaint.setPathEffect(new DashPathEffect(new float[] { 3, 2 }, 0));
        mBorderLinePaint.setColor(getResources().getColor(
                R.drawable.selection_border));
        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(true);
        mPlaybackLinePaint.setStrokeWidth(2.0f);
        mPlaybackLinePaint.setColor(getResources().getColor(
        		R.drawable.playback_indicator));
        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(12);
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(getResources().getColor(
                R.drawable.timecode));
        mTimecodePaint.setShadowLayer(2, 1, 1, getResources().getColor(
                R.drawable.timecode_shadow));

        // Only flings are handled here, passing the horizontal velocity; other gestures fall
        // through to onTouchEvent.
        mGestureDetector = new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (mListener != null) {
                        mListener.waveformFling(vx);
                    }
                    return true;
                }
            }
        );

        mHeightsAtThisZoomLevel = null;
        mOffset = 0;
        mGridOffset = 0;
        // -1 keeps the playback line hidden until setPlayback is called.
        mPlaybackPos = -1;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mDensity = 1.0f;
        mInitialized = false;
        
        mNumZoomLevels = 6;
        mZoomFactorByZoomLevel = new double[mNumZoomLevels];
        mValuesByZoomLevel = new ArrayList<ArrayList<Integer>>(mNumZoomLevels);
        for (int i=0; i<mNumZoomLevels; ++i) {
        	mValuesByZoomLevel.add(new ArrayList<Integer>());
        }
		mLowFreqsValues = new ArrayList<Integer>();
		mMidFreqsValues = new ArrayList<Integer>();
		mHiFreqsValues = new ArrayList<Integer>();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // When the detector reports a fling as handled, that event goes no further, so a fling
        // does not also send waveformTouchEnd.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Example: width 800, centred, mOffset 100, touch at x 450 gives touchOffset 100 + 450 -
        // 400 = 150.
        if (mListener != null) {
	        // The touched frame counted from the song start, as onDraw places the frames.
	        float touchOffset = mOffset + event.getX() - (mStartInCenter ? getWidth() / 2 : 0);
	        switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            mListener.waveformTouchStart(event.getX(), touchOffset, event.getPressure());
		            break;
		        case MotionEvent.ACTION_MOVE:
		            mListener.waveformTouchMove(event.getX(), touchOffset, event.getPressure());
		            break;
		        case MotionEvent.ACTION_UP:
		            mListener.waveformTouchEnd();
		            break;
	        }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setStream(WaveformStream ws) {
    	mStream = ws;
        // A null stream throws here, before the view is marked initialized.
        mSampleRate = mStream.getFrequency();
        mSamplesPerFrame = mStream.getDecimateFactor();
        computeDoublesForAllZoomLevels();
    }

    /** Shows the player's wave stream n. */
    public void setPlayer(Player player, int n) {
        setStream(player.getWaveStream(n));
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Truncates samples per frame, the same unit that setZoomLevel accepts.
     */
    public int getZoomLevel() {
        return (int)mSamplesPerFrame;
    }
    
    public void setZoomLevel(int dz)
    {
    	// As in zoomIn/zoomOut: a deck screen may set its zoom before the stream is attached.
    	if (mStream != null)
    		mStream.setDecimateFactor(dz);
    	// No range check here, so canZoomIn and canZoomOut then judge from whatever value was set.
    	mSamplesPerFrame = dz;
    }

    public boolean canZoomIn() {
        return (mSamplesPerFrame > 4.0);
    }

    public void zoomIn() {
        if (canZoomIn()) {
            // Halves only while above 4, for example 128 to 64; starting from a power of two the
            // floor is 4.
            mSamplesPerFrame /= 2.0;
        }
        // The stream is given the current factor whether or not it changed, so the two stay in
        // step.
        if (mStream != null) {
        	mStream.setDecimateFactor((int)mSamplesPerFrame);
        }
    }

    public boolean canZoomOut() {
        return (mSamplesPerFrame < 1024.0);
    }

    public void zoomOut() {
        if (canZoomOut()) {
            // Doubles only while below 1024; 512 to 1024 is the last step.
            mSamplesPerFrame *= 2.0;
            if (mStream != null) {
            	mStream.setDecimateFactor((int)mSamplesPerFrame);
            }
        }
    }

    public double secondsToPixels(double seconds) {
        // Example: 44100 Hz at 128 samples per frame gives about 344.5 px per second.
        return mSampleRate / mSamplesPerFrame * seconds;
    }
    
    public double pixelsToSeconds(double pixels) {
    	return mSamplesPerFrame / mSampleRate * pixels;
    }

    public double pixelsToPcm(float pixels) {
        return pixels * mSamplesPerFrame;
    }

    public double millisecsToPixels(double msecs) {
        // Example: 1500 ms at 44100/128 gives about 516.8 px.
        return (msecs / 1000.0 * (mSampleRate / mSamplesPerFrame) );
    }

    public int pixelsToMillisecs(int pixels) {
        // Truncates: 100 px at 128 samples per frame and 44100 Hz is 290.2 ms, returned as 290.
        return (int)(pixels * (mSamplesPerFrame / mSampleRate) * 1000);
    }

    public void setPosition(int p) {
    	mOffset = p;
    	// Needs a stream already set; getWidth is 0 before layout.
    	mStream.setMargin(getWidth());
    }
    
    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setPlayback(int pos) {
    	// Milliseconds to a truncated frame index; onDraw draws the line only on an exact match
    	// with a column's frame.
    	mPlaybackPos = (int)millisecsToPixels(pos);
    }

    public void setListener(WaveformListener wfl) {
    	mListener = wfl;
        // The listener is handed this view back; a null listener throws.
        mListener.setWaveformView(this);
    }
    
    public void setGridInterval(double gs) {
    	mGridSecsInterval = gs;
    }
    
    public void setGridOffset(double off) {
    	mGridOffset = off;
    }

    public void recomputeHeights(float density) {
        mHeightsAtThisZoomLevel = null;

        mDensity = density;
        // Example: density 1.5 gives 18 px timecode text.
        mTimecodePaint.setTextSize((int)(12 * density));
        
        invalidate();
    }

    public void setSelection(int offset, int length) {
    	mSelection = new int[2];
    	mSelection[0] = offset;
    	mSelection[1] = length;
    }
    
    public void removeSelection() {
    	mSelection = null;
    }
    
    public void setCue(int offset, int id) {
    	// The id must be 0..29, or the array index throws; the offset is in milliseconds.
    	mCues[id] = offset;
    }
    
    public void removeCue(int id) {
    	// Zero marks the slot empty, so onDraw skips it.
    	mCues[id] = 0;
    }
    
    public void setStartInCenter(boolean center) {
    	mStartInCenter = center;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mInitialized)
            return;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int start = mOffset;
        int widthInFrames = width;
        int ctr = height / 2;

        // Example: width 800, mOffset 100 gives xoff 300 and start 0, so frame 100 lands on column
        // 400; with mOffset 1000, xoff is 0 and start is 600.
        int xoff = 0;
        if (mStartInCenter) {
        	if (mOffset < width/2)
        		xoff = width/2 - mOffset;
	        if (start > width / 2)
	            start -= width / 2;
	        else
	            start -= width / 2 - xoff;
        }
        
        // Reread so that a zoom change made on the stream directly is used by the conversions
        // below.
        mSamplesPerFrame = mStream.getDecimateFactor();
        // Example with width 800: a stream size of 300 draws 300 columns, and a size of 500 draws
        // 800.
        widthInFrames = mStream.size();
        if (widthInFrames > width/2)
        	widthInFrames = width;

        //
        // draw grid
        //
		double onePixelInSecs = pixelsToSeconds(1);
		// Time in seconds at the first drawn frame.
		double sec = start*onePixelInSecs /*(time in secs)*/;
        // time of the next grid line to draw
        double gridSec = sec - pixelsToSeconds(start % secondsToPixels(mGridSecsInterval)) + mGridOffset;
		// Time advances one pixel per column, so at most one grid line is drawn per column.
		for (int x=xoff; x<widthInFrames; ++x) {
			if (sec >= gridSec) {
                canvas.drawLine(x, 0, x,
                		height, mGridPaint);
				gridSec += mGridSecsInterval;
			}
			sec += onePixelInSecs;
		}

        //
        // draw waveform
        //
        int j = 0;
        for (int x = xoff; x < widthInFrames; x++) {
        	  Paint linePaint = mSelectedLinePaint;
        	  
        	  // At the first column lastJ equals j, so that segment is flat.
        	  int lastX = x - (x == 0 ? 0 : 1);
        	  int lastJ = j - (j == 0 ? 0 : 1);

              // The shared paint is recoloured for every frame and keeps the last colour
              // afterwards.
              linePaint.setAntiAlias(true);
              int c = mStream.getColor(start + j);
              linePaint.setColor(c);
              
              // Each segment joins the previous frame's height to this frame's height, both offset
              // from the vertical centre.
              canvas.drawLine(lastX, ctr + computeHeight(mStream.get(start + lastJ)), x, ctr + computeHeight(mStream.get(start + j)), linePaint);

              if (j + start == mPlaybackPos)
            	  canvas.drawLine(x, 0, x, height, mPlaybackLinePaint);

              j++;
        }
        
        
        //
        // draw selection rect
        //
        
		if (mSelection != null) {
			// An alpha of 50 out of 255 lets the waveform show through the tint.
			Paint pnt = new Paint();
			pnt.setAntiAlias(false);
			pnt.setARGB(50, 200, 200, 120);
		
			int selStart = (int)millisecsToPixels(mSelection[0]);
			int selLen = (int)millisecsToPixels(mSelection[1]);
			// The selection starts on screen. Example: start 1000, selStart 1200, xoff 0 matches
			// at j 200, so the rect spans 200 to 200 + selLen.
			if (start <= selStart && (start + widthInFrames) > selStart) {
				for (j=xoff; j<widthInFrames; ++j) {
					if (start + j - xoff == selStart)
					{
						int endStart = j+selLen;
						canvas.drawRect(j, 0, endStart, height, pnt);
						break;
					}
				}
			}
			// The selection began before start and is still running. Example: selStart 900, selLen
			// 300, start 1000 gives a rect from 0 to 200.
			if (start > selStart && start < selStart + selLen) {
				canvas.drawRect(0, 0, selLen - (start - selStart), height, pnt);
			}
		}
		
		
		// draw cue rects
		
		for (j=0; j<mCues.length; ++j) {
			if (mCues[j] > 0) {
				int cuefw = (int)millisecsToPixels(mCues[j]);
				// Only cues past the first drawn frame are shown.
				if (cuefw > start) {
					Paint cuePnt = new Paint();
					cuePnt.setAntiAlias(true);
					cuePnt.setStyle(Paint.Style.FILL_AND_STROKE);
					cuePnt.setStrokeWidth(2.0f);
					cuePnt.setARGB(255, 200, 90, 200);
					
					// A triangle 18 px tall on a 20 px base, moved to the cue column at the bottom
					// edge.
					Path cueIndicator = new Path();
					cueIndicator.moveTo(0, -18);
					cueIndicator.lineTo(10, 0);
					cueIndicator.lineTo(-10, 0);
					cueIndicator.close();
					cueIndicator.offset(cuefw-start+xoff, height);
					
					canvas.drawPath(cueIndicator, cuePnt);
					canvas.drawLine(cuefw-start+xoff, 0, cuefw-start+xoff, height, cuePnt);
					
					// The same paint is reused in black for the label, which is the slot index,
					// shifted 3 px left and 2 px above the bottom.
					cuePnt.setARGB(255, 0, 0, 0);
					cuePnt.setStyle(Paint.Style.FILL);
					cuePnt.setTextSize(10);
					cuePnt.setTypeface(Typeface.create("", Typeface.BOLD));
					canvas.drawText(Integer.toString(j), cuefw-start+xoff-3, height-2, cuePnt);
				}
			}
		}
		
		if (mStartInCenter) {
			canvas.drawLine(width/2, 0, width/2, height, mPlaybackLinePaint);
		}
		
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }

	private int computeHeight(int val) {
		// Scales a stream value so that 40000 reaches half the view height. Example: height 200
		// and value 20000 give 50 px below the centre.
		val = (int)(getMeasuredHeight()/2 / 40000.0 * val);
		return val;
	}
    
    public void computeDoublesForAllZoomLevels() 
    {
        // Only sets the flag that lets onDraw run; setStream calls it.
        mInitialized = true;
    }
    
    private void computeIntsForThisZoomLevel(int heightsHeight) 
    {
    }
}
