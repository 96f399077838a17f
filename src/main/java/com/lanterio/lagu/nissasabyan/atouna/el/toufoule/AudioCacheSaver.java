/*
 * Foreground IntentService that saves a map already registered with AudioCacheService. Each start
 * calls startForeground before the intent is queued, and onHandleIntent saves on the worker
 * thread. onDestroy, reached when the queue has drained, removes the notification. The
 * notification builder is shared with AudioCacheUpdater.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name, in the foreground, and reports SAVED or ERROR by local
 * broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * Taken from IdGenerator once when the class loads; every start of this service reuses it.
	 */
	private static final int NOTIFICATION_ID = IdGenerator.next();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so every start goes to the foreground at once
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// An unregistered name is reported as ERROR and leaves the file untouched; this service
		// never loads maps itself.
		if (null == map)
		{
			result = "ERROR";
		}
		else
		{
			try
			{
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		// Action example: PREFIX + "AudioCacheSaver.broadcast.SAVED", with the file name as extra.
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// The true argument also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The small foreground notification of the cache's helper services (this one and
	 * AudioCacheUpdater), on AudioCacheService's channel "audio_cache".
	 */
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_downloading))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}
}
