/*
 * Runs tag reading off the main thread. TagTask.doInBackground makes a MediaMetadataRetriever,
 * lets the subclass's setSource point it at the track, reads four tags into a TrackInfo and
 * releases the retriever. onPostExecute then hands the TrackInfo, or null on failure, to the
 * listener on the main thread. MetadataLoader turns that single callback into onComplete or
 * onError.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the metadata tasks, so a screen can keep and cancel whichever one is running.
 */
abstract class AsyncLoader<Params> extends AsyncTask<Params, Void, Object>
{
	/**
	 * A track info listener that hands the tags over one by one, or reports that they could not
	 * be read.
	 */
	public abstract static class MetadataLoader implements TrackInfoListener
	{
		public abstract void onComplete(String title, String artist, String album, String year);

		public abstract void onError();

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			if (info == null)
			{
				onError();
			}
			else
			{
				// A tag the track does not carry comes through as null; only a failed read becomes
				// onError.
				onComplete(info.title, info.artist, info.album, info.year);
			}
		}
	}

	/**
	 * A task that reads the tags of one track and hands them to a listener on the main thread;
	 * subclasses only point the retriever at the track.
	 */
	abstract static class TagTask<Params> extends AsyncLoader<Params>
	{
		private final TrackInfoListener listener;

		TagTask(TrackInfoListener listener)
		{
			this.listener = listener;
		}

		/**
		 * Sets the retriever's data source to the track; throws a RuntimeException when it cannot
		 * be opened or parsed.
		 */
		abstract void setSource(MediaMetadataRetriever retriever, Params source);

		@Override
		protected Object doInBackground(Params... params)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				// Only params[0] is read, so any further arguments to execute are ignored.
				setSource(retriever, params[0]);
				return readTags(retriever);
			}
			catch (RuntimeException e)
			{
				// setDataSource could not open or parse the track
				return null;
			}
			finally
			{
				// The finally releases the retriever on success and failure alike, after readTags
				// has copied the values out.
				release(retriever);
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task skips onPostExecute, so the listener is not called at all.
			listener.onTrackInfo((TrackInfo) result);
		}
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// nothing more can be done with it
		}
	}
}
