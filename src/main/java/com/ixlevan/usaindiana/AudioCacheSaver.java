/*
 * Runs as a foreground IntentService. onStartCommand posts a minimal notification and then hands
 * the intent to the worker queue. onHandleIntent looks up the map by file name and writes it. A
 * missing map and a write failure both give ERROR, and success gives SAVED; the file name is
 * echoed in either case.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the internal file of
 * that name.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.ixlevan.usaindiana.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it must come to the foreground.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());

		// The superclass queues the intent for onHandleIntent and returns its own start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		// With nothing registered under the name there is nothing to write: the result stays ERROR
		// and no file is touched.
		if(cacheMap != null)
		{
			try
			{
				cacheMap.write(this, filename);
				result = "SAVED";
			}
			catch(IOException ex)
			{
			}
		}

		Intent broadcast = new Intent("com.ixlevan.usaindiana.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
