/*
 * Runnable that opens the track info dialog of an Audio372652 screen from the AudioItem alone,
 * with no tag lookup. It removes the busy dialog, clears state, fills the fields, updates the
 * views and shows the dialog.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
final class Audio372652TrackInfoUpdater implements Runnable {
	final Audio372652 outer;
	final AudioItem item;

	Audio372652TrackInfoUpdater(Audio372652 activity, AudioItem track) {
		this.outer = activity;
		this.item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio372652.DIALOG_GETTING_INFO);
		outer.clearTrackInfoState();
		outer.updateUi();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The views update after every field is set and before the track info dialog opens.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio372652.DIALOG_TRACK_INFO);
	}
}
