/*
 * Runnable bound to one Audio372652 screen, used when the track info lookup fails: it closes
 * DIALOG_GETTING_INFO and shows a long toast.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.widget.Toast;

/**
 * Failure path that closes the busy dialog and shows a toast in place of the track info dialog.
 */
final class Audio372652TrackInfoErrorNotifier implements Runnable {
	final Audio372652 outer;

	Audio372652TrackInfoErrorNotifier(Audio372652 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// removeDialog also drops the dialog's kept instance, so a later showDialog builds it
		// anew.
		outer.removeDialog(Audio372652.DIALOG_GETTING_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();	
	}

}
