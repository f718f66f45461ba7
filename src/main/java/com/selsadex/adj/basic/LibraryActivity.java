package com.selsadex.adj.basic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evmevio.LibraryFragment;

/** Shows the library on its own screen; a load goes back to the decks. */
public class LibraryActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LibraryFragment()).commit();
		}
	}
}
