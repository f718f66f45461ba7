/*
 * Shows an effects pad for one player's hi-pass, flange and reverb DSPs. Each active effect
 * appears as a draggable point whose x and y, as percentages, map linearly onto two DSP
 * parameters. A button per effect toggles the DSP and adds or removes its point, and a kill button
 * clears all three. A 100 ms poll, started in onCreateView and onStart and stopped in onStop, adds
 * points for effects active in the engine and colors their buttons. Points are placed from current
 * engine values by inverting the same mappings.
 */
package com.evmevio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevio.controls.Slider2D;
import com.selsadex.adj.Player;

public class FxFragment extends Fragment {
	/**
	 * Used only to size points: each point is a square of pad height divided by this.
	 */
	public static int TOTAL_EFFECTS = 5;
	Slider2D fxpad;
	Button hipass;
	Button flange;
	Button reverb;
	
	/**
	 * DSP indices passed to the player: hi-pass 0, flange 1, reverb 3.
	 */
	public static int FX_HIPASS = 0;
	public static float FX_HIPASS_MAX_CUTOFF = 2000; // hz
	public static float FX_HIPASS_MIN_CUTOFF = 20; // hz
	public static float FX_HIPASS_MAX_RESONANCE = 10; // fmod param
	public static float FX_HIPASS_MIN_RESONANCE = 1; // fmod param
	
	public static int FX_FLANGE = 1;
	public static float FX_FLANGE_MAX_DRYMIX = 1; 
	public static float FX_FLANGE_MAX_WETMIX = 1; 
	public static float FX_FLANGE_MAX_RATE = 0.3f; 
	
	public static int FX_REVERB = 3;
	public static float FX_REVERB_MAX_DECAYTIME = 20.0f;
	public static float FX_REVERB_MAX_ROOM = -3000.0f;
	
	/**
	 * Set by setPlayer before the fragment is committed, or from the "player" argument in
	 * onCreate. Every poll and listener dereferences it.
	 */
	private Player mPlayer;
	/**
	 * Root of the current layout; the poller and listeners find buttons and labels through it.
	 */
	View view;
	

	public void setPlayer(Player player) {
		mPlayer = player;
	}
	

    /**
     * Polls DSP state. An active effect gets its point, if missing, and a colored button; an
     * inactive one gets only a plain button, and its point is not removed here. Runs only after
     * onCreateView has set view.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	// Show Hipass point if active and update its button
        	if (mPlayer.isActiveDsp(FX_HIPASS)) {
        		addHipass();
            	view.findViewById(R.id.fxhpass).setBackgroundResource(R.drawable.gradient_pyellow);
        	}
        	else {
        		view.findViewById(R.id.fxhpass).setBackgroundResource(R.drawable.gradient_button_normal);
        	}
        	
        	// Show Reverb point if active and update its button
            if (mPlayer.isActiveDsp(FX_REVERB)) {
            	addReverb();
            	view.findViewById(R.id.fxreverb).setBackgroundResource(R.drawable.gradient_pgreen);
            }
            else {
            	view.findViewById(R.id.fxreverb).setBackgroundResource(R.drawable.gradient_button_normal);
            }

        	// Show Flange point if active and update its button
            if (mPlayer.isActiveDsp(FX_FLANGE)) {
            	addFlange();
            	view.findViewById(R.id.fxflange).setBackgroundResource(R.drawable.gradient_pbrown);
            }
            else {
            	view.findViewById(R.id.fxflange).setBackgroundResource(R.drawable.gradient_button_normal);
            }

        	
        	// Clearing first keeps one chain, since both onCreateView and onStart queue a message.
        	removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 100);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Fallback for a fragment recreated without setPlayer, reading the player id from its
    	// arguments.
    	if (mPlayer == null && getArguments() != null) mPlayer = Player.get(getArguments().getInt("player"));
    }

    @Override
    public void onStop() {
    	// Stops polling while the fragment is stopped, so no view lookups run in that state.
    	mUpdateHandler.removeMessages(0);
    	
    	super.onStop();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Polling starts again when the fragment comes back without a new view.
    	mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fxselect, container, false);
        
        initListeners();
        
        fxpad = (Slider2D) view.findViewById(R.id.fxpad); 
        // Points of an earlier view went with it.
        hipass = flange = reverb = null;
        
    	// Polls at once, which also restores points for effects still active in the engine after
    	// the view was rebuilt.
    	mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        
        return view;
    }
	
	/**
	 * Points are squares of pad height / 5, offset by margins inside the pad minus one point size.
	 * For example, a 500x400 pad gives size 80, so wpercent 50 yields a left margin of 420/100*50
	 * = 210 and hpercent 25 yields a top margin of 320/100*25 = 80.
	 */
	public void updatePadPoint(Slider2D pad, View point, int wpercent, int hpercent) {
		int size = pad.getHeight() / TOTAL_EFFECTS;
		int padwidth = pad.getWidth() - size;
		int padheight = pad.getHeight() - size;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);

		lp.setMargins((int) (padwidth/100.0*wpercent), (int) (padheight/100.0*hpercent), 0, 0);

		point.setLayoutParams(lp);
    }
	
	public void initListeners() {

		
		// Removes every point, which resets their parameters, and toggles freeze when the current
		// frequency is 0. Then it switches off each DSP that is active; testing first matters
		// because toggleDsp flips state.
		view.findViewById(R.id.fxkill).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				removeHipass();
				removeReverb();
				removeFlange();
				
				if (mPlayer.getCurrentFrequency() == 0)
		    		mPlayer.toogleFreeze();
				if (mPlayer.isActiveDsp(FX_HIPASS)) mPlayer.toggleDsp(FX_HIPASS);
				if (mPlayer.isActiveDsp(FX_REVERB)) mPlayer.toggleDsp(FX_REVERB);
				if (mPlayer.isActiveDsp(FX_FLANGE)) mPlayer.toggleDsp(FX_FLANGE);
			}
		});
		
    	view.findViewById(R.id.fxhpass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the DSP, then makes the point follow: a missing point is added, a
				// present one removed and its parameters reset.
				mPlayer.toggleDsp(FX_HIPASS);
				if (hipass==null) addHipass();
				else removeHipass();
			}
		});
    	
    	view.findViewById(R.id.fxflange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.toggleDsp(FX_FLANGE);
				if (flange == null) addFlange();
				else removeFlange();
			}
		});
    	
    	view.findViewById(R.id.fxreverb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.toggleDsp(FX_REVERB);
				if (reverb == null) addReverb();
				else removeReverb();
			}
		});

		fxpad = (Slider2D) view.findViewById(R.id.fxpad); 
		
	}
	
	
	void addHipass() {
    	// Does nothing if the point exists, so the poller can call this on every tick.
    	if (hipass == null) {
    		Slider2D.ProgressListener listenerHipass = new Slider2D.ProgressListener() {

    			@Override
    			public void onTouch(View view) {
    				
    			}

    			@Override
				public void progress(double x, double y) {
					// Cutoff runs from 20 Hz at x=0 to 2000 Hz at x=100; x=50 gives 1980/100*50+20
					// = 1010 Hz.
					float valx = (float) ((FX_HIPASS_MAX_CUTOFF-FX_HIPASS_MIN_CUTOFF)/100.0*x)+FX_HIPASS_MIN_CUTOFF;
					mPlayer.setDspParam(FX_HIPASS, 0, valx);
					
					// Resonance runs from 1 to 10. y=50 gives 9/100*50+1 = 5.5, which the label
					// shows as 100/10*5.5 = 55%.
					float valy = (float) ((FX_HIPASS_MAX_RESONANCE - FX_HIPASS_MIN_RESONANCE)/100.0*y) + FX_HIPASS_MIN_RESONANCE;
					mPlayer.setDspParam(FX_HIPASS, 1, valy);
					
					((TextView)view.findViewById(R.id.horizontal_label)).setText(""+Math.round(valx)+"hz cutoff");
					((TextView)view.findViewById(R.id.vertical_label)).setText("resonance "+Math.round(100.0f/FX_HIPASS_MAX_RESONANCE*valy)+"%");

    			}
    		};
    		
    		hipass = fxpad.addPoint("HP", listenerHipass, R.drawable.gradient_radial_pyellow);
    		
    		float param_x = mPlayer.getDspParam(FX_HIPASS, 0);
    		float param_y = mPlayer.getDspParam(FX_HIPASS, 1);
    		// Inverts both mappings: a cutoff of 1010 Hz gives 100/1980*990 = 50%, placing the
    		// point in the middle.
    		updatePadPoint(fxpad, hipass, (int)( 100.0 / (FX_HIPASS_MAX_CUTOFF - FX_HIPASS_MIN_CUTOFF) * (param_x - FX_HIPASS_MIN_CUTOFF)), (int)(100.0 / (FX_HIPASS_MAX_RESONANCE - FX_HIPASS_MIN_RESONANCE) * (param_y-FX_HIPASS_MIN_RESONANCE)));
    		
    	}
    }
    
    void removeHipass() {
    	fxpad.removeView(hipass);
    	hipass = null;
    	// Parameters go back to their minimums, the pad's 0 ends. Turning the DSP on or off is
    	// left to the caller.
    	mPlayer.setDspParam(FX_HIPASS, 0, FX_HIPASS_MIN_CUTOFF);
    	mPlayer.setDspParam(FX_HIPASS, 1, FX_HIPASS_MIN_RESONANCE);
    }
    
    void addReverb() {
    	if (reverb == null) {
    		Slider2D.ProgressListener listenerReverb = new Slider2D.ProgressListener() {

    			@Override
				public void progress(double x, double y) {
					// Room size runs from -3000 at x=0 to 0 at x=100. x=25 gives 30*25-3000 =
					// -2250, which the label shows as 100/-3000*-2250 = 75%.
					float valx = (float)(-FX_REVERB_MAX_ROOM/100.0*x+FX_REVERB_MAX_ROOM);
					// Decay time runs from 0 at y=0 to 20 at y=100; y=50 gives 10, shown as 50%
					// decay.
					float valy = (float)((FX_REVERB_MAX_DECAYTIME / 100.0) * y);
					
					mPlayer.setDspParam(FX_REVERB, 1, valx);
					mPlayer.setDspParam(FX_REVERB, 3, valy);
					
					((TextView)view.findViewById(R.id.vertical_label)).setText(Math.round(100.0f/FX_REVERB_MAX_DECAYTIME*valy)+"% decay");
					((TextView)view.findViewById(R.id.horizontal_label)).setText("roomsize "+Math.round((100.0f/FX_REVERB_MAX_ROOM*valx))+"%");

				}


				@Override
				public void onTouch(View view) {
					
				}
    		};
    		
    		reverb = fxpad.addPoint("RE", listenerReverb, R.drawable.gradient_radial_pgreen);
    		
    		float param_x = mPlayer.getDspParam(FX_REVERB, 1);
    		float param_y = mPlayer.getDspParam(FX_REVERB, 3);
    		// x is 100 minus the room ratio, so a stored room of -1500 gives 100 - 50 = 50.
    		updatePadPoint(fxpad, reverb, (int)(100 - (100.0 / FX_REVERB_MAX_ROOM * param_x)), (int)(100.0 / FX_REVERB_MAX_DECAYTIME * param_y));
    	}
    }
    
    void removeReverb() {
    	fxpad.removeView(reverb);
    	reverb = null;
    	// Room goes back to -3000, the x=0 end, and decay to 0.
    	mPlayer.setDspParam(FX_REVERB, 1, FX_REVERB_MAX_ROOM);
    	mPlayer.setDspParam(FX_REVERB, 3, 0);
    }
    
    void addFlange() {
    	if (flange == null) {
    		Slider2D.ProgressListener listenerFlange = new Slider2D.ProgressListener() {

    			@Override
				public void progress(double x, double y) {
					// Wet mix runs 0 to 1 across x, and rate runs 0 to 0.3 Hz across y. y=50 gives
					// 0.15, which the label rounds to two decimals.
					float valx = (float) (FX_FLANGE_MAX_WETMIX/100.0*x);
					float valy = (float) (FX_FLANGE_MAX_RATE / 100.0 * y);
					
					mPlayer.setDspParam(FX_FLANGE, 1, valx);
					mPlayer.setDspParam(FX_FLANGE, 3, valy);
					
					((TextView)view.findViewById(R.id.horizontal_label)).setText(Math.round(100.0f/FX_FLANGE_MAX_WETMIX*valx)+"% wetmix");
					((TextView)view.findViewById(R.id.vertical_label)).setText("rate " + (Math.round(100.0*valy) / 100.0) +"hz");
				}

    			@Override
    			public void onTouch(View view) {
    				
    			}

    		};
    		
    		flange = fxpad.addPoint("FL", listenerFlange, R.drawable.gradient_radial_pbrown);
    		
    		float param_x = mPlayer.getDspParam(FX_FLANGE, 1);
    		float param_y = mPlayer.getDspParam(FX_FLANGE, 3);
    		// Inverts both mappings, e.g. a rate of 0.15 gives 100/0.3*0.15 = 50.
    		updatePadPoint(fxpad, flange, (int) (100.0/FX_FLANGE_MAX_WETMIX * param_x), (int) (100.0/FX_FLANGE_MAX_RATE * param_y));
    	}
    }
    
    void removeFlange() {
    	fxpad.removeView(flange);
    	flange = null;
    	// Both flange parameters return to 0, the pad's origin.
    	mPlayer.setDspParam(FX_FLANGE, 1, 0);
    	mPlayer.setDspParam(FX_FLANGE, 3, 0);
    }
}
