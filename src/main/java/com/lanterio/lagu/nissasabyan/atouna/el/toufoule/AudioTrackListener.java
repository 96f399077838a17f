package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Passes Shoutcast info for the item it was created with back to the activity.
 */
final class AudioTrackListener implements ShoutcastInfoLoader.LoadListener {
	final AudioItem item;
	final Audio372640 audio;

	AudioTrackListener(final Audio372640 callingActivity, final AudioItem selectedItem) {
		audio = callingActivity;
		item = selectedItem;
	}

	@Override
	public final void onResult(final ShoutcastInfo result) {
		audio.updateShoutCastInfo(item, result);
	}

	@Override
	public final void onError(final String netlandResponse, final int networkOperationResult) {
		switch (networkOperationResult) {
		// Only results -3 and -1 store the raw response in lastBadHtml. Other errors are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = netlandResponse;
			break;
		default:
			break;
		}
	}
}
