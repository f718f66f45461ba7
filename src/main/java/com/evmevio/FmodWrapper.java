/*
 * Runs the native audio engine inside a foreground service and exposes it to Java as static native
 * methods keyed by player id, so callers never hold an instance. onCreate starts the audio device,
 * a one-second tick that calls update() once the engine reports initialized, and a notification
 * that reopens AdjActivity. onDestroy undoes these in turn and calls end(). Engine setup happens
 * through init(), which AdjActivity calls after starting the service. loadTrackToPlayer reads load
 * and analysis preferences, hands them to the native loader and shows a toast on failure.
 */
package com.evmevio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evmevio.db.Song;
import com.selsadex.adj.Player;

import org.fmod.FMODAudioDevice;

/** This class interfaces between java and the fmod native code */
public class FmodWrapper extends Service {
	/**
	 * Read once at class load; the static loadTrackToPlayer uses it without any service instance.
	 */
	private static SharedPreferences mPref= PreferenceManager.getDefaultSharedPreferences(Adj.getAppContext());
	
	// load our native libraries
    static {
        // Runs once when the class is first loaded, so any static native call, init included,
        // finds both libraries; fmodex is loaded before player.
        System.loadLibrary("fmodex");
        System.loadLibrary("player");
    }

    // native functions
	public native static boolean init(int buffersize, String dirpath);
    /**
     * Every call below acts on engine state kept on the native side; playerid selects a deck, as
     * Player.getId() supplies it.
     */
    public native static boolean initialized();
    public native static void end();
    public native static void update();
    public native static void play(int playerid);
    public native static void pause(int playerid);
    public native static boolean isPaused(int playerid);
 
    public native static int getTrackAnalyzeProgress(int playerid);
    public native static boolean isPlaying(int playerid);
    public native static WaveformChunk getTrackWaveform(int playerid, int widthpx, int start, int count);
    public native static void stop(int playerid);
    public native static void setLoop(int playerid, int loopstart, int loopend);
    public native static int getSongLength(int playerid);
    public native static int getSongLengthPcm(int playerid);
    public native static void setPosition(int playerid, int msec);
    public native static void setPositionPcm(int playerid, int pcm);
    public native static int getPosition(int playerid);
    public native static int getPositionPcm(int playerid);
    public native static float getPlayerRms(int playerid);
    
    public native static void setVolume(int playerid, float volume);
    public native static float getVolume(int playerid);
    
    public native static void setPlayerEqGain(int playerid, int band, float decibels);
    public native static float getPlayerEqGain(int playerid, int band);
    
    public native static void setCrossfader(float value);
    public native static float getCrossfader();
    
    public native static String getSongName(int playerid);
    public native static boolean isSoundSet(int playerid);

    public native static void cleanTrackCache(int playerid);
    
   
    public native static int getSongState(int playerid);
    public native static double getSongBpm(int playerid);
    public native static double getSongBeatOffset(int playerid);
    public native static float getPlayerDecibels(int playerid);
    public native static int getStartLoop(int playerid);
    
    public native static void setSongBeatOffset(int playerindex, float offset);
    public native static void setSongBeatOffsetToCurrent(int playerindex);
    public native static void setSongCustomBpm(int playerindex, double bpm);
    public native static float getSongBpmDbf(int playerindex);
    
    public native static void playerToogleFreeze(int playerid);
    
    public native static float getDspParam(int playerid, int dsp, int param);
    public native static boolean isActiveDsp(int playerid, int dsp);
    public native static void toggleDsp(int playerid, int dsp);
    public native static void setDspParam(int playerid, int dsp, int param, float value);
    public native static void tooglePlayerEqKill(int playerid, int param);
    public native static boolean isPlayerEqKilled(int playerid, int param);
    
    public native static float getCurrentFrequency(int playerid);
    public native static void setFrequency(int playerid, float frequency);
    public native static float getSongDefaultFrequency(int playerid);
    
    public native static void sync(int playerid);
    
	// AutoMix
    private static boolean mAutoMix = false;
	private static Song mAnalyzingSong;
    
    /**
     * Static flag shared by every caller and read by the service tick each second.
     */
    public static void setAutomix(boolean automix) {
    	mAutoMix = automix;
    }
    
    public static boolean isAutomix() {
    	return mAutoMix;
    }
    
    /**
     * Created with the service object, started in onCreate and stopped in onDestroy before end().
     */
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
    private Notification mNotification;
    
    public FmodWrapper() {
    }

    /**
     * Ticks once a second on the main thread. update() runs only after native init has succeeded,
     * and removing pending messages first keeps one chain.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (initialized()) update();
        	if (mAutoMix)  {
        		// AutoMix
        		Player.getA();
        		Player.getB();
            }  	
        	
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 1000);
        }
    };
    
    @Override
    public void onCreate() {
    	// start fmod global thread
    	mFMODAudioDevice.start();

        // keep this running all time
        mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        
        // run the service in the foreground
        mNotification = new Notification(R.drawable.ic_notification, getString(R.string.app_name), 0);
        // Tapping the notification opens AdjActivity through a PendingIntent with request code 0
        // and no flags.
        Intent i = new Intent(this, AdjActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
        mNotification.setLatestEventInfo(this, getString(R.string.app_name), "", pi);
        mNotification.audioStreamType = AudioManager.STREAM_MUSIC;

        // 1337 is the notification id; stopForeground(true) in onDestroy removes this
        // notification.
        startForeground(1337, mNotification);
    }
    
    @Override
    public void onDestroy() {
    	// remove our "foreground" status
    	stopForeground(true);
    	
    	// Clears the tick before end(); both run on the main thread, so no queued update() reaches
    	// the engine after it is torn down.
    	mUpdateHandler.removeMessages(0);

    	// stop fmod global thread
    	mFMODAudioDevice.stop();
    	
    	// destroy fmod and free resources
		FmodWrapper.end();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	
    	// Not sticky: if the system kills the process, the service is not recreated until
    	// something starts it again.
    	return START_NOT_STICKY;
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; clients use the static methods instead.
		return null;
	}
	
	/** loads a track with the load and analysis options from the preferences */
	public static boolean loadTrackToPlayer(Player player, Song song){
		boolean success = false; 
		int loadmode;
		boolean freq, bpm, viz;

		

		// Translate mode from string to int
		String mode = mPref.getString("load_mode", "0");
		// load_mode is stored as a string and parsed here, default 0; a non-numeric value throws
		// NumberFormatException.
		loadmode = Integer.parseInt(mode);
		
		// Translate from strings to booleans
		freq =  mPref.getBoolean("analyze_freq", false);
		bpm =  mPref.getBoolean("analyze_bpm", false);
		// Defaults are no frequency analysis, no BPM analysis and visualization on. All three go
		// with the player id, the song path and the song id as key to the native overload below.
		viz =  mPref.getBoolean("visualization", true);		
		
		if (!FmodWrapper.loadTrackToPlayer(player.getId(), song.getPath(), song.getId(),
				loadmode, freq, bpm, viz)) {
			// On a false result a short toast names the path and false is returned. The
			// application context lets this run without an activity.
			Toast.makeText(Adj.getAppContext(), "Error loading '" + song.getPath() + "', wait few seconds and try it again", Toast.LENGTH_SHORT).show();
		} else success = true;
		
		return success;
			

	}
	/**
	 * Private native overload that the public method wraps; the two differ only in parameter
	 * types.
	 */
	private static native boolean loadTrackToPlayer(int id, String path, int key, int mode, boolean freq, boolean bpm, boolean viz);	
}
