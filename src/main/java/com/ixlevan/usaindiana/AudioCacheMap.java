/*
 * Tracks cache state per track key. Setters go through findOrAdd and create an item on first use;
 * readers go through find and return defaults for unknown or null keys. Both listeners are
 * transient, so a map read from a file has neither until its owner sets them. setSize with 0
 * unpins an item and deletes its file through FileDeleteTask, reporting the outcome to the
 * listener. createTempPath picks a file name that is free both on disk and among the recorded
 * items.
 */
package com.ixlevan.usaindiana;

import android.content.Context;

import com.ixlevan.usaindiana.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. An item keeps only the name of its file;
 * the path is the cache directory plus that name. The map is saved and loaded as a serialized
 * object in an internal file.
 */
class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	interface Listener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final Map<String,CacheItem> items;

	/**
	 * Transient: not serialized, so it is null after read until set again.
	 */
	transient Listener listener;

	transient ServiceHolder.Listener statusListener;

	AudioCacheMap(int initialSize, Listener listener)
	{
		// ConcurrentHashMap rejects null keys, so the setters throw on a null key, while find
		// returns null for one.
		items = new ConcurrentHashMap<String,CacheItem>(initialSize);
		this.listener = listener;
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));

		try
		{
			// The cast throws ClassCastException when the file holds another type; callers catch
			// it.
			return (AudioCacheMap) in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	void write(Context context, String filename) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

		try
		{
			out.writeObject(this);
		}
		finally
		{
			out.close();
		}
	}

	private CacheItem find(String key)
	{
		return (key != null) ? items.get(key) : null;
	}

	private CacheItem findOrAdd(String key)
	{
		CacheItem item = items.get(key);

		if(item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}

		return item;
	}

	/**
	 * The other map's items are added, replacing items under the same key.
	 */
	void merge(AudioCacheMap other)
	{
		// putAll copies references, so both maps then share the same item objects.
		items.putAll(other.items);
	}

	/**
	 * A size of 0 clears the item's cached data: its file is deleted and reported to the listener.
	 */
	void setSize(final String key, int size)
	{
		CacheItem item = find(key);

		if(item != null)
		{
			item.size = size;
			final String path = getFilePath(key);

			// All three must hold: size 0, a file name recorded and the file present on disk.
			// Unpinning first makes isCached false while the deletion runs. The item stays, still
			// holding its name.
			if((size == 0) && (item.fileName.length() > 0) && new File(path).exists())
			{
				item.pinned = false;

				// The listener is read when the result arrives, not when the deletion starts.
				new FileDeleteTask(new FileDeleteTask.Callback()
				{
					public final void onResult(boolean success)
					{
						if(listener != null)
						{
							listener.onFileDeleted(key, path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	void setStatusWithSize(String key, int size, CacheState status)
	{
		// The size is set before setStatus, so a status listener already sees the new size.
		findOrAdd(key).size = size;
		setStatus(key, status);
	}

	void setStatus(String key, CacheState status)
	{
		findOrAdd(key).state = status;

		if(statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	void setFlag(String key, boolean flag)
	{
		findOrAdd(key).pinned = flag;
	}

	void setPath(String key, String path)
	{
		// Only the last path segment is stored: /x/cache/song.mp3 stores song.mp3. getFilePath
		// rebuilds the path from the current cache directory.
		findOrAdd(key).fileName = new File(path).getName();
	}

	boolean isCached(String key)
	{
		CacheItem item = find(key);

		// Cached means pinned, not merely present; isAvailable checks presence only.
		return (item != null) && item.pinned;
	}

	boolean isAvailable(String key)
	{
		return find(key) != null;
	}

	CacheState getStatus(String key)
	{
		CacheItem item = find(key);

		return (item != null) ? item.state : CacheState.NONE;
	}

	CacheItem getItem(String key)
	{
		CacheItem item = find(key);

		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * A key gives the path of its item's file. Anything else is taken as a file name in the cache
	 * directory, as the activities pass CacheItem.fileName.
	 */
	String getFilePath(String key)
	{
		CacheItem item = find(key);

		// Example: with directory /c, a key whose item has fileName a.mp3 gives /c/a.mp3; an
		// unknown key x.mp3 gives /c/x.mp3.
		return getDirectory() + "/" + ((item != null) ? item.fileName : key);
	}

	/**
	 * The path of the key's file, or "" while the key has none.
	 */
	String getTempPath(String key)
	{
		CacheItem item = find(key);

		return ((item != null) && (item.fileName.length() > 0)) ? getFilePath(key) : "";
	}

	String getDirectory()
	{
		File dir = CachePrefs.getCacheDirectory();

		return (dir != null) ? dir.getPath() : "";
	}

	/**
	 * A new path for the key's download: the last segment of the URI, numbered when a file or
	 * another item already has that name.
	 */
	String createTempPath(String key)
	{
		// Characters other than letters, digits, dot, underscore and hyphen become underscores: a
		// key ending in /My Song.mp3 gives My_Song.mp3.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

		if(name.length() == 0)
		{
			name = "audio";
		}

		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base, so .mp3 has no extension.
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String candidate = name;

		// Numbering starts at 1 and checks both the disk and the recorded names: if song.mp3 and
		// song-1.mp3 are taken, the result is song-2.mp3.
		for(int i = 1; new File(getDirectory(), candidate).exists() || isFileNameUsed(candidate); i++)
		{
			candidate = base + "-" + i + extension;
		}

		return getDirectory() + "/" + candidate;
	}

	private boolean isFileNameUsed(String name)
	{
		// A linear scan over every item, run once for each candidate name.
		for(CacheItem item : items.values())
		{
			if(name.equals(item.fileName))
			{
				return true;
			}
		}

		return false;
	}
}
