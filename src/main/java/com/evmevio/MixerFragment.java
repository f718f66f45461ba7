/*
 * Builds the mixer in code: a row of labelled vertical volume faders, one per deck from Player.A
 * to Player.B, above a horizontal crossfader. Each control starts at the engine's current value
 * scaled to 0..MAX. Each listener writes progress / MAX back only for user changes, so setting the
 * starting progress does not feed back into the engine.
 */
package com.evmevio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevio.controls.VerticalSeekBar;
import com.selsadex.adj.Player;

/** A volume fader per deck (0 to 100 %) and the crossfader (deck A at the left). */
public class MixerFragment extends Fragment {
	private static final int MAX = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout faders = new LinearLayout(getActivity());
		faders.setGravity(Gravity.CENTER_HORIZONTAL);
		for (int id = Player.A; id <= Player.B; id++) {
			final Player player = Player.get(id);
			TextView label = new TextView(getActivity());
			label.setText(player.getLabel());
			faders.addView(label);
			VerticalSeekBar volume = new VerticalSeekBar(getActivity(), null);
			volume.setMax(MAX);
			// A deck volume of 0.75 starts the fader at 75.
			volume.setProgress(Math.round(player.getVolume() * MAX));
			volume.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
					// Progress 40 becomes a volume of 0.4.
					if (fromUser) player.setVolume((float) progress / MAX);
				}
				public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
				public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
			});
			// The fader gets a fixed height of 300 px, which is the length of its track because
			// VerticalSeekBar swaps its sides.
			faders.addView(volume, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 300));
		}
		view.addView(faders);
		SeekBar crossfader = new SeekBar(getActivity());
		crossfader.setMax(MAX);
		// A crossfader of 0.5 puts the thumb at 50, the middle; 0 is full left.
		crossfader.setProgress(Math.round(FmodWrapper.getCrossfader() * MAX));
		crossfader.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) FmodWrapper.setCrossfader((float) progress / MAX);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		view.addView(crossfader);
		return view;
	}
}
