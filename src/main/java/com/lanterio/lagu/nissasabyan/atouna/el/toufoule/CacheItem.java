/*
 * Mutable record with public fields and no behaviour; new and empty() items start unavailable,
 * with a null path, state NONE and zero position and progress.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * One entry of an AudioCacheMap: what is known about the local copy of one remote track (is it
 * there, where, its download or playback state, and the stored resume position).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean available;
	public String filePath;
	public CacheState state = CacheState.NONE;
	public int position;
	public int progress;

	// An item for a URL the cache knows nothing about
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
