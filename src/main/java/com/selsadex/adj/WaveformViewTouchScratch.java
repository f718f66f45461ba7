/*
 * Turns touch gestures on a `WaveformView` into scratching on one `Player` by driving its playback
 * frequency. Touch start records whether the deck was audible, enters scratch mode and sets
 * frequency 0 to hold the track. Each move sets the frequency to three times the PCM distance
 * moved, and starts playback on the first move if the deck was silent. Release or fling starts a
 * `Handler` loop that steps the frequency back toward the base frequency every 10 ms, then ends
 * the scratch and pauses again if playback was started by the scratch.
 */
package com.selsadex.adj;

import android.os.Handler;
import android.os.Message;

import com.evmevio.controls.WaveformView;

public class WaveformViewTouchScratch implements WaveformView.WaveformListener {
		private WaveformView mWaveform;
		
		private double mScratchLastPos;
		private boolean mScratchPlayStarted;
		private boolean mScratchStartPlay;
		private Player mPlayer;

		public WaveformViewTouchScratch(Player player) {
			mPlayer = player;
		}
		@Override
		public void setWaveformView(WaveformView view) {
			mWaveform = view;
		}
		
		/**
		 * Built without a `Looper`, so it runs on the looper of the thread that constructs this
		 * object.
		 */
		private Handler mDecelarationHandler = new Handler() {
	        
	        @Override
	        public void handleMessage(Message msg) {
	        	// Each tick steps by `alpha`: up by `alpha` from zero or below, up by 2*`alpha`
	        	// between 0 and the base, and down by `alpha` above it. Example with base 40000
	        	// and current -10000: -10000+22050 gives 12050, which is set if the deck was
	        	// playing. The next tick gives 12050+44100 = 56150 > 40000, which resets.
	        	int alpha = 22050;
	        	int freq = (int)mPlayer.getCurrentFrequency();
	        	float scratchStartFreq = mPlayer.getFrequency();
	        	if(freq <= 0){
	        		freq = freq + alpha;
	        		// For a deck that was silent before the touch, deceleration stops as soon as
	        		// the direction turns forward.
	        		if(freq > 0 && !mScratchStartPlay){
	        			reset();
	        			return;
	        		}
	        		setFreq(freq);
	        	} else if(freq > 0 && freq < scratchStartFreq) {
	        		freq = freq + alpha*2;
	        		if(freq > scratchStartFreq || !mScratchStartPlay){
	        			reset();
	        			return;
	        		}
	        		setFreq(freq);
	        		
	        	} else if(freq > scratchStartFreq){
	        		freq = freq - alpha;
	        		if(freq < scratchStartFreq) {
	        			reset();
	        			return;
	        			}
	        		setFreq(freq);
	        	}
	        	
	        	// Cancelling before rescheduling keeps at most one pending tick.
	        	removeMessages(0);
	            sendMessageDelayed(obtainMessage(0), 10);
	        }
	        
	        public void reset(){
	        	// Pauses only if playback was started by the scratch, then cancels ticks and
	        	// leaves scratch mode.
	        	if(!mScratchStartPlay) mPlayer.pause();
	        	removeMessages(0);
        		mPlayer.endScratch();
	        }
	    };
	   
		
		@Override
		public void waveformTouchStart(float x, float touchOffset, float presure) {
			// Captured before `startScratch`, so it reflects the state before the touch.
			mScratchStartPlay = mPlayer.isListening();
			mPlayer.startScratch();
			mScratchPlayStarted = false;
			this.mDecelarationHandler.removeMessages(0);
			// The touch offset is kept as a PCM position so that moves are measured in samples.
			mScratchLastPos = mWaveform.pixelsToPcm(touchOffset);
			setFreq(0);
			
		}

		@Override
		public void waveformTouchMove(float x, float touchOffset, float presure) {
			// Runs only on the first move for a deck that was silent; `mScratchPlayStarted`
			// prevents repeated `play` calls.
			if(!mScratchStartPlay && !mScratchPlayStarted) {
				mPlayer.play();
				mScratchPlayStarted = true;
			}
			// Delta is previous minus current, so dragging toward lower positions gives a positive
			// frequency; e.g. moving from 1000 to 900 gives p=100 and frequency 300.
			double p = mScratchLastPos - mWaveform.pixelsToPcm(touchOffset);
			mScratchLastPos = mWaveform.pixelsToPcm(touchOffset);
			setFreq(3*p);
		}
		
		public void setFreq(double freq) {
			// No-op without a song. With a default frequency of 1000, values are clamped to
			// between -6000 and 8000.
			if(mPlayer.isSongSet()) {
				float defFreq = mPlayer.getSong().getDefaultFrequency();
				float maxFreq = defFreq*8;
				float minFreq = -6*defFreq;
				if(freq > maxFreq) freq = maxFreq;
				else if (freq < minFreq) freq = minFreq;
				
				mPlayer.setFrequency((float)freq);
				}
				
			}

		@Override
		public void waveformTouchEnd() {
			// Posts the first deceleration tick with no delay.
			this.mDecelarationHandler.sendMessageDelayed(mDecelarationHandler.obtainMessage(0), 0);
		}

		@Override
		public void waveformFling(float vx) {
			// `vx` is not used; a fling decelerates exactly like a release.
			this.mDecelarationHandler.sendMessageDelayed(mDecelarationHandler.obtainMessage(0), 0);
			
		}

		@Override
		public void waveformDraw() {
			
		}

}
