/*
 * Holds per-url cache entries (availability, local path, state, resume position, progress) in a
 * HashMap guarded by the map's own lock. Readers get copies or single values, so no caller holds a
 * live entry. Writers create a missing entry on first touch through entry(). State and position
 * changes notify statusListener after the lock is released. load and save turn the whole table
 * into one JSON object keyed by url, kept in an app-private file.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's table of tracks, keyed by remote url, each value a CacheItem. All access is
 * synchronized, since the cache service, the screens' sync tasks and the loader, saver and updater
 * services use it from different threads. It is stored as a JSON object in a private app file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String fromUri, String toPath, boolean success);
	}

	// Placeholder for "no map"; no listener is ever attached to it
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Set by the map's owner after construction; volatile so that a listener set on one thread is
	 * seen by the threads that change states.
	 */
	public volatile CacheController.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasEntry(String uri)
	{
		return items.containsKey(uri);
	}

	// A copy of the entry, or CacheItem.empty() for an unknown url
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// Copying under the lock means the returned item never changes afterwards and cannot
		// change the table.
		return null != item ? copyOf(item) : CacheItem.empty();
	}

	public synchronized boolean isAvailable(String uri)
	{
		CacheItem item = items.get(uri);
		return null != item && item.available;
	}

	// The local path, "" when unknown
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return null != item && null != item.filePath ? item.filePath : "";
	}

	public synchronized CacheItem.CacheState getState(String uri)
	{
		CacheItem item = items.get(uri);
		return null != item ? item.state : CacheItem.CacheState.NONE;
	}

	// The listener is called outside the lock, on the caller's thread
	public void setState(String uri, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			entry(uri).state = state;
		}
		// Read once into a local, so a listener cleared on another thread between the test and the
		// call cannot lead to a call on null.
		CacheController.StatusListener listener = statusListener;
		if (null != listener)
		{
			listener.onStatusChanged(uri, state);
		}
	}

	public synchronized void setAvailable(String uri, boolean available)
	{
		entry(uri).available = available;
	}

	public synchronized void setPath(String uri, String path)
	{
		entry(uri).filePath = path;
	}

	// Reported to the listener like a state change, so the owner saves the new position too
	public void setPosition(String uri, int position)
	{
		CacheItem.CacheState state;
		synchronized (this)
		{
			CacheItem item = entry(uri);
			item.position = position;
			// The state is read under the same lock as the write, so the listener is told the
			// entry's state at the moment the position changed.
			state = item.state;
		}
		CacheController.StatusListener listener = statusListener;
		if (null != listener)
		{
			listener.onStatusChanged(uri, state);
		}
	}

	public synchronized void setProgress(String uri, int progress)
	{
		entry(uri).progress = progress;
	}

	// The directory downloaded tracks go to
	public String getDirectory()
	{
		return CacheEnvironment.getCacheDirectory().getPath();
	}

	/**
	 * The local path for a url: the url's last path segment in getDirectory(), prefixed with a hash
	 * of the whole url so different urls with the same file name do not collide.
	 */
	public String buildPath(String uri)
	{
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) name = name.substring(0, end);
		end = name.indexOf('#');
		if (end >= 0) name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) name = "audio";
		return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	// Takes in the entries of other; other's entries win on conflicts
	public void mergeFrom(AudioCacheMap other)
	{
		// other's entries are copied under its lock and merged under this one, so the two locks
		// are never held together and two maps merging into each other cannot deadlock.
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
			{
				copies.put(e.getKey(), copyOf(e.getValue()));
			}
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	// Reads a map written by save from the app's private file; deleteListener is null
	public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}
		// A file that is not a JSON object, or a url whose value is not an object, throws
		// JSONException. An unknown state name makes valueOf throw IllegalArgumentException, which
		// the loader and updater services report as ERROR.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String uri = keys.next();
			JSONObject value = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.available = value.optBoolean("available");
			// save leaves a null filePath out of the JSON, so a missing key reads back as null and
			// the round trip keeps it.
			item.filePath = value.optString("filePath", null);
			item.state = CacheItem.CacheState.valueOf(value.optString("state", CacheItem.CacheState.NONE.name()));
			item.position = value.optInt("position");
			item.progress = value.optInt("progress");
			map.items.put(uri, item);
		}
		return map;
	}

	// Writes the map to the app's private file, replacing it
	public void save(Context context, String filename) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			// Only building the JSON holds the lock; the file is written afterwards, so other
			// threads are not blocked by disk I/O.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> e : items.entrySet())
				{
					CacheItem item = e.getValue();
					JSONObject value = new JSONObject();
					value.put("available", item.available);
					value.put("filePath", item.filePath);
					value.put("state", item.state.name());
					value.put("position", item.position);
					value.put("progress", item.progress);
					json.put(e.getKey(), value);
				}
			}
		}
		catch (JSONException e)
		{
			// JSONException is wrapped so callers handle a single IOException.
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	// The entry for a url, created when missing; call with the lock held
	private CacheItem entry(String uri)
	{
		// An entry touched by a setter starts with CacheItem's defaults, so setting only a path
		// still makes hasEntry true for that url.
		CacheItem item = items.get(uri);
		if (null == item)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private static CacheItem copyOf(CacheItem item)
	{
		CacheItem copy = new CacheItem();
		copy.available = item.available;
		copy.filePath = item.filePath;
		copy.state = item.state;
		copy.position = item.position;
		copy.progress = item.progress;
		return copy;
	}
}
