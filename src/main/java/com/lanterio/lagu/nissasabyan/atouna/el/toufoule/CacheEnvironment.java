/*
 * Static helpers around one stored application context. init must run before any other method,
 * since each of them dereferences appContext.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Holds the application context for code without one (background tasks) and answers network,
 * storage and cache-directory questions from it.
 */
public final class CacheEnvironment
{
	private static Context appContext;

	private CacheEnvironment()
	{
	}

	/**
	 * Called once from AudioApplication.onCreate.
	 */
	static void init(Context c)
	{
		// Storing the application context, not the caller's, keeps no Activity reachable through
		// this static field.
		appContext = c.getApplicationContext();
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True when external storage is mounted.
	 */
	static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The directory downloaded tracks are kept in: the external files dir "audio_cache", else
	 * "audio_cache" in the internal files dir.
	 */
	static File getCacheDirectory()
	{
		// getExternalFilesDir returns null when shared storage is unavailable and creates the
		// directory when it returns one, so only the internal fallback has to call mkdirs.
		File dir = appContext.getExternalFilesDir("audio_cache");
		if (dir == null)
		{
			dir = new File(appContext.getFilesDir(), "audio_cache");
			dir.mkdirs();
		}
		return dir;
	}
}
