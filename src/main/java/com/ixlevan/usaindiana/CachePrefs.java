/*
 * Answers the audio cache's questions through one static application context: two boolean settings
 * from the default shared preferences, whether a network is connected, and where cached audio
 * lives and whether that directory can be used. Each call reads the context afresh, so results
 * follow the current settings and device state.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache's settings and the device checks it rests on. AudioCacheService hands in the
 * application context when it is created. Until then the settings read as their defaults and the
 * checks as false.
 */
public final class CachePrefs
{
	private static Context appContext;

	static void setContext(Context context)
	{
		// Keeps the application context, so the static field holds nothing tied to a shorter-lived
		// component.
		appContext = context.getApplicationContext();
	}

	private static boolean getSetting(String key)
	{
		// A setting that was never stored reads as true.
		return (appContext == null) || PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(key, true);
	}

	/**
	 * Cached files are kept. When off, the cache sync treats every cached file as missing.
	 */
	public static boolean isCacheEnabled()
	{
		return getSetting("cache_enabled");
	}

	/**
	 * Items left QUEUED, for example by an earlier run, are downloaded again by the cache sync.
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return getSetting("auto_download");
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = null;

		if(appContext != null)
		{
			ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		}

		return (info != null) && info.isConnected();
	}

	/**
	 * True when the cache directory exists or can be made.
	 */
	public static boolean isStorageAvailable()
	{
		File dir = getCacheDirectory();

		// mkdirs runs only when the directory is missing, and fails when a plain file already has
		// that name.
		return (dir != null) && (dir.isDirectory() || dir.mkdirs());
	}

	static File getCacheDirectory()
	{
		return (appContext != null) ? new File(appContext.getCacheDir(), "audio") : null;
	}
}
