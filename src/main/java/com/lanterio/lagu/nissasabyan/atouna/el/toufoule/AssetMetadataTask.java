/*
 * Points a MediaMetadataRetriever at a track packed inside the APK; TagTask runs this off the main
 * thread and delivers the tags.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from its file descriptor (which it closes),
 * and hands them to a listener on the main thread.
 */
class AssetMetadataTask extends AsyncLoader.TagTask<AssetFileDescriptor>
{
	AssetMetadataTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset)
	{
		try
		{
			// Offset and length are needed because the descriptor covers a region of a larger
			// file. If setDataSource fails, the descriptor is still closed and the failure reaches
			// doInBackground as a RuntimeException.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			// the retriever does not need the descriptor once setDataSource returns
			try
			{
				asset.close();
			}
			catch (IOException e)
			{
				// the data source is already set
			}
		}
	}
}
