/*
 * Plays or pauses the selected deck from media buttons, using one receiver registered on the
 * application context. A static field holds it, so register runs once until unregister clears the
 * field.
 */
package com.selsadex.adj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

/** Registers a media-button receiver that plays or pauses the selected deck. */
public class RemoteControlUtils {
	private static BroadcastReceiver sReceiver;

	/** Registered on the application, so it can outlive the activity that registers it. */
	public static void register(Context context) {
		if (sReceiver != null) return;
		sReceiver = new MediaButtonReceiver();
		context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	public static void unregister(Context context) {
		if (sReceiver == null) return;
		context.getApplicationContext().unregisterReceiver(sReceiver);
		sReceiver = null;
	}

	static class MediaButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down is acted on; otherwise a press and its release would toggle the
			// deck twice.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
			int key = event.getKeyCode();
			if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_HEADSETHOOK) {
				Player player = Player.getSelected();
				// The deck is toggled: paused while it is playing, started otherwise.
				if (player.isListening()) player.pause();
				else player.play();
			}
		}
	}
}
