package com.evmevio;

import android.app.Activity;
import android.os.Bundle;

public class ProAdActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets no content view, so only the base activity setup runs.
        super.onCreate(savedInstanceState);
    }
}
