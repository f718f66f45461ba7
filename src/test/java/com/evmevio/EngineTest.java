/*
 * Tests the engine calls behind Player and FmodWrapper against generated WAV files, then the
 * FmodWrapper service's lifecycle and the activity's fatal and exit paths. TestSupport.wav takes
 * sample rate, seconds and bpm, as the length, frequency and bpm asserts of the first test show. A
 * loaded song stays ANALYZING until FmodWrapper.update runs, either called directly or from the
 * service's ticks on the main looper.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evmevio.db.Song;
import com.selsadex.adj.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The engine natives through the stand-in, and the engine service's life. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Player a;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetEngine();
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 12, 120).getPath(),
				"Other", TestSupport.wav(dir.getRoot(), "other.wav", 11025, 8, 100).getPath());
		TestSupport.enginePrefs().edit().putBoolean("analyze_bpm", true).commit();
		a = Player.getA();
	}

	@Test
	public void deckLoadedFromWavReportsTheFileAndPlays() throws Exception {
		assertTrue(a.loadTrack(1, RuntimeEnvironment.getApplication()));
		Song song = a.getSong();
		// 12 s at 8000 Hz gives a length of 12000 ms and a default rate of 8000.
		assertEquals(12000, song.getLength());
		assertEquals(8000f, song.getDefaultFrequency(), 0);
		assertEquals(Song.STATE_ANALYZING, song.getState());
		FmodWrapper.update();
		assertEquals(Song.STATE_ANALYZED, song.getState());
		assertEquals(120, song.getBpm(), 0.5);

		a.play();
		Thread.sleep(300);
		int pos = a.getPosition();
		// After 300 ms of playback, the 250 to 1000 ms window allows for timing slack.
		assertTrue("moved " + pos, pos >= 250 && pos < 1000);
		a.pause();
		pos = a.getPosition();
		Thread.sleep(100);
		assertEquals(pos, a.getPosition());
		// Pausing freezes the position, but isPlaying stays true alongside isPaused.
		assertTrue(a.isPlaying() && a.isPaused());

		a.setPosition(1400);
		a.setLoop(1000, 1500);
		a.play();
		Thread.sleep(300);
		// The loop 1000 to 1500 starts at 1400, so after 300 ms playback must have wrapped.
		assertTrue("in loop " + a.getPosition(), a.getPosition() >= 1000 && a.getPosition() < 1500);

		a.toogleFreeze();
		// Freeze drops the rate to 0, and a second toggle restores the default.
		assertEquals(0f, a.getCurrentFrequency(), 0);
		a.toogleFreeze();
		assertEquals(8000f, a.getCurrentFrequency(), 0);

		// The loop is widened to the whole song so playback from 50 ms before the end can reach
		// the end and stop.
		a.setLoop(0, song.getLength() - 1);
		a.setPosition(11950);
		Thread.sleep(200);
		assertFalse("stops at the end", a.isPlaying());
	}

	@Test
	public void levelsWaveformAndSyncFollowTheSamples() {
		Player b = Player.getB();
		a.loadTrack(1, RuntimeEnvironment.getApplication());
		b.loadTrack(2, RuntimeEnvironment.getApplication());
		FmodWrapper.update();
		// -96 dB is the level reported before the deck plays.
		assertEquals(-96f, a.getDecibels(0), 0);
		a.play();
		a.setPosition(0);
		assertTrue(a.getDecibels(0) > -40);

		WaveformChunk chunk = FmodWrapper.getTrackWaveform(0, 100, 0, 8000);
		// The first waveform value covers a beat blip, and the one a quarter of the way along
		// falls between beats.
		assertTrue("beat blip", chunk.values[0] > 10000);
		assertTrue("noise between beats", chunk.values[25] < 2000);
		assertNotEquals(0, chunk.colors[0]);

		assertEquals(100, b.getSong().getBpm(), 0.5);
		FmodWrapper.sync(1);
		// sync(1) matches deck B to A: 11025 x 120 / 100 = 13230 Hz.
		assertEquals(11025 * 120 / 100.0, b.getCurrentFrequency(), 30);
		// Deck 2 has no song loaded, so it gets no waveform.
		assertNull("no song, no waveform", FmodWrapper.getTrackWaveform(2, 100, 0, 8000));
	}

	@Test
	public void serviceTicksTheEngineUntilDestroyed() {
		FmodWrapper.init(1024, "/");
		a.loadTrack(1, RuntimeEnvironment.getApplication());
		ServiceController<FmodWrapper> service = Robolectric.buildService(FmodWrapper.class).create();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// One second of looper time lets the service's scheduled ticks finish the analysis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Song.STATE_ANALYZED, a.getSong().getState());
		service.destroy();
		assertFalse(FmodWrapper.initialized());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void failedInitShowsTheFatalDialogOnly() {
		// A buffer size of 0 makes init fail, and the buffer_size preference of "0" makes the
		// activity hit the same failure.
		assertFalse(FmodWrapper.init(0, "/"));
		TestSupport.adjPrefs().edit().putString("buffer_size", "0").commit();
		Robolectric.buildActivity(AdjActivity.class).setup();
		ShadowDialog dialog = shadowOf(ShadowDialog.getLatestDialog());
		assertEquals("Your device is not compatible", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(dialog.isCancelable());
		TestSupport.adjPrefs().edit().putString("buffer_size", "1024").commit();
	}

	@Test
	public void exitGoesHomeAndStopsTheService() {
		ActivityController<AdjActivity> c = Robolectric.buildActivity(AdjActivity.class).setup();
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		Intent home = shadowOf(c.get()).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Exit finishes the activity as well as starting home and stopping the service.
		assertTrue(c.get().isFinishing());
		assertEquals(FmodWrapper.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
