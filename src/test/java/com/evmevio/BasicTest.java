/*
 * Robolectric tests that drive ADJBasicActivity through its deck tabs, options menu, media-button
 * broadcasts and sync, eq and loop screens, checking both the views and the engine state behind
 * them. setUp resets the engine, turns automix off, registers one generated track and writes
 * preferences before building the activity, so its startup reads them. Each test acts through
 * clicks, menu items or direct Player calls. It then advances the main looper with LoadTest.idle
 * so posted UI updates land before it asserts.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevio.controls.WaveformView;
import com.selsadex.adj.AudioEngine;
import com.selsadex.adj.Player;
import com.selsadex.adj.basic.ADJBasicActivity;
import com.selsadex.adj.basic.EqFragment;
import com.selsadex.adj.basic.LibraryActivity;
import com.selsadex.adj.basic.LoopFragment;
import com.selsadex.adj.basic.SyncFragment;
import com.selsadex.adj.ui.PhaseMeterView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** ADJBasicActivity: start, deck tabs, menu, remote control, and the sync, eq and loop tabs. */
@RunWith(RobolectricTestRunner.class)
public class BasicTest {
	/**
	 * Holds the generated WAV file; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ActivityController<ADJBasicActivity> controller;
	private ADJBasicActivity activity;
	private SharedPreferences prefs;
	private Player a;

	@Before
	public void setUp() throws Exception {
		// Resetting the engine and automix first keeps state from an earlier test from carrying
		// over into this one.
		TestSupport.resetEngine();
		AudioEngine.setAutoMix(false, -1);
		// The track is titled Beat, runs 8000 Hz for 70 s at 120 bpm, and is loaded by the tests
		// as track 1.
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 70, 120).getPath());
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// These values are written before the activity exists. The first test expects the
		// activity's start to overwrite analyze_bpm and load_mode.
		prefs.edit().putBoolean("analyze_bpm", true).putString("load_mode", "0").putBoolean("RemoteControl", true).commit();
		a = Player.getA();
		// setup() takes the activity through create, start and resume, so its fragments and views
		// exist.
		controller = Robolectric.buildActivity(ADJBasicActivity.class).setup();
		activity = controller.get();
		// Runs the tasks already due on the main looper without moving its clock.
		LoadTest.idle(0);
	}

	/**
	 * Returns the view of whichever fragment currently fills deck_a, so it has to be called again
	 * after each tab switch.
	 */
	private View deckA() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.deck_a).getView();
	}

	@Test
	public void startForcesLoadPrefsAndTabsMarkTheirDeck() {
		// The default of true means this assert only passes if the key was actually set to false,
		// not removed.
		assertFalse(prefs.getBoolean("analyze_bpm", true));
		assertEquals("1", prefs.getString("load_mode", null));
		int[] tabs = { R.id.eq_a, R.id.loop_a, R.id.fx_a, R.id.sync_a };
		// These run parallel to tabs: clicking tabs[i] must put screens[i] into deck_a.
		Class<?>[] screens = { EqFragment.class, LoopFragment.class, FxFragment.class, SyncFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			LoadTest.idle(50);
			assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.deck_a).getClass());
			// Exactly one of deck A's tabs, the one just clicked, is selected.
			for (int tab : tabs) assertEquals(tab == tabs[i], activity.findViewById(tab).isSelected());
			// Deck B's selection is independent of deck A's, so its sync tab stays selected
			// throughout.
			assertTrue(activity.findViewById(R.id.sync_b).isSelected());
		}
	}

	@Test
	public void menuExitUpgradeDialogAndAutomix() {
		// With checkActivities on, startActivity throws when no activity resolves the intent,
		// which is what produces the error toast expected below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoadTest.idle(0);
		assertEquals("Error when trying to open market://details?id=com.adjpro", ShadowToast.getTextOfLatestToast());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		LoadTest.idle(0);
		// Switched off again so later activity starts in this test are only recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertFalse(dialog.isShowing());
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("Alert/Push/Upgrade to Pro/0")));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_automix));
		// While automix is off, the automix item opens a new dialog instead of toggling.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		AudioEngine.setAutoMix(true, Player.A);
		RoboMenu menu = new RoboMenu(activity);
		// Rebuilding the menu after automix is turned on for deck A must retitle the item, and
		// selecting it then turns automix off.
		activity.onCreateOptionsMenu(menu);
		assertEquals("Stop automix", menu.findItem(R.id.menu_automix).getTitle());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_automix));
		assertFalse(AudioEngine.isAutoMix());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		// Exit both sends the user to the home screen and stops the AudioEngine service.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(AudioEngine.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void mediaKeyTogglesTheSelectedDeckWhileRegistered() {
		a.loadTrack(1, activity);
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// While the activity is alive, the play/pause key toggles the loaded deck into listening.
		activity.sendBroadcast(key);
		LoadTest.idle(0);
		assertTrue(a.isListening());
		controller.pause().stop().destroy();
		// After destroy, a second key press must not toggle the deck back, so it stays listening.
		activity.sendBroadcast(key);
		LoadTest.idle(0);
		assertTrue("unregistered", a.isListening());
	}

	@Test
	public void syncTabFollowsTheDeck() throws Exception {
		LoadTest.idle(100);
		assertEquals("Tap to load a song", ((TextView) deckA().findViewById(R.id.title)).getText());
		a.loadTrack(1, activity);
		a.setPosition(20000);
		AudioEngine.setAutoMix(true, Player.A);
		LoadTest.idle(600);
		assertEquals("Beat", ((TextView) deckA().findViewById(R.id.title)).getText());
		// Remaining time is 70000 - 20000 = 50000 ms, shown as -00:50:00.
		assertEquals("-00:50:00", ((TextView) deckA().findViewById(R.id.remaining)).getText());
		assertEquals(View.VISIBLE, deckA().findViewById(R.id.auto_label).getVisibility());
		a.setPosition(30);
		a.play();
		LoadTest.idle(100);
		Bitmap vu = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
		deckA().findViewById(R.id.vumeter_l).draw(new Canvas(vu));
		// A transparent pixel at the left edge would mean the level bar drew nothing while
		// playing.
		assertNotEquals(0, vu.getPixel(0, 1));

		// At 65000 ms only 5 s remain, which puts the deck in its final minute.
		a.setPosition(65000);
		LoadTest.idle(600);
		int red = 0xffff1010;
		boolean blinked = false;
		// Four samples taken 250 ms apart span a second, so at least one of them should land on
		// the red phase of the blink.
		for (int i = 0; i < 4; i++, LoadTest.idle(250)) blinked |= ((TextView) deckA().findViewById(R.id.remaining)).getCurrentTextColor() == red;
		assertTrue("blinks in the last minute", blinked);

		deckA().findViewById(R.id.zoomin).performClick();
		// The zoom level is persisted per visualization, and after this one zoom-in it reads 256.
		assertEquals(256, prefs.getInt("vis0zoomlevel", 0));
		activity.findViewById(R.id.sync_a).performClick();
		LoadTest.idle(100);
		WaveformView wave = (WaveformView) deckA().findViewById(R.id.waveform);
		// Re-selecting the sync tab rebuilds the waveform, which must take its zoom level from the
		// stored preference.
		assertEquals(256, wave.getZoomLevel());

		a.pause();
		// switchwave hides the zoom controls.
		deckA().findViewById(R.id.switchwave).performClick();
		assertEquals(View.GONE, deckA().findViewById(R.id.zoomin).getVisibility());
		DeckTest.touch(wave, MotionEvent.ACTION_DOWN, wave.getWidth() / 2f, 5);
		// A touch at half the width seeks to 35000 ms, half of the 70 s track, so the switched
		// view spans the whole song.
		assertEquals(35000, a.getPosition(), 300);

		deckA().findViewById(R.id.titlebar).performClick();
		assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eqAndLoopTabsDriveTheEngine() throws Exception {
		a.loadTrack(1, activity);
		// Three engine updates let the analysis finish; with load mode 1 it must measure the 120
		// bpm of the generated track.
		for (int i = 0; i < 3; i++) FmodWrapper.update();
		assertEquals("load mode 1 measures the bpm", 120, a.getSong().getBpm(), 1);
		// The gain is set in the engine before the eq tab opens, so the tab has to read back
		// existing values.
		FmodWrapper.setPlayerEqGain(0, 1, 6);
		activity.findViewById(R.id.eq_a).performClick();
		LoadTest.idle(50);
		// Walks the layout by index: the deck root's first child, then its second child (a band
		// row), then that row's second child (the gain bar). Reordering the eq layout breaks these
		// indexes.
		ViewGroup mid = (ViewGroup) ((ViewGroup) deckA()).getChildAt(0);
		mid = (ViewGroup) ((ViewGroup) mid).getChildAt(1);
		SeekBar gain = (SeekBar) mid.getChildAt(1);
		// Progress tracks dB + 12: +6 dB gives 18, and progress 0 gives -12 dB below.
		assertEquals(18, gain.getProgress());
		// The listener is called directly with fromUser true, which behaves like a user drag.
		shadowOf(gain).getOnSeekBarChangeListener().onProgressChanged(gain, 0, true);
		assertEquals(-12f, FmodWrapper.getPlayerEqGain(0, 1), 0);
		// The row's first child is a kill toggle; when clicked it must mark the band killed,
		// select itself and turn its text white.
		mid.getChildAt(0).performClick();
		assertTrue(FmodWrapper.isPlayerEqKilled(0, 1) && mid.getChildAt(0).isSelected());
		assertEquals(Color.WHITE, ((TextView) mid.getChildAt(0)).getCurrentTextColor());

		activity.findViewById(R.id.loop_a).performClick();
		LoadTest.idle(50);
		ViewGroup loops = (ViewGroup) ((ViewGroup) deckA()).getChildAt(0);
		assertEquals(Color.WHITE, ((TextView) loops.getChildAt(2)).getCurrentTextColor());
		a.setPosition(1000);
		// With the position at 1000 ms, the third loop button starts a loop at exactly that point.
		loops.getChildAt(2).performClick();
		assertEquals(1000, FmodWrapper.getStartLoop(0));
		a.setPosition(2900);
		a.play();
		Thread.sleep(200);
		// At 120 bpm a beat is 500 ms, so 4 beats give the loop 1000 to 3000. Playing from 2900
		// for 200 ms must wrap back into it. Thread.sleep is used because playback advances in
		// real time, not with the looper.
		assertTrue("4 beats at 120 bpm", a.getPosition() >= 1000 && a.getPosition() < 3000);
		loops.getChildAt(5).performClick();
		// The sixth child clears the loop, resetting its start to 0.
		assertEquals(0, FmodWrapper.getStartLoop(0));
	}

	@Test
	public void phaseMeterDrawsTheDeckAgainstTheMaster() {
		a.loadTrack(1, activity);
		Player b = Player.getB();
		b.loadTrack(1, activity);
		a.getSong().setBpm(120);
		b.getSong().setBpm(120);
		// 1000 samples at 8000 Hz is 125 ms, a quarter of a 500 ms beat at 120 bpm.
		b.setPositionPcm(1000);
		PhaseMeterView meter = new PhaseMeterView(activity, null);
		// Layout gives the unattached view its 200 x 10 size.
		meter.layout(0, 0, 200, 10);
		meter.setPlayer(b);
		Bitmap bitmap = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
		meter.draw(new Canvas(bitmap));
		// A quarter beat lands 25 px right of the 100 px centre, so a full beat spans half the
		// width; the mirrored and three-quarter points stay empty.
		assertNotEquals("a quarter beat ahead", 0, bitmap.getPixel(100 + 25, 5));
		assertEquals(0, bitmap.getPixel(100 + 75, 5));
		assertEquals(0, bitmap.getPixel(100 - 25, 5));
	}
}
