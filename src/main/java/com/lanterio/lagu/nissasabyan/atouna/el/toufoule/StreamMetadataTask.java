package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by url and hands them to a listener on the main thread.
 */
class StreamMetadataTask extends AsyncLoader<String>
{
	private final TrackInfoListener listener;

	StreamMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// setDataSource could not open or parse the track
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		listener.onTrackInfo((TrackInfo) result);
	}
}
