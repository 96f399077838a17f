/*
 * Foreground IntentService that records a finished download in a cache file. It uses the map
 * registered with AudioCacheService under that file name, else loads the file, else starts an
 * empty map, so the first download can create the file. It sets path and availability before the
 * state, then saves. Only a SAVED broadcast carries the path and the autoplay extras forward.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache file that is not the current one (SET_DOWNLOADED: KEY is
 * available and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME), saves that file in the foreground and
 * reports SAVED or ERROR by local broadcast.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PREFIX + "extra.KEY";
	private static final String EXTRA_PATH = PREFIX + "extra.PATH";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final int NOTIFICATION_ID = IdGenerator.next();

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	// Started with startForegroundService, so every start goes to the foreground at once
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (null == map)
			{
				try
				{
					// A map loaded here is not registered with AudioCacheService; it is changed,
					// saved and then dropped.
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// With no file yet, the saved file will hold only this one entry.
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, path);
			map.setAvailable(key, true);
			// setState comes last because it notifies the map's status listener, which then finds
			// the path and availability already set.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		// An ERROR broadcast carries only KEY. AUTOPLAY defaults to false, and AUTOPLAY_INTENT is
		// forwarded only when the request had one.
		if ("SAVED".equals(result))
		{
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if (null != autoplayIntent)
			{
				broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
