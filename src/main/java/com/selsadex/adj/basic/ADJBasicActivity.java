/*
 * Main screen for two decks, A and B. `onCreate` forces some preferences, initialises
 * `AudioEngine` before inflating the layout, and sets up an interstitial ad that shows as soon as
 * it loads. It then puts a `SyncFragment` in each deck and wires the tab buttons to swap in Sync,
 * Eq, Loop or Fx fragments, each given the deck id under "player". Lifecycle hooks start and stop
 * analytics tracking and register the remote control receiver when that preference is on. Menu
 * actions exit and stop the engine service, open the upgrade dialog, open the library while
 * requesting an ad, or stop automix.
 */
package com.selsadex.adj.basic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evmevio.FxFragment;
import com.evmevio.R;
import com.selsadex.adj.AudioEngine;
import com.selsadex.adj.Player;
import com.selsadex.adj.RemoteControlUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ADJBasicActivity extends FragmentActivity {

	@Override
	public void onStart() {
	    // `activityStart` here is paired with `activityStop` in `onStop`.
	    super.onStart();
	    // Add the following line to register the Session Manager Listener onStart
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Google Analytics
	    // Add the following line to register the Session Manager Listener onStop
	    EasyTracker.getInstance().activityStop(this);
	    // Dispatch any data waiting to be sent.
	    GAServiceManager.getInstance().dispatch();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * Register remote control receiver
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Checked on every resume, so turning the preference on takes effect at the next resume.
		if (prefs.getBoolean("RemoteControl", false)) {
			RemoteControlUtils.register(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/**
		 * Unregister remote control receiver
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregisters only when remote control is on and background use is off; with background
		// use on, the receiver is left registered after destroy.
		if (prefs.getBoolean("RemoteControl", false) && !prefs.getBoolean("RemoteControlInBackground", false)) {
			RemoteControlUtils.unregister(this);
		}
		
		// Dispatch any data waiting to be sent.
		GAServiceManager.getInstance().dispatch();
	}

	public void setTabMarker(View tab, View selected) {
		// `tab` must be a `ViewGroup` or the cast throws `ClassCastException`. All direct children
		// are deselected before `selected` is marked.
		ViewGroup v = (ViewGroup) tab;
		for (int i = 0; i < v.getChildCount(); i++) {
			v.getChildAt(i).setSelected(false);
		}
		selected.setSelected(true);

	}
	/**
	 * Created in `onCreate`; an ad is only requested from the library menu item.
	 */
	private InterstitialAd interstitial; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		//clear some preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// `setDefaultValues` with false fills only missing keys, but the values written below are
		// forced on every launch regardless of saved ones.
		SharedPreferences.Editor e = pref.edit();

		e.putBoolean("analyze_freq", false);

		e.putBoolean("analyze_bpm", false);
		e.putString("load_mode", "1");

		// `commit` writes synchronously before the engine is initialised.
		e.commit();
		
		// Init engine;
		AudioEngine.init(this);
		// The engine is initialised before the layout and deck fragments are created.
		this.setContentView(R.layout.header);

		// Interstitial ad, shown as soon as it has loaded
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.setAdListener(new AdListener() {
		  public void onAdLoaded() {
		    // Shows as soon as loaded, so every `loadAd` that succeeds leads to the ad being
		    // displayed.
		    interstitial.show();
		  }
		  // Load failures are ignored.
		  public void onAdFailedToLoad(int errorcode) {
		  }
		});

		// Fragments

		this.setTabMarker(this.findViewById(R.id.tabs_a), this.findViewById(R.id.sync_a));
		SyncFragment f = new SyncFragment();
		Bundle args = new Bundle();
		args.putInt("player", Player.A);
		f.setArguments(args);
		this.getSupportFragmentManager().beginTransaction().replace(R.id.deck_a, f).commitAllowingStateLoss();

		this.setTabMarker(this.findViewById(R.id.tabs_b), this.findViewById(R.id.sync_b));
		SyncFragment f1 = new SyncFragment();
		Bundle args1 = new Bundle();
		args1.putInt("player", Player.B);
		f1.setArguments(args1);
		this.getSupportFragmentManager().beginTransaction().replace(R.id.deck_b, f1).commitAllowingStateLoss();


		// Each tab listener marks the tapped button, then replaces that deck's container with a
		// new fragment for the same deck id.
		this.findViewById(R.id.sync_a).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_a), v);
				SyncFragment f = new SyncFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.A);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_a, f).commit();

			}
		});
		this.findViewById(R.id.eq_a).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_a), v);
				EqFragment f = new EqFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.A);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_a, f).commit();
			}
		});
		this.findViewById(R.id.sync_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_b), v);

				SyncFragment f = new SyncFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.B);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_b, f).commit();


			}
		});
		this.findViewById(R.id.eq_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_b), v);
				EqFragment f = new EqFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.B);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_b, f).commit();
			}
		});
		this.findViewById(R.id.loop_a).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_a), v);
				LoopFragment f = new LoopFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.A);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_a, f).commit();
			}
		});
		this.findViewById(R.id.loop_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_b), v);
				LoopFragment f = new LoopFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.B);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_b, f).commit();
			}
		});
		this.findViewById(R.id.fx_a).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_a), v);
				FxFragment f = new FxFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.A);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_a, f).commit();
			}
		});
		this.findViewById(R.id.fx_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTabMarker(findViewById(R.id.tabs_b), v);
				FxFragment f = new FxFragment();
				Bundle args = new Bundle();
				args.putInt("player", Player.B);
				f.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.deck_b, f).commit();
			}
		});

	}

	/**
	 * Static, so `context` is used for the builder, `startActivity` and the toast. If no activity
	 * can handle the market link, the exception is caught and a toast is shown.
	 */
	public static void openUpgradeDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Not available");
		builder.setMessage("This feature is only available in the ADJ Pro version.").setCancelable(true).setPositiveButton("Get Pro Version", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String uri = "market://details?id=com.adjpro";
				intent.setData(Uri.parse(uri));
				try {
					context.startActivity(intent);
				}
				catch( Exception ex )
				{
					Toast.makeText( context, "Error when trying to open " + uri, Toast.LENGTH_LONG ).show();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Log
				GoogleAnalytics.getInstance(context).getDefaultTracker().trackEvent("Alert", "Push", "Upgrade to Pro", 0L);
				dialog.dismiss();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The title changes only while automix is active; `invalidateOptionsMenu` makes this run
		// again.
		if (AudioEngine.isAutoMix()) {
			menu.findItem(R.id.menu_automix).setTitle("Stop automix");
		}
		return true;
	}

	private void exitToHome() {
		// Brings the home screen forward, then `exit` finishes this activity and stops the
		// `AudioEngine` service.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		exit();
	}

	private void exit() {
		ADJBasicActivity.this.finish();
		stopService(new Intent(ADJBasicActivity.this, AudioEngine.class));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.menu_exit) {
			exitToHome();

		} else if (id == R.id.menu_preferences) {
			openUpgradeDialog(ADJBasicActivity.this);
		} else if (id == R.id.menu_library) {
			// `FLAG_ACTIVITY_SINGLE_TOP` reuses a `LibraryActivity` already at the top of the
			// stack instead of stacking another.
			startActivity(new Intent(ADJBasicActivity.this, LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			
			// Show interstitial
			if(interstitial != null) {
				// Each library visit requests a new ad, which the listener shows once it loads.
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}

		} else if (id == R.id.menu_automix) {
			// Invalidates before toggling, so the rebuilt menu reads the new automix state.
			ActivityCompat.invalidateOptionsMenu(this);
			if (AudioEngine.isAutoMix()) {
				//stop automix;
				AudioEngine.setAutoMix(false, -1);
			} else {
				// Automix can be stopped here, but starting it only shows the upgrade dialog.
				openUpgradeDialog(ADJBasicActivity.this);
			}
		}
		// Returns true for every item, including unmatched ones.
		return true;
	}
}
