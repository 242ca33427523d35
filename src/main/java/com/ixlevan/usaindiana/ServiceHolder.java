/*
 * Names the callback type through which a cache item's key and new state are reported.
 */
package com.ixlevan.usaindiana;

/**
 * Implemented by AudioCacheService. Listener is told of every status change of a cache item.
 */
public interface ServiceHolder
{
	interface Listener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
