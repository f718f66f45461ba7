/*
 * Tests song loading from the media store: library rows in AdjActivity's load tab and in
 * LibraryActivity, an unreadable file, and the callbacks deck screens get while a song loads and
 * is analyzed. setUp registers three entries in order, two generated WAVs and a text file named
 * broken.wav, so row positions 0 to 2 and track ids 1 to 3 are Beat, Other and Zz broken. idle is
 * shared with the other test classes to advance the main looper.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevio.db.Song;
import com.selsadex.adj.Player;
import com.selsadex.adj.PlayerUpdateHandler;
import com.selsadex.adj.basic.ADJBasicActivity;
import com.selsadex.adj.basic.LibraryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Songs from MediaStore into the decks, and the song state on the deck screens. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetEngine();
		File broken = dir.newFile("broken.wav");
		FileWriter w = new FileWriter(broken);
		// Plain text behind a .wav name, so loading it fails.
		w.write("not a wav");
		w.close();
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 12, 120).getPath(),
				"Other", TestSupport.wav(dir.getRoot(), "other.wav", 11025, 8, 100).getPath(),
				"Zz broken", broken.getPath());
		TestSupport.enginePrefs().edit().putBoolean("analyze_bpm", true).commit();
	}

	static void idle(long ms) {
		// Moves the main looper's clock by ms and runs everything that comes due; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The library's list in the container (support fragments wrap their view). */
	static ListView library(android.support.v4.app.FragmentActivity activity, int container) {
		// Child 0 of the fragment's root view is taken as the list.
		return (ListView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(container).getView()).getChildAt(0);
	}

	/** Presses the deck button of the library row at position. */
	static void pressLoad(ListView list, int position, int deck) {
		// A fresh row is built from the adapter, so it works whether or not the list is laid out.
		// Child deck + 1 must be that deck's load button.
		View row = list.getAdapter().getView(position, null, list);
		((ViewGroup) row).getChildAt(deck + 1).performClick();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void loadTabFillsBothDecks() {
		AdjActivity activity = Robolectric.buildActivity(AdjActivity.class).setup().get();
		idle(0);
		ListView list = library(activity, R.id.fragmentcontainer);
		pressLoad(list, 0, Player.A);
		pressLoad(list, 1, Player.B);
		// One update analyzes both freshly loaded decks.
		FmodWrapper.update();

		activity.findViewById(R.id.a).performClick();
		idle(100);
		View deck = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer).getView();
		assertEquals("Beat", text(deck, R.id.title));
		// 12000 ms is shown as 00:12.
		assertEquals("00:12", text(deck, R.id.totaltime));
		assertEquals(120, Double.parseDouble(text(deck, R.id.originalbpm)), 0.5);

		activity.findViewById(R.id.b).performClick();
		idle(100);
		deck = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer).getView();
		assertEquals("Other", text(deck, R.id.title));
		assertEquals("00:08", text(deck, R.id.totaltime));
		assertEquals(100, Double.parseDouble(text(deck, R.id.originalbpm)), 0.5);
	}

	@Test
	public void libraryActivityLoadsAndGoesBackToTheDecks() {
		ADJBasicActivity decks = Robolectric.buildActivity(ADJBasicActivity.class).setup().get();
		decks.onOptionsItemSelected(new RoboMenuItem(R.id.menu_library));
		Intent intent = shadowOf(decks).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
		// The library is built from the recorded intent, as the system would start it.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
		idle(0);
		pressLoad(library(library, android.R.id.content), 1, Player.B);
		// Loading from the library finishes it, returning to the decks.
		assertTrue(library.isFinishing());

		idle(100);
		View deckB = decks.getSupportFragmentManager().findFragmentById(R.id.deck_b).getView();
		assertEquals("Other", text(deckB, R.id.title));
	}

	@Test
	public void unreadableFileToastsAndKeepsTheSong() {
		AdjActivity activity = Robolectric.buildActivity(AdjActivity.class).setup().get();
		idle(0);
		ListView list = library(activity, R.id.fragmentcontainer);
		pressLoad(list, 0, Player.A);
		pressLoad(list, 2, Player.A);
		// The failed load toasts a message naming the file path, and the deck keeps Beat with its
		// 12000 ms length.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading '" + dir.getRoot()));
		assertEquals("Beat", Player.getA().getSong().getTitle());
		assertEquals(12000, Player.getA().getSong().getLength());
	}

	@Test
	public void songListenersGetTheNewSongAndItsStates() {
		final List<String> events = new ArrayList<String>();
		// Records the set callback and each state change on deck D in arrival order.
		Player.getD().addSongListener(new com.selsadex.adj.SongEventHandler.EventHandler() {
			public void set(Song song) {
				events.add(song.getTitle());
			}

			public void stateChanged(Song song, int state) {
				events.add("state " + state);
			}
		});
		Player.getD().loadTrack(2, org.robolectric.RuntimeEnvironment.getApplication());
		idle(300);
		FmodWrapper.update();
		idle(300);
		assertEquals(List.of("Other", "state " + Song.STATE_ANALYZING, "state " + Song.STATE_ANALYZED), events);
	}

	@Test
	public void updateHandlerFollowsTheSongState() {
		final List<String> calls = new ArrayList<String>();
		final Player deck = Player.getC();
		// Proxy screen: getPlayer returns deck C, and every other method call is logged by name.
		PlayerUpdateHandler.PlayerHandler screen = (PlayerUpdateHandler.PlayerHandler) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { PlayerUpdateHandler.PlayerHandler.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getPlayer")) return deck;
					calls.add(method.getName());
					return null;
				});
		PlayerUpdateHandler handler = new PlayerUpdateHandler(screen, 50);
		handler.sendEmptyMessage(0);
		idle(200);
		// With no song on the deck, the handler's message makes no callbacks.
		assertTrue("no song, no call", calls.isEmpty());

		deck.loadTrack(1, org.robolectric.RuntimeEnvironment.getApplication());
		idle(50);
		// Loading triggers one init pass, then the loaded, progress and update calls in this
		// order.
		assertEquals(List.of("updateInit", "initSongListeners", "updateSongLoaded", "updateSongAnalyzeProgress", "update"), calls);
		calls.clear();
		FmodWrapper.update();
		idle(50);
		assertEquals(List.of("updateSongAnalyzeCompleted", "update"), calls);
		assertEquals(Song.STATE_ANALYZED, deck.getSong().getState());
		// The handler keeps rescheduling itself, as the calls after loading show; removing message
		// 0 ends that cycle.
		handler.removeMessages(0);
	}
}
