/*
 * Callback for a RemoteMetadataTask run for one track. A loaded result goes, together with the
 * track, to the screen's showTrackInfo, and a failing url is remembered in the screen's
 * lastFailedUrl.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Receives remote metadata for one track on behalf of Audio372652.
 */
final class Audio372652TrackListener implements RemoteMetadataTask.ResultListener {
	final Audio372652 outer;
	final AudioItem item;

	Audio372652TrackListener(Audio372652 activity, AudioItem track) {
		this.outer = activity;
		this.item = track;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onUrlError(String url, int errorCode) {
		// Only these two codes record the url, and any other code is ignored.
		switch (errorCode) {
		case RemoteMetadataTask.ERROR_NOT_STATUS_PAGE:
		case RemoteMetadataTask.ERROR_IO:
			outer.lastFailedUrl = url;
			break;
		}			
	}

}
