/*
 * Handles one request at a time on IntentService's worker thread. The outcome is one of three
 * broadcast actions ending in FILE_NOT_FOUND, LOADED or ERROR. Each broadcast echoes the file name
 * and the MERGE_AND_DELETE flag (false when absent), so the receiver knows what to do with the
 * registered map.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map saved in the internal file FILENAME and registers it with
 * AudioCacheService under that name before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "com.ixlevan.usaindiana.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "FILE_NOT_FOUND";

		// A missing file is not an error: the result stays FILE_NOT_FOUND and nothing is
		// registered.
		if(getFileStreamPath(filename).exists())
		{
			try
			{
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
				result = "LOADED";
			}
			catch(IOException | ClassNotFoundException | ClassCastException ex)
			{
				// A corrupt file, or one holding some other class, ends up here, and no map is
				// registered.
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent("com.ixlevan.usaindiana.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
