/*
 * Drives a fully set-up AdjActivity under Robolectric, with one generated track already loaded on
 * deck A, and checks each screen against the engine's state. Each test clicks views or fires touch
 * and listener events, then reads the result back from Player, FmodWrapper, the fragment container
 * or shared preferences. setUp resets the engine first, so deck and engine statics left by an
 * earlier test in the same JVM cannot leak in. It also registers the track before loadTrack(1,
 * ...), since 1 is the first id mediaStore hands out.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevio.controls.VerticalSeekBar;
import com.selsadex.adj.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** AdjActivity's tab buttons, mixer, memory readout and preferences. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * A fresh folder per test holds the generated WAV, and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private AdjActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetEngine();
		// Two seconds of 8 kHz mono audio at 120 bpm, registered as MediaStore id 1.
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 2, 120).getPath());
		Player.getA().loadTrack(1, RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(AdjActivity.class).setup().get();
		LoadTest.idle(0);
	}

	/**
	 * Whatever fragment currently fills the container; each test casts it to the screen it
	 * expects.
	 */
	private Object screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
	}

	@Test
	public void exactlyOneTabIsHighlightedAndOpensItsScreen() {
		// tabs and screens are parallel arrays: clicking tabs[i] must show screens[i]. Both deck
		// tabs share PlayerFragment, and both effect tabs share FxFragment.
		int[] tabs = { R.id.a, R.id.b, R.id.fxa, R.id.fxb, R.id.mixer, R.id.load };
		Class<?>[] screens = { PlayerFragment.class, PlayerFragment.class, FxFragment.class, FxFragment.class,
				MixerFragment.class, LibraryFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			LoadTest.idle(100);
			assertEquals(screens[i], screen().getClass());
			// Every tab is checked after each click, so a highlight left on an earlier tab fails
			// the test just as a missing one does.
			for (int tab : tabs) {
				int background = shadowOf(activity.findViewById(tab).getBackground()).getCreatedFromResId();
				assertEquals(tab == tabs[i], background == R.drawable.gradient_red_button_selected);
			}
		}
		// The loop ends on the load tab, so deck A's tab must be back on its normal background.
		assertEquals(R.drawable.gradient_button_normal_dark, shadowOf(activity.findViewById(R.id.a).getBackground()).getCreatedFromResId());
	}

	@Test
	public void mixerSetsVolumesAndCrossfader() {
		Player.getB().setVolume(0.3f);
		activity.findViewById(R.id.mixer).performClick();
		LoadTest.idle(100);
		// The fader row is the first child of the mixer's first child, and index 3 in that row is
		// deck B's volume; these indices follow the layout and break if it is reordered.
		LinearLayout faders = (LinearLayout) ((ViewGroup) ((MixerFragment) screen()).getView()).getChildAt(0);
		faders = (LinearLayout) faders.getChildAt(0);
		VerticalSeekBar volumeB = (VerticalSeekBar) faders.getChildAt(3);
		// The 0.3 volume set above shows as progress 30 on a 0 to 100 scale.
		assertEquals(30, volumeB.getProgress());
		// A press a quarter of the way down the vertical bar is expected to set 0.75, because the
		// top end is full volume.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, volumeB.getHeight() / 4f, 0);
		volumeB.dispatchTouchEvent(e);
		assertEquals(0.75f, Player.getB().getVolume(), 0.02);

		SeekBar crossfader = (SeekBar) ((ViewGroup) ((ViewGroup) ((MixerFragment) screen()).getView()).getChildAt(0)).getChildAt(1);
		assertEquals(50, crossfader.getProgress());
		// Calling the listener directly with fromUser true skips touch geometry: progress 80 must
		// reach the engine as 0.8.
		shadowOf(crossfader).getOnSeekBarChangeListener().onProgressChanged(crossfader, 80, true);
		assertEquals(0.8f, FmodWrapper.getCrossfader(), 0.001);
	}

	@Test
	public void freeMemoryReadoutRefreshes() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 268435456 bytes is 256 × 1048576, so the readout, in whole megabytes, must read 256, and
		// later 100.
		info.availMem = 268435456L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		LoadTest.idle(60);
		assertEquals("256", ((TextView) activity.findViewById(R.id.freemem)).getText());
		info.availMem = 100 * 1048576L;
		// The readout refreshes on a timer, so this second assertion fails if the tick stopped
		// after its first run.
		LoadTest.idle(60);
		assertEquals("100", ((TextView) activity.findViewById(R.id.freemem)).getText());
	}

	@Test
	public void preferencesHoldTheCodesDefaultsAndReachTheDeck() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		// The menu item only starts PreferencesActivity, so its screen is built separately below
		// to check that each key exists.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Key and expected default pairs, compared as numbers rather than as strings.
		String[][] strings = { { "buffer_size", "1024" }, { "load_mode", "0" }, { "tempo_range", "0.1" },
				{ "fine_tempo_value", "0.0001" }, { "tempo_bend", "0.016" } };
		for (String[] s : strings) {
			assertNotNull(s[0], settings.findPreference(s[0]));
			assertEquals(Double.parseDouble(s[1]), Double.parseDouble(prefs.getString(s[0], null)), 0);
		}
		// Reading with a default of true shows that each flag was stored as false, not just left
		// absent.
		for (String key : new String[] { "analyze_freq", "analyze_bpm", "RemoteControl", "RemoteControlInBackground" }) {
			assertNotNull(key, settings.findPreference(key));
			assertFalse(key, prefs.getBoolean(key, true));
		}
		assertTrue(prefs.getBoolean("visualization", false));

		// commit writes synchronously, so deck A sees the new range as soon as its screen opens.
		prefs.edit().putString("tempo_range", "0.2").commit();
		activity.findViewById(R.id.a).performClick();
		LoadTest.idle(100);
		VerticalSeekBar fader = (VerticalSeekBar) activity.findViewById(R.id.freqfader);
		// A press at y = 0, the top of the tempo fader, with tempo_range 0.2 is expected to raise
		// the 8000 Hz rate by half the range: 8000 × 1.1 = 8800, within 1 Hz.
		fader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
		assertEquals(8000 * 1.1, Player.getA().getCurrentFrequency(), 1);
	}

	@Test
	public void proAdActivityStarts() {
		// setup runs create, start and resume, and the activity must not finish itself during any
		// of them.
		assertFalse(Robolectric.buildActivity(ProAdActivity.class).setup().get().isFinishing());
	}
}
