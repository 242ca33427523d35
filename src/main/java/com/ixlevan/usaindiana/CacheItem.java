/*
 * Records one cached track: its stage in CacheState, whether its file is pinned, its cached file
 * name and a size, as a Serializable object with a fixed version id.
 */
package com.ixlevan.usaindiana;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap, keyed by the track's URI.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;

	/**
	 * Set by setCacheItemFlag: the downloaded file is kept in the cache.
	 */
	public boolean pinned;

	/**
	 * The name of the cached file inside the cache directory, "" while there is none.
	 */
	public String fileName = "";

	int size;

	/**
	 * Each call gives a new entry in state NONE, so changing it touches no other entry.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
