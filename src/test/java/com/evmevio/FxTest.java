/*
 * Robolectric tests for the effects screens. On AdjActivity's FX tab for deck A, clicking an
 * effect button toggles that DSP on the Player, adds or removes a draggable point on the Slider2D
 * pad, and swaps the button's background, while dragging a point sets the effect's parameters and
 * labels. Later tests check that the pad is rebuilt from the Player's active effects after leaving
 * and returning, after a stop and restart, and after a fragment detach and attach. The last test
 * checks that ADJBasicActivity's FX tab acts on deck B alone.
 */
package com.evmevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.evmevio.controls.Slider2D;
import com.selsadex.adj.Player;
import com.selsadex.adj.basic.ADJBasicActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The FX tabs: effect buttons, the XY pad and KILL, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class FxTest {
	private ActivityController<AdjActivity> controller;
	private AdjActivity activity;
	private Player a;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetEngine();
		TestSupport.mediaStore("Beat", TestSupport.wav(dir.getRoot(), "beat.wav", 8000, 2, 120).getPath());
		a = Player.getA();
		a.loadTrack(1, RuntimeEnvironment.getApplication());
		activity = (controller = Robolectric.buildActivity(AdjActivity.class).setup()).get();
		activity.findViewById(R.id.fxa).performClick();
		LoadTest.idle(200);
	}

	private Slider2D pad() {
		return (Slider2D) activity.findViewById(R.id.fxpad);
	}

	private int background(int id) {
		// Compares the resource id the background drawable was created from, since the drawables
		// themselves can't be compared.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Sends a down at the point's origin, then a move by dx, dy 10 ms later, with no up, so the
	 * test reads state right after the move.
	 */
	static void drag(View point, float dx, float dy) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, dy, 0);
		point.dispatchTouchEvent(down);
		point.dispatchTouchEvent(move);
	}

	@Test
	public void effectButtonsTurnEffectsOnAndOff() {
		activity.findViewById(R.id.fxhpass).performClick();
		LoadTest.idle(200);
		assertTrue(a.isActiveDsp(FxFragment.FX_HIPASS));
		assertEquals(1, pad().getChildCount());
		// The active high-pass gets the yellow gradient and exactly one point on the pad.
		assertEquals(R.drawable.gradient_pyellow, background(R.id.fxhpass));

		View point = pad().getChildAt(0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) point.getLayoutParams();
		int maxLeft = pad().getWidth() - point.getWidth();
		int maxTop = pad().getHeight() - point.getHeight();
		// maxLeft and maxTop are how far the point's top-left corner can travel; the drag distance
		// is half of that minus the current margin, landing the point mid-pad.
		drag(point, maxLeft / 2f - lp.leftMargin, maxTop / 2f - lp.topMargin);
		assertEquals(100.0 * lp.leftMargin / maxLeft, 50, 0.5);
		// The cutoff is 19.8 x percent + 20, so 50% gives 1010 Hz.
		assertEquals(Math.round(19.8 * 100.0 * lp.leftMargin / maxLeft + 20), a.getDspParam(FxFragment.FX_HIPASS, 0), 1);
		assertEquals(Math.round(a.getDspParam(FxFragment.FX_HIPASS, 0)) + "hz cutoff", ((TextView) activity.findViewById(R.id.horizontal_label)).getText());
		assertTrue(((TextView) activity.findViewById(R.id.vertical_label)).getText().toString().startsWith("resonance 5"));

		activity.findViewById(R.id.fxhpass).performClick();
		LoadTest.idle(200);
		assertFalse(a.isActiveDsp(FxFragment.FX_HIPASS));
		assertEquals(0, pad().getChildCount());
		// Turning the effect off resets its cutoff parameter to the minimum and restores the
		// normal background.
		assertEquals(FxFragment.FX_HIPASS_MIN_CUTOFF, a.getDspParam(FxFragment.FX_HIPASS, 0), 0);
		assertEquals(R.drawable.gradient_button_normal, background(R.id.fxhpass));
	}

	@Test
	public void killClearsEffectsAndUnfreezes() {
		activity.findViewById(R.id.fxflange).performClick();
		activity.findViewById(R.id.fxreverb).performClick();
		LoadTest.idle(200);
		assertEquals(R.drawable.gradient_pbrown, background(R.id.fxflange));
		assertEquals(R.drawable.gradient_pgreen, background(R.id.fxreverb));
		a.toogleFreeze();
		assertEquals(0f, a.getCurrentFrequency(), 0);
		activity.findViewById(R.id.fxkill).performClick();
		assertEquals(0, pad().getChildCount());
		assertFalse(a.isActiveDsp(FxFragment.FX_FLANGE) || a.isActiveDsp(FxFragment.FX_REVERB));
		// KILL removes every point and active effect and also undoes freeze, bringing the rate
		// back to 8000.
		assertEquals(8000f, a.getCurrentFrequency(), 0);
	}

	@Test
	public void comingBackShowsEachActiveEffectAtItsParams() {
		a.toggleDsp(FxFragment.FX_REVERB);
		a.setDspParam(FxFragment.FX_REVERB, 1, -1500);
		a.setDspParam(FxFragment.FX_REVERB, 3, 10);
		// The effect is set on the Player directly, so after a trip to the mixer the tab has to
		// rebuild the point from the Player.
		activity.findViewById(R.id.mixer).performClick();
		LoadTest.idle(200);
		activity.findViewById(R.id.fxa).performClick();
		LoadTest.idle(200);
		View point = pad().getChildAt(0);
		assertEquals("RE", ((TextView) point).getText());
		// Each point is a pad row tall, and with these parameters it sits centred both ways,
		// within 1 px.
		assertEquals(pad().getHeight() / FxFragment.TOTAL_EFFECTS, point.getHeight());
		assertEquals((pad().getWidth() - point.getWidth()) / 2, point.getLeft(), 1);
		assertEquals((pad().getHeight() - point.getHeight()) / 2, point.getTop(), 1);
	}

	@Test
	public void activeEffectsShowAfterAStopAndOnANewView() {
		// The activity is stopped and resumed before the effect is toggled, so the button refresh
		// has to come from the resumed screen.
		controller.pause().stop().restart().resume();
		a.toggleDsp(FxFragment.FX_REVERB);
		LoadTest.idle(200);
		assertEquals(R.drawable.gradient_pgreen, background(R.id.fxreverb));

		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fx = fm.findFragmentById(R.id.fragmentcontainer);
		// Detach and attach rebuild the fragment's view without a new fragment instance;
		// executePendingTransactions applies each commit immediately.
		fm.beginTransaction().detach(fx).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fx).commit();
		fm.executePendingTransactions();
		LoadTest.idle(200);
		assertEquals("RE", ((TextView) pad().getChildAt(0)).getText());
	}

	@Test
	public void basicScreenFxTabWorksOnItsDeck() {
		ADJBasicActivity basic = Robolectric.buildActivity(ADJBasicActivity.class).setup().get();
		basic.findViewById(com.evmevio.R.id.fx_b).performClick();
		LoadTest.idle(200);
		// The button is looked up inside deck_b, so only deck B's effect changes and deck A stays
		// untouched.
		basic.findViewById(R.id.deck_b).findViewById(R.id.fxhpass).performClick();
		assertTrue(Player.getB().isActiveDsp(FxFragment.FX_HIPASS));
		assertFalse(a.isActiveDsp(FxFragment.FX_HIPASS));
	}
}
