/*
 * Receives the result of a tag lookup for one track, closes the busy dialog, writes the track info
 * fields of the Audio372652 screen and opens DIALOG_TRACK_INFO. The title and description always
 * come from the AudioItem, not from the tags.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Fills the track info dialog for one track from the lookup result.
 */
final class Audio372652TrackInfoLoadHandler implements TrackInfoListener {
	final Audio372652 outer;
	final AudioItem item;

	Audio372652TrackInfoLoadHandler(Audio372652 activity, AudioItem track) {
		this.outer = activity;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {	
		// The busy dialog is removed first, on success and failure alike.
		outer.removeDialog(Audio372652.DIALOG_GETTING_INFO);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year instead of keeping the values from the
		// previous track.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;				
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set before the views update and the dialog opens, so the track info dialog
		// shows this track.
		outer.updateTrackInfoViews();
		// showingTrackInfo is set before updateUi, so the redraw already reflects the open dialog.
		outer.showingTrackInfo = true;
		outer.updateUi();
		outer.showDialog(Audio372652.DIALOG_TRACK_INFO);				
	}
}
