package com.evmevio;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings that the decks and the engine read. */
public class PreferencesActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
