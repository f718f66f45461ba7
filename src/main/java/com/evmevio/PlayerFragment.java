/*
 * Drives the on-screen controls for one deck: it binds to the Player whose index arrives in the
 * "player" argument, inflates the layout and wires every button and fader to that Player in
 * onCreateView, and reads tempo preferences each time it resumes. While resumed, a
 * PlayerUpdateHandler built with this fragment keeps a message 0 queued, and onPause removes it.
 * The update methods repaint titles, times, tempo and waveforms from the Player's current state.
 * Cue and loop state is kept here: cue positions in PCM samples, an active-slot index and a loop
 * flag shared by setCue, setLoop and removeLoop.
 */
package com.evmevio;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevio.controls.VerticalSeekBar;
import com.evmevio.controls.WaveformView;
import com.evmevio.db.Song;
import com.selsadex.adj.Player;
import com.selsadex.adj.PlayerUpdateHandler;
import com.selsadex.adj.WaveformViewTouchScratch;
import com.selsadex.adj.WaveformViewTouchSeek;

public class PlayerFragment extends Fragment implements PlayerUpdateHandler.PlayerHandler
{
	View view;
	private Player mPlayer;
	private WaveformView cWaveform;
	private WaveformView fWaveform;
	/**
	 * Fraction of the current frequency added or removed by one pitch-up or pitch-down press; read
	 * in onResume, default 0.0001.
	 */
	private double fineFreqFaderRange;
	/**
	 * Full span of the tempo fader as a fraction of the default frequency; the default 0.1 gives
	 * 0.95 to 1.05 across the fader.
	 */
	private double freqFaderRange;
	/**
	 * Fraction of the default frequency added or removed while a bend button is held; default
	 * 0.016.
	 */
	private double freqTempoBend;
	private Handler mUpdateHandler;
	/**
	 * Frequency before the current bend press, restored on release; both bend buttons share it.
	 */
	protected float mBendStartFreq;
	@SuppressWarnings("unused")
	private double mSongLoopBeats = 4;
	SharedPreferences mPref;
	
	/**
	 * Three cue slots in PCM samples; this code only touches slot mCueActive, and removeCue resets
	 * a slot to 0.
	 */
	private int[] mCue = new int[3];
	private int mCueActive = 0;
	
	/**
	 * Set by setLoop and cleared by removeLoop; while set, setLoop keeps the existing cue even
	 * when the playhead has run past cue plus loop length.
	 */
	private boolean mLoopActive = false;

	@SuppressWarnings("unused")
	private boolean mCupPlay = false;
	private boolean cueRecMode = false;
	
	/**
	 * Preferences come from the application context, so they are readable before the fragment is
	 * attached.
	 */
	public PlayerFragment() {
		super();
		mPref = PreferenceManager.getDefaultSharedPreferences(Adj.getAppContext());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Looks up the Player only if setPlayer has not already supplied one.
		if (mPlayer == null && getArguments() != null) mPlayer = Player.get(getArguments().getInt("player"));
	}	

	@Override
	public void onPause() {
		super.onPause();
		// mUpdateHandler is created in onResume, which the lifecycle always runs before onPause,
		// so it is not null here.
		mUpdateHandler.removeMessages(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new handler is made on every resume and its first message is posted at once;
		// preferences are re-read so settings changes apply on return, and a non-numeric string
		// makes parseDouble throw NumberFormatException.
		mUpdateHandler = new PlayerUpdateHandler(this, 50);
        mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        freqFaderRange = Double.parseDouble(mPref.getString("tempo_range", "0.1")); 
    	fineFreqFaderRange = Double.parseDouble(mPref.getString("fine_tempo_value", "0.0001"));
    	freqTempoBend = Double.parseDouble(mPref.getString("tempo_bend", "0.016"));
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.playerx,container, false);
		cWaveform = (WaveformView) view.findViewById(R.id.waveform);
		fWaveform = (WaveformView) view.findViewById(R.id.fullwaveform);
		initListeners();
		
		return view;
    }
	
	public Player getPlayer() {
		return this.mPlayer;
	}
	
	public void setPlayer(Player player) {
		this.mPlayer = player;
	}
	
	public Song getSong() {
		return mPlayer.getSong();
	}
	
	public boolean isSong() {
		return mPlayer.isSongSet();
	}
	
	public void updateInit() {
	}
	
	public void initSongListeners() {
	}
	
	public void updateSongError() {
		((TextView) view.findViewById(R.id.title))
			.setText("Song error");
	}
	
	public void updateSongLoading() {
		// The loading indicator belongs to the activity's layout, not to this fragment's view.
		getActivity().findViewById(R.id.loading)
			.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.status_label))
			.setText("Loading ");
		((TextView) view.findViewById(R.id.title))
			.setText(mPlayer.getSong().getTitle());
	}
	
	public void updateSongLoaded() {
		((TextView) view.findViewById(R.id.title))
			.setText(mPlayer.getSong().getTitle());
		// Length is in milliseconds, e.g. 215000 is shown as 03:35.
		int length = mPlayer.getSong().getLength();
		getActivity().findViewById(R.id.loading).setVisibility(View.GONE);
		getActivity().findViewById(R.id.status_label).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.totaltime))
			.setText(String.format("%02d:%02d", length / 1000 / 60, (length/1000) % 60));
		((TextView) view.findViewById(R.id.originalbpm))
			.setText(String.valueOf(mPlayer.getSong().getFormatedBpm(2)));
	}
	
	public void updateSongAnalyzeProgress() {
		((TextView) view.findViewById(R.id.status_label))
			.setText("Analyzing");
		getActivity().findViewById(R.id.loading)
			.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.status_progress)
			.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.status_progress))
			.setText(Integer.toString(mPlayer.getSong().getAnalyzeProgress()) + "%");
		((TextView) view.findViewById(R.id.originalbpm))
			.setText(Double.toString(mPlayer.getSong().getFormatedBpm(2)));
		updateWaveform();
	}
	
	public void updateSongAnalyzeCompleted() {
		getActivity().findViewById(R.id.loading).setVisibility(View.GONE);
		getActivity().findViewById(R.id.status_progress).setVisibility(View.GONE);
		view.findViewById(R.id.status_progress).setVisibility(View.GONE);
		view.findViewById(R.id.status_label).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.originalbpm)).setText(String.valueOf(mPlayer.getSong().getFormatedBpm(2)));
	}
	
	/**
	 * Length of one beat of the opposite deck in samples at its current speed; at 44100 Hz and 120
	 * bpm that is 22050, and at a current frequency of 44982 it becomes 22491. Returns 0 when the
	 * opposite deck has no song.
	 */
	public double getBeatTime() {
		Player opposite = mPlayer.getOpposite();
		Song oppositeSong = opposite.getSong();
		
		if (oppositeSong != null) {
			return ((60 * oppositeSong.getDefaultFrequency()) / oppositeSong.getBpm()) * 
						(opposite.getCurrentFrequency() / oppositeSong.getDefaultFrequency());
		}
		
		return 0;
	}
	
	/**
	 * Phase difference between this deck and the opposite one within a beat, as this deck's
	 * position in its beat minus the opposite deck's. Since % and * bind left to right, slavePos
	 * is (position % beat length) times the speed ratio. Returns 0 when the opposite deck has no
	 * song or its beat time is not positive.
	 */
	public double getBeatOffset() {
		Player opposite = mPlayer.getOpposite();
		Song oppositeSong = opposite.getSong();
		
		double offset = 0;
		
		double masterPos;
		double slavePos;
		double beatTime = getBeatTime();
		
		if (oppositeSong != null && beatTime > 0) {
			masterPos = opposite.getPositionPcm() % beatTime;
			
			Song song = mPlayer.getSong();
			slavePos = mPlayer.getPositionPcm() % ((60 * song.getDefaultFrequency()) / song.getBpm()) *
					(mPlayer.getCurrentFrequency() / song.getDefaultFrequency());
		
			offset = slavePos - masterPos;
		}
		
		return offset;
	}
	
	public void update() {
		updateWaveform();
		// Position in ms is shown as minutes, seconds and hundredths, e.g. 83456 gives 01:23:45.
		int position = mPlayer.getPosition();
		((TextView) view.findViewById(R.id.nowtime))
			.setText(String.format("%02d:%02d:%02d", position / 1000 / 60, (position/1000) % 60, (position/10) % 100));
		updateFrequency();
		
		Button playButton = (Button) view.findViewById(R.id.play);
		if(this.mPlayer.isListening()) {
			playButton.setBackgroundResource(R.drawable.gradient_button_focused);
			playButton.setText("PAUSE");
		}
		else {
			playButton.setBackgroundResource(R.drawable.gradient_button_selected);
			playButton.setText("PLAY");
		}
	}
	
	/**
	 * Shows the tempo as a percent deviation from the default frequency, e.g. 45000 against 44100
	 * is 2.041%; a NaN or infinite frequency is shown as 0, i.e. -100%.
	 */
	public void updateFrequency() {
		double freq = mPlayer.getCurrentFrequency();
    	if (Double.isNaN(freq) || Double.isInfinite(freq))
    		freq = 0;
    	
    	double dFreq = mPlayer.getSong().getDefaultFrequency();
		double rFreq = freq / dFreq * 100 - 100;
		
		((TextView) view.findViewById(R.id.tempo))
			.setText(String.valueOf(Math.round(rFreq * 1000)/1000.0) + "%");
		((TextView) view.findViewById(R.id.currentbpm))
			.setText(Double.toString((Math.round(mPlayer.getSong().getBpm() * 
					(freq / mPlayer.getSong().getDefaultFrequency()) * 1000) / 1000.0)) + "bpm");
		((VerticalSeekBar) view.findViewById(R.id.freqfader)).setProgress((int) (( (1000 / freqFaderRange) * ((freq - dFreq) / dFreq) + 500)));
	}
	
	public void updateWaveform() {
		// All waveform work is skipped when the "visualization" preference is off.
		if (mPref.getBoolean("visualization", true)) {
			final int position = mPlayer.getPosition();
			
			// The first call on each view loads its stream and touch listener, and later calls
			// only move the playhead.
			if (cWaveform.isInitialized()) {
				cWaveform.setPosition((int) (cWaveform.millisecsToPixels(position)));
				
				double beatOffset = mPlayer.getSong().getBeatOffset();
				double frequency = mPlayer.getSong().getDefaultFrequency();
				// The grid offset is the song's beat offset divided by its default frequency, and
				// the interval is 60 / bpm, e.g. 0.5 at 120 bpm.
				cWaveform.setGridOffset(beatOffset/frequency);
				cWaveform.setGridInterval(60.0 / mPlayer.getSong().getBpm());
			} else  {
				cWaveform.setStartInCenter(true);
				// Stream 0 feeds the zoomed scratch view, and stream 1 feeds the full-song
				// overview, which seeks on touch.
				cWaveform.setStream(mPlayer.getSong().getWaveformStream(0));
				cWaveform.setListener(new WaveformViewTouchScratch(mPlayer));
			}
			if (fWaveform.isInitialized()) {
				fWaveform.setPlayback(position);
			} else {
				fWaveform.setStream(mPlayer.getSong().getWaveformStream(1));
				// Integer division. The overview must already have a nonzero width or this throws
				// ArithmeticException. E.g. 4,000,000 samples over 1000 pixels gives 4000.
				int zoomLevel = mPlayer.getSong().getLengthPcm() / fWaveform.getWidth();
				fWaveform.setZoomLevel(zoomLevel);
				fWaveform.setListener(new WaveformViewTouchSeek(mPlayer));
			}
			cWaveform.invalidate();
			fWaveform.invalidate();
		}
	}
	
	public void initListeners() {
    	((VerticalSeekBar) view.findViewById(R.id.freqfader)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener(){
    		public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
    			if (fromUser) {
    				// Maps progress 0..1000 linearly around 1.0: with range 0.1, progress 0 gives
    				// 0.95, 500 gives 1.0 and 1000 gives 1.05. Only user moves are applied, so
    				// setProgress in updateFrequency does not feed back.
    				double ratio = 1 + ((freqFaderRange / 1000 * progress) - (freqFaderRange / 2)); 
					mPlayer.setFrequency((float) (mPlayer.getSong().getDefaultFrequency() * ratio));
				}
    		}
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
    	
    	view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayer.isListening())
					mPlayer.pause();
				else
					mPlayer.play();
			}
		});

    	view.findViewById(R.id.cue).setOnTouchListener(new View.OnTouchListener() {		
			public boolean onTouch(View v, MotionEvent event) {
				// Down while playing jumps back to the cue and keeps playing; down while paused
				// exactly on the cue starts a preview; down while paused elsewhere stores the
				// position as the cue. Up always pauses and returns to the cue, so a preview lasts
				// only while the button is held. Returning true keeps ACTION_UP coming.
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mPlayer.isListening()) {
							mPlayer.setPositionPcm(mCue[mCueActive]);
						}
						else if (mCue[mCueActive] == mPlayer.getPositionPcm())
							mPlayer.play();
						else 
						{
							setCue();
						}
						break;
					case MotionEvent.ACTION_UP:					
						mPlayer.pause();
						mPlayer.setPositionPcm(mCue[mCueActive]);
						break;
						
					default:
						break;
				}
				return true;
			}
		});
    	
    	view.findViewById(R.id.pitchup).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	// Each press multiplies the current frequency, e.g. 44100 * 1.0001 = 44104.41, and
    	    	// repeated presses compound.
    	    	mPlayer.setFrequency((float) (mPlayer.getCurrentFrequency() * (1.0 + fineFreqFaderRange)));
    	    }
    	});
    		    	
    	view.findViewById(R.id.pitchdown).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
	    		mPlayer.setFrequency((float) (mPlayer.getCurrentFrequency() * (1.0 - fineFreqFaderRange)));
	    	}
    	});
    	
    	view.findViewById(R.id.bendfast).setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Pushes the frequency up by a fixed share of the default, e.g. 44100 *
						// 0.016 = 705.6, until release restores the saved value; returning true is
						// what delivers ACTION_UP.
						mBendStartFreq = mPlayer.getCurrentFrequency();
						mPlayer.setFrequency((float) (mPlayer.getCurrentFrequency() + (mPlayer.getSong().getDefaultFrequency() * freqTempoBend)));
							break;
					case MotionEvent.ACTION_UP:
						mPlayer.setFrequency(mBendStartFreq);
						break;
					default:
						break;
				}
				return true;
			}
		});
    	
    	view.findViewById(R.id.bendslow).setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mBendStartFreq = mPlayer.getCurrentFrequency();
						// Same as the fast bend, but subtracting the offset.
						mPlayer.setFrequency((float) (mPlayer.getCurrentFrequency() - (mPlayer.getSong().getDefaultFrequency() * freqTempoBend)));
						break;
					case MotionEvent.ACTION_UP:
						mPlayer.setFrequency(mBendStartFreq);
						break;
					default:
						break;
				}
				return true;
			}
		});
    	
    	view.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Syncing is done by FmodWrapper for this Player's id.
    			FmodWrapper.sync(mPlayer.getId());
    		}
    	});
    	
    	view.findViewById(R.id.sync).setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				final Song s = mPlayer.getSong();
				
				// A long press without a loaded song does nothing.
				if (s == null) {
					return true;
				} else {
					// The dialog edits the song's beat grid and bpm in place.
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.syncdialog);
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					
					dialog.findViewById(R.id.gridadjust_cp).setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							s.setBeatOffsetToCurrent();
						}
					});
					
					dialog.findViewById(R.id.gridadjust_rw).setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							// Each press moves the song's beat offset by 100 units.
							s.setBeatOffset(s.getBeatOffset() - 100);
						}
					});
					
					dialog.findViewById(R.id.gridadjust_ff).setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							s.setBeatOffset(s.getBeatOffset() + 100);
						}
					});
					
					final EditText bpmInput = (EditText) dialog.findViewById(R.id.custombpm);
					bpmInput.setText(String.valueOf(s.getBpm()));
					
					dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							// The bpm field starts with the song's bpm; an unparsable entry is
							// logged and leaves the bpm unchanged, and the dialog closes either
							// way.
							try {
								double custombpm = Double.parseDouble(bpmInput.getText().toString());
								s.setBpm(custombpm);	
							} catch (NumberFormatException nfe) {
								Log.e("ADJ","Incorrect bpm input");
							}
							dialog.dismiss();
						}
					});
					dialog.show();
					
				}
				return true;
			}
		});
    	
    	view.findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Zoom applies only to the detail waveform.
    			cWaveform.zoomIn();
    		}
    	});
    	
    	view.findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			cWaveform.zoomOut();
    		}
    	});
    	
    	view.findViewById(R.id.playbackstart).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mPlayer.setPosition(0);
    		}
    	});
	}
	
	public void setCue() {
		// Stores the cue in PCM samples but marks both waveforms at the millisecond position,
		// numbering cues from 1.
		mCue[mCueActive] = mPlayer.getPositionPcm();
		int posms = mPlayer.getPosition();
		cWaveform.setCue(posms, mCueActive + 1);
		fWaveform.setCue(posms, mCueActive + 1);
	}
	
	public void removeCue(int index) {
		// Index is 0-based, and the waveform marks are numbered from 1.
		mCue[index] = 0;
		cWaveform.removeCue(index + 1);
		fWaveform.removeCue(index + 1);
	}
	
	public void removeLoop() {
		mLoopActive = false;
		// Resets the loop to the whole song, 0 to length minus 1 ms.
		mPlayer.setLoop(0, mPlayer.getSong().getLength() - 1);
		cWaveform.removeSelection();
	}
	
	/** The active cue in ms: mCue holds PCM positions, loops are set in ms. */
	private int cueMs() {
		// Long arithmetic keeps large sample counts from overflowing int, e.g. 10,000,000 samples
		// at 44100 Hz gives 226757 ms.
		return (int) (mCue[mCueActive] * 1000L / (long) mPlayer.getSong().getDefaultFrequency());
	}
	
	public void setLoop(int lenms) {
		// Lengths of zero or less do nothing.
		if (lenms > 0) {
			if (mCue[mCueActive] < 0) {
				setCue();
			} else {
				int pos = mPlayer.getPosition();
				// The cue moves to the playhead when it lies ahead of the playhead, or when the
				// playhead has passed cue plus length with no loop active. For example, cue 10000,
				// length 2000 and position 13000 give a loop from 13000 to 15000.
				if ((cueMs() + lenms < pos && !mLoopActive) || (cueMs()  > pos) ) {
					setCue();
				} 
			}
	
			mLoopActive = true;
			int start = cueMs();
			int end = cueMs() + lenms;
			// The loop end is clamped to just before the song's end.
			if (end > mPlayer.getSong().getLength()) {
				end = mPlayer.getSong().getLength() - 1;
			}
			
			mPlayer.setLoop(start, end);
			cWaveform.setSelection(start, end-start);
		}
	}
	
	public void setBeatLoop(double beats) {
		// One beat in ms is 60000 / bpm, so 4 beats at 120 bpm is 500 * 4 = 2000 ms, truncated to
		// int.
		float beat = 60000.0f / (float) mPlayer.getSong().getBpm();
		setLoop((int) (beat * beats));
	}
}
