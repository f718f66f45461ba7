/*
 * Builds each launcher activity through create, start and resume, drains the main looper, and then
 * checks three things: the first screen it shows, the engine service it starts, and whether
 * FmodWrapper reports itself initialized. setUp resets the engine and registers an empty
 * MediaStore, so every screen starts with no tracks.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.selsadex.adj.AudioEngine;
import com.selsadex.adj.basic.ADJBasicActivity;
import com.selsadex.adj.basic.SyncFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Both launcher activities start under Robolectric, each with its engine service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		TestSupport.resetEngine();
		TestSupport.mediaStore();
	}

	@Test
	public void adjActivityOpensOnLoadWithItsEngine() {
		ActivityController<AdjActivity> controller = Robolectric.buildActivity(AdjActivity.class).setup();
		AdjActivity activity = controller.get();
		// Fragment transactions and the service start are posted, so the looper must drain before
		// either is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer) instanceof LibraryFragment);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FmodWrapper.class.getName(), service.getComponent().getClassName());
		assertTrue(FmodWrapper.initialized());

		TextView free = (TextView) activity.findViewById(R.id.freemem);
		// Destroying the activity must cancel the memory tick: the text is blanked after destroy,
		// and any tick still posted would write a value back during the idle that follows.
		controller.pause().stop().destroy();
		free.setText("");
		LoadTest.idle(100);
		assertEquals("the memory tick ends with its activity", "", free.getText().toString());
	}

	@Test
	public void basicActivityShowsTwoSyncDecks() {
		ADJBasicActivity activity = Robolectric.buildActivity(ADJBasicActivity.class).setup().get();
		// The same draining is needed here before the two deck containers are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.deck_a) instanceof SyncFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.deck_b) instanceof SyncFragment);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AudioEngine.class.getName(), service.getComponent().getClassName());
		assertTrue(FmodWrapper.initialized());
	}
}
