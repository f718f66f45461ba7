/*
 * Builds a row of beat-loop buttons for the deck whose id comes in the "player" argument, with OFF
 * at the end. A click sets a loop from the current position, or resets the loop to the whole song,
 * and leaves only a loop button marked.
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

import com.evmevio.R;
import com.evmevio.db.Song;
import com.selsadex.adj.Player;

/** Beat loops from the deck's position, and loop off; the pressed button stays marked. */
public class LoopFragment extends Fragment {
	private static final int[] BEATS = { 1, 2, 4, 8, 16 };
	private Player mPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPlayer = Player.get(getArguments().getInt("player"));
		final LinearLayout view = new LinearLayout(getActivity());
		// The extra pass with i equal to BEATS.length adds the OFF button, whose beats value is 0.
		for (int i = 0; i <= BEATS.length; i++) {
			final int beats = i < BEATS.length ? BEATS[i] : 0;
			Button button = new Button(getActivity());
			button.setText(beats > 0 ? String.valueOf(beats) : "OFF");
			button.setBackgroundResource(R.drawable.tab);
			button.setTextColor(Color.WHITE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a song nothing changes, since both loop methods read the song.
					if (!mPlayer.isSongSet()) return;
					if (beats > 0) setBeatLoop(beats);
					else removeLoop();
					// All buttons are cleared first, and OFF is never left marked.
					for (int j = 0; j < view.getChildCount(); j++) view.getChildAt(j).setSelected(false);
					v.setSelected(beats > 0);
				}
			});
			view.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		return view;
	}

	/** Loops beats from the position, a beat being 60000 / bpm ms as PlayerFragment reckons it. */
	void setBeatLoop(double beats) {
		Song song = mPlayer.getSong();
		// At 120 bpm a beat is 500 ms, so 4 beats from 10000 ms end at 12000 ms.
		float beat = 60000.0f / (float) song.getBpm();
		int start = mPlayer.getPosition();
		int end = start + (int) (beat * beats);
		// An end past the song is pulled back to its last millisecond.
		if (end > song.getLength()) end = song.getLength() - 1;
		mPlayer.setLoop(start, end);
	}

	void removeLoop() {
		// The loop spans the whole song, from 0 to its length minus 1 ms.
		mPlayer.setLoop(0, mPlayer.getSong().getLength() - 1);
	}
}
