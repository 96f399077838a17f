/*
 * Only the choice of data source is defined here: a url string handed to the retriever.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by url and hands them to a listener on the main thread.
 */
class StreamMetadataTask extends AsyncLoader.TagTask<String>
{
	StreamMetadataTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url)
	{
		// The map form of setDataSource is the one that accepts network urls; an empty map sends
		// no extra request headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
