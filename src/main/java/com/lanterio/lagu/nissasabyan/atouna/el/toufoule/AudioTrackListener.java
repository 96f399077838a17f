/*
 * Receives the outcome of a RemoteMetadataTask for one selected AudioItem and passes it to the
 * calling Audio372640. A successful ShoutcastInfo is shown with showTrackInfo for that item, while
 * some URL errors record the failing URL on the activity.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

final class AudioTrackListener implements RemoteMetadataTask.ResultListener {
	final AudioItem item;
	final Audio372640 audio;

	AudioTrackListener(final Audio372640 callingActivity, final AudioItem selectedItem) {
		audio = callingActivity;
		item = selectedItem;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onUrlError(final String url, final int networkOperationResult) {
		switch (networkOperationResult) {
		// Only these two results store the failing URL in lastBadHtml. Other errors are ignored.
		case RemoteMetadataTask.ERROR_NOT_STATUS_PAGE:
		case RemoteMetadataTask.ERROR_IO:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
