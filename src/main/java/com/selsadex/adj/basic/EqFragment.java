/*
 * Builds EQ rows for the deck whose id comes in the "player" argument: one row per band, with a
 * kill toggle and a gain bar. The band index passed to the engine is the position in BANDS.
 */
package com.selsadex.adj.basic;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evmevio.FmodWrapper;
import com.evmevio.R;

/** The deck's three EQ bands, -12 to +12 dB, each with its kill. */
public class EqFragment extends Fragment {
	private static final String[] BANDS = { "LOW", "MID", "HIGH" };
	private static final int MAX_GAIN = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int id = getArguments().getInt("player");
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < BANDS.length; i++) {
			final int band = i;
			LinearLayout row = new LinearLayout(getActivity());
			Button kill = new Button(getActivity());
			kill.setText(BANDS[band] + " KILL");
			kill.setBackgroundResource(R.drawable.tab);
			kill.setTextColor(Color.WHITE);
			// The button's selected state mirrors the engine, and after toggling it is read back
			// from the engine instead of being flipped locally.
			kill.setSelected(FmodWrapper.isPlayerEqKilled(id, band));
			kill.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FmodWrapper.tooglePlayerEqKill(id, band);
					v.setSelected(FmodWrapper.isPlayerEqKilled(id, band));
				}
			});
			row.addView(kill);
			SeekBar gain = new SeekBar(getActivity());
			gain.setMax(2 * MAX_GAIN);
			// The bar runs 0..24 for -12..+12 dB; a gain of -3.4 rounds to -3 and starts at 9.
			gain.setProgress(Math.round(FmodWrapper.getPlayerEqGain(id, band)) + MAX_GAIN);
			gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 18 sets +6 dB.
					if (fromUser) FmodWrapper.setPlayerEqGain(id, band, progress - MAX_GAIN);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			row.addView(gain, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			view.addView(row);
		}
		return view;
	}
}
