package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name, in the foreground, and reports SAVED, CANCELLED or ERROR by local
 * broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String CHANNEL_ID = "audio_cache";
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
			catch (InterruptedIOException e)
			{
				result = "CANCELLED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The small foreground notification of the cache's helper services (this one and
	 * AudioCacheUpdater), on channel "audio_cache", which is created when missing.
	 */
	static Notification buildNotification(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null == manager.getNotificationChannel(CHANNEL_ID))
			{
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}
		return new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_downloading))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}
}
