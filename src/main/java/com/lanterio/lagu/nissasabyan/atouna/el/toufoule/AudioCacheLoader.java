/*
 * IntentService that loads one cache file per intent on its worker thread, so requests queue and
 * run in arrival order. A loaded map goes into AudioCacheService's registry under its file name
 * before the result broadcast is sent. The request's MERGE_AND_DELETE flag is echoed back to the
 * receiver.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file FILENAME, one request at a time in arrival order,
 * registers it with AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR by
 * local broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// Registered before LOADED goes out: the service takes the map from the registry
			AudioCacheService.putCacheMap(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException covers, among other things, a state name in the file that
			// CacheState.valueOf does not know.
			result = "ERROR";
		}
		// Action example: a missing file gives PREFIX +
		// "AudioCacheLoader.broadcast.FILE_NOT_FOUND". Receivers tell the outcomes apart by action
		// and the file by the FILENAME extra.
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
