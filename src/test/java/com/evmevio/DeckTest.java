/*
 * Robolectric tests of the PlayerFragment that AdjActivity shows after its A button is clicked,
 * with deck A holding a 12 s, 8000 Hz, 120 bpm track and a 100 bpm track ready for deck B. setUp
 * loads and analyzes the track before building the activity, so the deck screen opens on a ready
 * song. Tests press buttons or send raw touches through touch(), then check Player a and
 * FmodWrapper. Playback timing uses Thread.sleep, while view refreshes are flushed with
 * LoadTest.idle.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevio.controls.VerticalSeekBar;
import com.evmevio.controls.WaveformView;
import com.selsadex.adj.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** AdjActivity's deck tab on a loaded song: transport, pitch, sync, waveforms and loops. */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private AdjActivity activity;
	private PlayerFragment deck;
	private View view;
	private Player a;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetEngine();
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 12, 120).getPath(),
				"Other", TestSupport.wav(dir.getRoot(), "other.wav", 8000, 12, 100).getPath());
		TestSupport.enginePrefs().edit().putBoolean("analyze_bpm", true).commit();
		a = Player.getA();
		a.loadTrack(1, RuntimeEnvironment.getApplication());
		// One update lets the bpm analysis finish before the screen is built.
		FmodWrapper.update();
		activity = Robolectric.buildActivity(AdjActivity.class).setup().get();
		activity.findViewById(R.id.a).performClick();
		// The idle lets the fragment transaction started by the click run before the container is
		// read.
		LoadTest.idle(100);
		deck = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
		view = deck.getView();
	}

	/**
	 * Builds a single-pointer event with down time and event time 0 and no meta state, and sends
	 * it through the view's normal dispatch path. touch is also used by BasicTest.
	 */
	static void touch(View v, int action, float x, float y) {
		// obtain takes the event from a pool, so it is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void playPauseCueAndBackToStart() throws Exception {
		view.findViewById(R.id.play).performClick();
		Thread.sleep(200);
		LoadTest.idle(100);
		assertTrue(a.isListening());
		assertEquals("PAUSE", text(R.id.play));
		// After 200 ms of playback the clock still reads under a minute but is no longer zero.
		assertTrue(text(R.id.nowtime).startsWith("00:00:"));
		assertNotEquals("00:00:00", text(R.id.nowtime));
		view.findViewById(R.id.play).performClick();
		LoadTest.idle(100);
		assertFalse(a.isListening());
		assertEquals("PLAY", text(R.id.play));

		View cue = view.findViewById(R.id.cue);
		a.setPosition(3000);
		touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
		// Pressing cue while paused stores the position as the cue instead of playing.
		assertFalse("stores a cue", a.isListening());
		touch(cue, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(3000, a.getPosition());
		touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
		// Pressing cue again plays from the cue only while it is held; releasing it stops the deck
		// and jumps back to 3000.
		assertTrue("plays from the cue", a.isListening());
		Thread.sleep(100);
		touch(cue, MotionEvent.ACTION_UP, 1, 1);
		assertFalse(a.isListening());
		assertEquals(3000, a.getPosition());

		view.findViewById(R.id.playbackstart).performClick();
		assertEquals(0, a.getPosition());
	}

	@Test
	public void pitchFaderStepsAndBends() {
		a.setFrequency(8400);
		LoadTest.idle(100);
		// 8400 / 8000 is a 5% rise, shown as 5.0%.
		assertEquals("5.0%", text(R.id.tempo));
		assertEquals(1000, ((VerticalSeekBar) view.findViewById(R.id.freqfader)).getProgress());
		a.setFrequency(8001);
		LoadTest.idle(100);
		// 8001 Hz gives 120 x 8001 / 8000 = 120.015 bpm, which must still fit on one line.
		assertEquals("120.015bpm on one line", 1, ((TextView) view.findViewById(R.id.currentbpm)).getLineCount());

		VerticalSeekBar fader = (VerticalSeekBar) view.findViewById(R.id.freqfader);
		// Touching the fader at half its height maps to 0% pitch, the default 8000 Hz.
		touch(fader, MotionEvent.ACTION_DOWN, 1, fader.getHeight() / 2f);
		assertEquals(8000, a.getCurrentFrequency(), 20);
		view.findViewById(R.id.pitchup).performClick();
		// pitchup adds 0.01%: 8000 x 1.0001 = 8000.8 Hz.
		assertEquals(a.getCurrentFrequency(), 8000 * 1.0001, 20);

		float before = a.getCurrentFrequency();
		touch(view.findViewById(R.id.bendfast), MotionEvent.ACTION_DOWN, 1, 1);
		// Bend adds 1.6% of the default rate (128 Hz) only while held; release restores exactly
		// the previous value, and bendslow subtracts the same amount.
		assertEquals(before + 8000 * 0.016, a.getCurrentFrequency(), 0.01);
		touch(view.findViewById(R.id.bendfast), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(before, a.getCurrentFrequency(), 0);
		touch(view.findViewById(R.id.bendslow), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(before - 8000 * 0.016, a.getCurrentFrequency(), 0.01);
	}

	@Test
	public void syncAndTheSyncDialog() {
		Player.getB().loadTrack(2, RuntimeEnvironment.getApplication());
		FmodWrapper.update();
		view.findViewById(R.id.sync).performClick();
		// Sync matches deck A to deck B: 8000 x 100 / 120 is about 6667 Hz, so A plays at 100 bpm.
		assertEquals(8000 * 100 / 120.0, a.getCurrentFrequency(), 20);

		view.findViewById(R.id.sync).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		double offset = a.getSong().getBeatOffset();
		dialog.findViewById(R.id.gridadjust_ff).performClick();
		// Each ff or rw click moves the beat grid offset by 100, so ff, rw, rw nets -100.
		assertEquals(offset + 100, a.getSong().getBeatOffset(), 0.01);
		dialog.findViewById(R.id.gridadjust_rw).performClick();
		dialog.findViewById(R.id.gridadjust_rw).performClick();
		assertEquals(offset - 100, a.getSong().getBeatOffset(), 0.01);
		a.setPosition(1000);
		dialog.findViewById(R.id.gridadjust_cp).performClick();
		// The expected value reads as 1000 ms at 8000 Hz (8000 samples) modulo one 120 bpm beat
		// (4000 samples), which is 0.
		assertEquals(8000 % 4000, a.getSong().getBeatOffset(), 1);

		EditText bpm = (EditText) dialog.findViewById(R.id.custombpm);
		bpm.setText("fast");
		// Text that is not a number still lets the dialog close and leaves the bpm at its analyzed
		// 120.
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(120, a.getSong().getBpm(), 0.5);
		bpm.setText("125.5");
		dialog.findViewById(R.id.close).performClick();
		assertEquals(125.5, a.getSong().getBpm(), 0);
	}

	@Test
	public void waveformsScrollZoomScratchAndSeek() {
		WaveformView centre = (WaveformView) view.findViewById(R.id.waveform);
		WaveformView overview = (WaveformView) view.findViewById(R.id.fullwaveform);
		a.setPosition(2000);
		LoadTest.idle(100);
		assertEquals((int) centre.millisecsToPixels(2000), centre.getOffset());
		view.findViewById(R.id.zoomin).performClick();
		// One zoom-in gives 64 and two zoom-outs give 256, consistent with each step halving or
		// doubling the level.
		assertEquals(64, centre.getZoomLevel());
		view.findViewById(R.id.zoomout).performClick();
		view.findViewById(R.id.zoomout).performClick();
		assertEquals(256, centre.getZoomLevel());

		float mid = centre.getWidth() / 2f;
		touch(centre, MotionEvent.ACTION_DOWN, mid, 10);
		// Touching the waveform holds the track at frequency 0.
		assertEquals(0, a.getCurrentFrequency(), 0);
		touch(centre, MotionEvent.ACTION_MOVE, mid - 20, 10);
		// Dragging 20 px left sets 3 x 20 x 256 = 15360 Hz, which scales with both the distance
		// and the zoom level.
		assertEquals("scratches forward", 3 * 20 * 256, a.getCurrentFrequency(), 0);
		touch(centre, MotionEvent.ACTION_MOVE, mid - 20, 10);
		assertEquals("a still finger holds the track", 0, a.getCurrentFrequency(), 0);
		touch(centre, MotionEvent.ACTION_UP, mid - 20, 10);
		LoadTest.idle(1000);
		// After release the rate returns to 8000 within a second, and since the deck was paused it
		// stays not listening.
		assertEquals("eases back", 8000, a.getCurrentFrequency(), 0);
		assertFalse(a.isListening());

		touch(overview, MotionEvent.ACTION_DOWN, overview.getWidth() - 1, 5);
		// The overview maps its width to the whole song, so the last pixel seeks to about 12000
		// ms.
		assertEquals("the overview spans the song", 12000, a.getPosition(), 120);
	}

	@Test
	public void beatLoopsAndCueMarkers() throws Exception {
		a.setPosition(500);
		touch(view.findViewById(R.id.cue), MotionEvent.ACTION_DOWN, 1, 1);
		touch(view.findViewById(R.id.cue), MotionEvent.ACTION_UP, 1, 1);
		a.setPosition(900);
		deck.setBeatLoop(4);
		// With a cue at 500, a 4-beat loop set at 900 starts at the cue, not at the current
		// position.
		assertEquals(500, FmodWrapper.getStartLoop(0));
		a.setPosition(2400);
		a.play();
		Thread.sleep(300);
		// 4 beats of 500 ms gives the loop 500 to 2500, so playing from 2400 for 300 ms must wrap.
		assertTrue("kept in the loop", a.getPosition() >= 500 && a.getPosition() < 2500);
		deck.removeLoop();
		assertEquals(0, FmodWrapper.getStartLoop(0));

		WaveformView centre = (WaveformView) view.findViewById(R.id.waveform);
		a.pause();
		a.setPosition(400);
		LoadTest.idle(100);
		Bitmap bitmap = Bitmap.createBitmap(centre.getWidth(), centre.getHeight(), Bitmap.Config.ARGB_8888);
		centre.draw(new Canvas(bitmap));
		// The cue stays at 500 while the position is 400, so the marker sits 100 ms right of
		// centre.
		int mid = centre.getWidth() / 2 + (int) centre.millisecsToPixels(100);
		assertEquals("cue marker 100 ms right of the position", Color.rgb(200, 90, 200), bitmap.getPixel(mid, 2));
		deck.removeCue(0);
		centre.draw(new Canvas(bitmap = Bitmap.createBitmap(centre.getWidth(), centre.getHeight(), Bitmap.Config.ARGB_8888)));
		// After removeCue(0), no column of row 2 keeps the marker colour.
		for (int x = 0; x < bitmap.getWidth(); x++) assertNotEquals(Color.rgb(200, 90, 200), bitmap.getPixel(x, 2));

		a.setPosition(0);
		deck.setBeatLoop(1);
		LoadTest.idle(100);
		centre.draw(new Canvas(bitmap = Bitmap.createBitmap(centre.getWidth(), centre.getHeight(), Bitmap.Config.ARGB_8888)));
		// width - mid mirrors the marker column to 100 ms left of centre, which is before the song
		// start, so nothing is drawn there while the loop region at mid is painted.
		assertEquals("a loop from 0 starts at the song start", 0, bitmap.getPixel(centre.getWidth() - mid, 1));
		assertNotEquals(0, bitmap.getPixel(mid, 1));
	}
}
