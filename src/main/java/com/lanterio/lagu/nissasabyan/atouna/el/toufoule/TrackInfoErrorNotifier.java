/*
 * Runnable that closes dialog 3 on the calling Audio372640 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio372640 audio;

	TrackInfoErrorNotifier(final Audio372640 callingActivity) {
		audio = callingActivity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
