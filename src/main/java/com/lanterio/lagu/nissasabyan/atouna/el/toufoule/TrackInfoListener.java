package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Receives the tags a metadata task read, on the main thread.
 */
interface TrackInfoListener
{
	/**
	 * @param info the tags, or null when they could not be read
	 */
	void onTrackInfo(TrackInfo info);
}
