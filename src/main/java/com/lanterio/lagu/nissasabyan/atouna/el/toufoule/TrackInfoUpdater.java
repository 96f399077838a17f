/*
 * Shows the item's title and description with empty artist, album, year and Shoutcast fields,
 * closing dialog 3 first and opening dialog 2 last.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

final class TrackInfoUpdater implements Runnable {
	final AudioItem item;
	final Audio372640 audio;

	TrackInfoUpdater(final Audio372640 callingActivity, final AudioItem anItem) {
		audio = callingActivity;
		item = anItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Here the playback UI is refreshed before showingTrackInfo becomes true, the reverse of
		// the order in TrackInfoLoadHandler.
		audio.updatePlaybackUi();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
