package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from its file descriptor (which it closes),
 * and hands them to a listener on the main thread.
 */
class AssetMetadataTask extends AsyncLoader<AssetFileDescriptor>
{
	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor asset = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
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
			try
			{
				asset.close();
			}
			catch (IOException e)
			{
				// the tags are already read
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		listener.onTrackInfo((TrackInfo) result);
	}
}
