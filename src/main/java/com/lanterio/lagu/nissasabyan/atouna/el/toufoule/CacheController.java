/*
 * Has no methods of its own; its nested listener is told the source uri of an entry together with
 * that entry's new CacheItem.CacheState.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Implemented by the owner of the audio cache (AudioCacheService); holds the callback type through
 * which an AudioCacheMap reports state changes of its entries.
 */
public interface CacheController
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}
