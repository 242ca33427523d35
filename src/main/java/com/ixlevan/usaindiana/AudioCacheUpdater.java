/*
 * Records a finished download in a cache map and saves that map. It uses the map registered under
 * the name if there is one, else reads the saved file, else starts an empty map at the default
 * size. It then sets the path, pins the item, marks it DOWNLOADED and writes the file. Success
 * rebroadcasts every extra of the request under SAVED; failure sends ERROR with the key only.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaindiana.CacheItem.CacheState;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file it was requested for, when that
 * file is no longer AudioCacheService's current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.ixlevan.usaindiana.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it must come to the foreground.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		Intent broadcast;

		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

			if(cacheMap == null)
			{
				// A map read or created here is not registered with AudioCacheService, so the
				// change exists only in the written file.
				cacheMap = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}

			cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cacheMap.setFlag(key, true);
			// The status is set last, so a status listener on a registered map sees the path and
			// pin already in place.
			cacheMap.setStatus(key, CacheState.DOWNLOADED);
			cacheMap.write(this, filename);

			broadcast = new Intent("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.SAVED");
			// All the request's extras are copied, so receivers get the file name, key and path
			// back.
			broadcast.putExtras(intent);
		}
		catch(IOException | ClassNotFoundException | ClassCastException ex)
		{
			broadcast = new Intent("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.ERROR");
			// The key alone lets the receiver tell which download failed.
			broadcast.putExtra(EXTRA + "KEY", key);
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
