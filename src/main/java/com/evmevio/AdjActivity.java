/*
 * Hosts the main screen, where a row of buttons swaps one fragment container between the library,
 * a deck or effects view for player A or B, and the mixer, while clicked() marks the chosen
 * button. onCreate starts the audio service and native engine, then shows the library first. It
 * also starts a 50 ms tick that prints free memory. The options menu either opens the preferences
 * screen or goes home, finishes and stops the audio service.
 */
package com.evmevio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsadex.adj.Player;

public class AdjActivity extends FragmentActivity {
	
	/**
	 * Button currently shown as selected; null until the first clicked() call.
	 */
	private Button selected;
	/**
	 * Tells clicked() whether to give selected the dark or the light normal background when
	 * another button is chosen.
	 */
	private boolean selectedDark;
	View[] playerView =  new View[2];
	
	ActivityManager activityManager;
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    /**
     * Fetched once at class load through Adj.getAppContext(), not through this activity.
     */
    private static SharedPreferences mPref= PreferenceManager.getDefaultSharedPreferences(Adj.getAppContext());
    
	
	/**
	 * Self-rescheduling tick: each message updates the free-memory label and queues the next one
	 * 50 ms later. Clearing pending messages first keeps a single chain even if a message was
	 * queued twice.
	 */
	private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	updateStats();
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 50);
        }
    };
	

	public void updateStats() {
	     activityManager.getMemoryInfo(mi);  
	     // Bytes to whole mebibytes by integer division, e.g. 734003200 / 1048576 = 700.
	     // activityManager is set in onCreate before the first tick is queued.
	     long availableMegs = mi.availMem / 1048576L;  
	     ((TextView)findViewById(R.id.freemem)).setText(String.valueOf(availableMegs));	
	}
    
    void startSoundEngine() {

    	// The service is started on every call. The engine below is set up only while
    	// initialized() reports false, so a recreated activity does not initialize it twice.
    	this.startService(new Intent(this, FmodWrapper.class));    
		
		// get our preferences
		int buffersize = Integer.parseInt(mPref.getString("buffer_size", "1024"));
		
	    // init the wrapper if it hasn't been initialized
		if (!FmodWrapper.initialized()) {
			// Gets the buffer size parsed above, with 1024 as fallback (a non-numeric string
			// throws), and the app files directory with a trailing slash.
			boolean init = FmodWrapper.init(buffersize, getApplicationContext().getFilesDir().getAbsolutePath() + "/");
			// On failure a non-cancelable dialog offers only Exit, which ends the whole process
			// through System.exit(0).
			if (!init) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle("Oppss! A fatal error has been detected")
		    	       .setMessage("Your device is not compatible")
		    	       .setCancelable(false)
		    	       .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	                System.exit(0);
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        
        // Writes the XML defaults once (readAgain is false) before startSoundEngine reads
        // buffer_size, so a first run sees the declared default rather than the code fallback.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
        // The first tick is delivered after onCreate returns, on the main looper.
        mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        
        startSoundEngine();
        
        // Shows the library and highlights the load button first, so later clicked() calls have a
        // selection to restore.
        switchToLoad();
        
        findViewById(R.id.a).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	switchPlayer(Player.A);
            }
        });
        
        findViewById(R.id.b).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	switchPlayer(Player.B);
            }
        });
        
        findViewById(R.id.fxa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFx(Player.A);				
			}
		});
        
        findViewById(R.id.fxb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				switchFx(Player.B);
			}
		});
        
        // A fresh MixerFragment replaces the container on each click, with the light highlight.
        findViewById(R.id.mixer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked(v, false);
				
			    MixerFragment mixer = new MixerFragment();
			    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, mixer).commit();
			}
		});
       
        
        findViewById(R.id.load).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToLoad();
				
			}
		});
        
    }
    

	/**
	 * Each call builds a new LibraryFragment and replaces whatever sits in the container; commit()
	 * applies it asynchronously.
	 */
	public void switchToLoad() {
		clicked(findViewById(R.id.load), false);
		
		LibraryFragment load = new LibraryFragment();
	    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, load).commit();

	}
	
    
    
    /**
     * Highlights fxa or fxb for Player.A or Player.B. Any other id highlights nothing but still
     * opens an FxFragment for Player.get(playerid). setPlayer runs before commit, so the fragment
     * has its player before its own onCreate.
     */
    public void switchFx(int playerid) {

        if (playerid == Player.A) {
        	clicked(findViewById(R.id.fxa), false);
        }
        else if (playerid == Player.B) {
        	clicked(findViewById(R.id.fxb), false);
        }
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FxFragment fx = new FxFragment();
        fx.setPlayer(Player.get(playerid));
        ft.replace(R.id.fragmentcontainer, fx);
        ft.commit();
    }
   
    /**
     * Same flow as switchFx, but with a PlayerFragment and the dark button style.
     */
    public void switchPlayer(int playerid) {
        if (playerid == Player.A) {
        	clicked(findViewById(R.id.a), true);
        }
        else if (playerid == Player.B) {
        	clicked(findViewById(R.id.b), true);
        }
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PlayerFragment deck = new PlayerFragment();
        Player player = Player.get(playerid);
        
        deck.setPlayer(player);
        ft.replace(R.id.fragmentcontainer, deck);
        ft.commit();
    }
    
    /**
     * Keeps one button highlighted at a time. The previous one gets its normal background and grey
     * text, then view, which must be a Button for the cast, gets the red selected background and
     * black text.
     */
    public void clicked(View view, boolean dark) {
    	if (selected != null) {
    		if (selectedDark)
    			selected.setBackgroundResource(R.drawable.gradient_button_normal_dark);
    		else
    			selected.setBackgroundResource(R.drawable.gradient_button_normal);
    		
    		// Stores this call's flag so the next call restores this button with the matching
    		// style.
    		selectedDark = dark;
    		selected.setTextColor(Color.rgb(124,124,124));
    	}
    	
    	selected = (Button) view;
    	
    	selected.setBackgroundResource(R.drawable.gradient_red_button_selected);
    	selected.setTextColor(Color.BLACK);
    	
    }
    
    @Override
    protected void onDestroy() {
    	// Ends the tick, so a finished or recreated activity is not kept ticking.
    	mUpdateHandler.removeMessages(0);
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
                case R.id.menu_preferences:
                        Intent launchPreferencesIntent = new Intent()
                                .setClass(this, PreferencesActivity.class);

                        startActivity(launchPreferencesIntent);
                        break;
                        
                case R.id.menu_exit:
                    // Goes to the home screen, finishes this activity and stops the service, whose
                    // onDestroy shuts down the native engine.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);              
                    finish();
                    stopService(new Intent(this, FmodWrapper.class));                  
                    break;
        }
        return true;
    }
}
