/*
 * Lists the device's MediaStore music tracks, sorted by title, in a ListView whose rows each show
 * a title and one button per deck from Player.A to Player.B. onCreateView queries the cursor and
 * hands it to SongAdapter, bindView ties each button to load with that row's track id and deck,
 * and load asks the deck's Player to load the track. onDestroyView takes the cursor away from the
 * adapter when the list goes.
 */
package com.evmevio;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.adj.Player;
import com.selsadex.adj.basic.LibraryActivity;

/** The device's music, a row a track with a button per deck that loads the track there. */
public class LibraryFragment extends Fragment {
	private CursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// Only _ID and TITLE are projected, in that order, which is why bindView reads them by
		// index 0 and 1; the selection keeps only rows flagged as music.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		mAdapter = new SongAdapter(getActivity(), cursor);
		list.setAdapter(mAdapter);
		return list;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor(null) closes the current cursor and leaves the adapter empty.
		mAdapter.changeCursor(null);
	}

	/** Loads the track into the deck; LibraryActivity then goes back to the decks. */
	void load(int deck, int songId) {
		// The screen closes only when loadTrack reports success and the host is a LibraryActivity;
		// hosted anywhere else, the list stays open.
		if (Player.get(deck).loadTrack(songId, getActivity()) && getActivity() instanceof LibraryActivity) {
			getActivity().finish();
		}
	}

	private class SongAdapter extends CursorAdapter {
		SongAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout row = new LinearLayout(context);
			// Zero width with weight 1 gives the title whatever width the deck buttons leave.
			row.addView(new TextView(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			for (int deck = Player.A; deck <= Player.B; deck++) {
				Button button = new Button(context);
				button.setText(Player.LABELS[deck]);
				row.addView(button);
			}
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			LinearLayout row = (LinearLayout) view;
			// Rows are recycled, so the id is read on each bind and captured by this row's
			// listeners.
			final int songId = cursor.getInt(0);
			((TextView) row.getChildAt(0)).setText(cursor.getString(1));
			for (int deck = Player.A; deck <= Player.B; deck++) {
				final int d = deck;
				// The title is child 0 and the deck buttons follow it in the order newView added
				// them; d copies the loop variable so the listener can capture it.
				row.getChildAt(deck + 1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						load(d, songId);
					}
				});
			}
		}
	}
}
