/*
 * Handles a TrackInfo result for the selected AudioItem by closing dialog 3 and refilling the
 * activity's track-info fields. It then refreshes the description and playback UI before showing
 * dialog 2.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

final class TrackInfoLoadHandler implements TrackInfoListener {
	final AudioItem item;
	final Audio372640 audio;

	TrackInfoLoadHandler(final Audio372640 callingActivity, final AudioItem selectedAudioItem) {
		audio = callingActivity;
		item = selectedAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackDescription();
		audio.showingTrackInfo = true;
		audio.updatePlaybackUi();
		audio.showDialog(2);
	}
}
