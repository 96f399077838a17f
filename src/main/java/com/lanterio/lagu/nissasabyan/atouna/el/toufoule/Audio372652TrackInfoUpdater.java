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
		// 3 is the busy dialog, 2 the track info dialog
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.updateUi();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The views update after every field is set and before dialog 2 opens.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
