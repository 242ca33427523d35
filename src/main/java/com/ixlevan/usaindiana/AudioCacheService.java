/*
 * Runs as a bound and started Android service that keeps one in-memory audio cache map for the
 * currently chosen cache file. It hands loading, saving, downloading and cross-file updates to
 * separate services through intents, and handles their results in four inner broadcast receivers.
 * Requests come either as direct calls through the binder or as actions in onStartCommand. Cache
 * maps are shared with the other services through a static registry keyed by filename. Each
 * started download raises a counter and keeps the service in foreground; when the receivers bring
 * the counter back to zero, the cache is saved if it changed since the last save. Results are sent
 * on as local AudioCache broadcasts.
 */
package com.ixlevan.usaindiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlevan.usaindiana.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHolder
{
	/**
	 * Passed as the size to every AudioCacheMap this service creates; the unit is whatever
	 * AudioCacheMap takes.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;
	
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Set in onCreate. Every broadcast method sends through it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Counts the downloads that called startForegroundNotification and have not yet reported
	 * completion, cancellation or error. The receivers never let it drop below zero.
	 */
	private int activeDownloadCount;
	
	/**
	 * URIs of downloads started or reported as downloading here. The set is created on first use
	 * and set back to null once it empties, so null means none. downloadFile returns early for any
	 * URI in it, so a second request for the same URI starts nothing.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Set when a SAVED broadcast for the save in progress arrives. isCacheChanged compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	
	/**
	 * Stamped by every status change reported through cacheStatusListener, and after a load or
	 * merge completes.
	 */
	private long lastChangeTime;
	
	/**
	 * Starts empty. While it is empty, the first setCurrentFile call merges the in-memory entries
	 * into the chosen file instead of saving them.
	 */
	private String currentFilename = "";

	/**
	 * Static and created lazily, so every instance of the service and any caller of the public
	 * static accessors share the same maps. The saver intent carries only a filename, and
	 * startSaver registers the map under that name just before starting it.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;
	
	/**
	 * Name of the save in progress, or empty if none. startSaver drops a second request for the
	 * same name, and the saver receiver clears the field on SAVED, CANCELLED or ERROR.
	 */
	private String savingFilename;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Name of the plain load in progress, or empty if none. Merge loads never set it, so they do
	 * not block startLoader.
	 */
	private String loadingFilename;
	
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Attached to each map created here and reattached to maps taken from the registry. It turns a
	 * map's file-delete result into a DELETED or an ERROR broadcast.
	 */
	private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener()
	{
		public final void onFileDeleted(String key, String path, boolean success)
		{
			if(success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * onCreate replaces this map when it is null or AudioCacheMap.EMPTY, and onDestroy sets it to
	 * null. That is why every public accessor checks it for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
	
	/**
	 * A null or empty filename is ignored. A null map removes the entry for that name, because
	 * ConcurrentHashMap accepts no null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if((filename != null) && (filename.length() > 0))
		{
			if(cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			
			if(cacheRegistry != null)
			{
				if(cacheMap != null)
				{
					cacheRegistry.put(filename, cacheMap);
				}
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, when no registry exists yet, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		
		if((filename != null) && (filename.length() > 0))
		{
			if(cacheRegistry != null)
			{
				cacheMap = cacheRegistry.get(filename);
			}
		}
		
		return cacheMap;
	}

	/**
	 * Writes notfound_<filename> = true into the private "AudioCacheService" preferences.
	 * startLoaderForMerge reads the same key and skips such files; nothing here clears the flag.
	 * apply() commits in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
			
				if(editor != null)
				{
					String prefName = "notfound_" + String.valueOf(filename);
					editor.putBoolean(prefName, true);
				
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing for an empty name, a null map, or a name that is already being saved, so a
	 * repeated request during a save is dropped rather than queued. The map is registered first so
	 * the saver can find it by name. The saver is started with startForegroundService, so on
	 * Android O and later it must call startForeground itself.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A second request for the name already loading is ignored until a loader result clears
	 * loadingFilename.
	 */
	final void startLoader(String filename)
	{
		if((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if(filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}
	
	/**
	 * Starts a loader with MERGE_AND_DELETE set; its LOADED broadcast then takes the merge branch
	 * of the loader receiver. The load is skipped for files marked not found and for the current
	 * file. It does not touch loadingFilename, so several merge loads can overlap.
	 */
	public final void startLoaderForMerge(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;

			if(filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		
				if(prefs != null)
				{
					String prefName = "notfound_" + String.valueOf(filename);
					notFound = prefs.getBoolean(prefName, false);
				}
			}
			
			if(!notFound && !filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
				intent.putExtra("com.ixlevan.usaindiana.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	private void switchCurrentFile(String filename, boolean merge)
	{
		// A map found here was registered earlier, either by setCurrentFile for a previous file or
		// by other code. Both listeners are reattached so its events reach this service.
		AudioCacheMap cacheMap = getCacheMap(filename);
		
		// The placeholder map is registered under the filename at once. Later lookups for this file
		// then get the same object while the saved copy loads.
		if(cacheMap == null)
		{
			// no cache in memory yet: start with an empty one, or keep the current one when
			// merging, and load the saved one
			if(!merge || (currentCache == null))
			{
				currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
			}
			currentCache.statusListener = cacheStatusListener;
			putCacheMap(filename, currentCache);
			
			startLoader(filename);
		}
		else
		{
			cacheMap.listener = cacheMapListener;
			cacheMap.statusListener = cacheStatusListener;
			
			// When merging, the entries of the outgoing map go into the found map through
			// AudioCacheMap.merge before the found map becomes current. The identity check skips
			// merging a map into itself.
			if(merge && (currentCache != null) && (cacheMap != currentCache))
			{
				cacheMap.merge(currentCache);
			}
		
			currentCache = cacheMap;
		}
		
		// The loader runs as a separate service, so its LOADED broadcast arrives after this
		// assignment. The loader receiver acts on a plain load only when the name matches
		// currentFilename.
		currentFilename = filename;
	}

	private String queuedFilename = "";
	
	/**
	 * Trace: a call with the current name does nothing. With no current name yet, it switches with
	 * merge, so entries gathered before any file was chosen survive. Otherwise, say from "a" to
	 * "b", the map is registered and saved under "a", then "b" is taken from the registry or
	 * loaded into a fresh map. When currentCache is null it only switches, without merging.
	 */
	public final void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(currentCache != null)
			{
				if(filename.equals(currentFilename))
				{
					return;
				}
				
				if((currentFilename == null) || (currentFilename.length() <= 0))
				{
					switchCurrentFile(filename, true);
					return;
				}
				
				// Registering the outgoing map lets a later switch back to this name reuse it from
				// memory instead of loading it again.
				putCacheMap(currentFilename, currentCache);
				saveCache(currentFilename);
			}

			switchCurrentFile(filename, false);
		}
	}
	
	/**
	 * Called when the download counter reaches zero and from onDestroy. It saves only if a change
	 * was recorded after the last completed save.
	 */
	private void saveCurrentCacheIfChanged()
	{
		if(isCacheChanged())
		{
			startSaver(currentFilename, currentCache);
		}
	}
	
	/**
	 * This and the three setters below forward to the current map, and do nothing when there is
	 * none, as after onDestroy.
	 */
	public final void setCacheSize(String path, int size)
	{
		if(currentCache != null)
		{
			currentCache.setSize(path, size);
		}
	}

	public final void setCacheItemStatusWithSize(String path, int size, CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setStatusWithSize(path, size, status);
		}
	}
	
	public final void setCacheItemStatus(String path, CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setStatus(path, status);
		}
	}
	
	public final void setCacheItemFlag(String path, boolean flag)
	{
		if(currentCache != null)
		{
			currentCache.setFlag(path, flag);
		}
	}

	/**
	 * The set ignores duplicates, so a URI added both here and by the DOWNLOADING broadcast is
	 * held once.
	 */
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		
		pendingDownloads.add(key);
	}
	
	public final boolean downloadFileDefault(String fromURI)
	{
		return downloadFile(fromURI, false, false, null);
	}

	/**
	 * A null key or an absent set yields false.
	 */
	final boolean isPendingDownload(String key)
	{
		boolean isPending = false;
		if((pendingDownloads != null) && (key != null))
		{
			isPending = pendingDownloads.contains(key);
		}
		return isPending;
	}
	
	/**
	 * Built once and reused for every update. The "audio_cache" channel id matches the channel
	 * created in onCreate on Android O and later. Progress set by the PROGRESS handler stays on
	 * the builder, and downloadFile resets only the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Every call uses the same notification id, so all downloads share one notification while each
	 * call adds one to the counter.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returns true if the URI is already pending, if it is cached and its file exists, or if a
	 * download was started. Returns false when there is no current map, the URI is null or empty,
	 * or no network is available. Example: a URI marked cached whose file was removed from disk
	 * falls through to a new download.
	 */
	public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPendingDownload(fromURI))
		{
			return true;
		}
		
		if(currentCache != null)
		{
			if((fromURI != null) && (fromURI.length() > 0))
			{
				// With overwrite set, the cache check is skipped and the URI is always downloaded
				// again.
				if(!overwrite && currentCache.isCached(fromURI))
				{
					String path = currentCache.getFilePath(fromURI);
					File file = new File(path);
					
					if(file.exists())
					{
						// The item is marked READY and reported as ALREADY_IN_CACHE without
						// starting a download, so the foreground state and the counter stay
						// untouched.
						currentCache.setStatus(fromURI, CacheState.READY);
						broadcastAlreadyInCache(fromURI, path);
						return true;
					}
				}
				
				if(CachePrefs.isNetworkAvailable())
				{
					currentCache.setStatus(fromURI, CacheState.QUEUED);
					
				    File dir = new File(currentCache.getDirectory());
				    dir.mkdirs();
				    
					// The temp path is recorded in the map before TO_PATH is read back from it
					// with getFilePath.
					String tempPath = currentCache.createTempPath(fromURI);
					currentCache.setPath(fromURI, tempPath);
					
				    Intent intent = new Intent(this, FileDownloader.class);
				    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", fromURI);
				    intent.putExtra("com.ixlevan.usaindiana.extra.TO_PATH", currentCache.getFilePath(fromURI)); // path of downloaded file
					intent.putExtra("com.ixlevan.usaindiana.extra.ACCEPT_HEADER", "audio/*");
				    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", autoplay);
				    // Names the cache file this download belongs to, so the downloader receiver
				    // can tell whether the result still belongs to the current file when it
				    // arrives.
				    intent.putExtra("com.ixlevan.usaindiana.extra.AUDIO_CACHE_FILENAME", currentFilename);
				    intent.putExtra("com.ixlevan.usaindiana.extra.TIMESTAMP", System.currentTimeMillis());
				    
				    if(autoplayIntent != null)
				    {
				    	intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoplayIntent);
				    }

				    intent.putExtra("com.ixlevan.usaindiana.extra.OVERWRITE", false);
				    
				    ArrayList<String> mimeTypes = new ArrayList<String>();
				    mimeTypes.add("text/html");
				    intent.putStringArrayListExtra("com.ixlevan.usaindiana.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

					// Every download started raises activeDownloadCount. The downloader and updater
					// receivers lower it, and the service leaves foreground when the count reaches
					// zero.
					startForegroundNotification(getNotificationBuilder()
							.setContentText("")
							.build());
					
					startService(intent);
					
					// Marked pending after startService. The downloader reports back through
					// broadcasts delivered later, so the mark is in place before any result is
					// handled.
					addPendingDownload(fromURI);
					
					return true;
				}
			}
		}
		
	    return false;
	}

	/**
	 * Sends a CANCEL request only for items in the QUEUED or DOWNLOADING state. The counter and
	 * the pending set are updated later, when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromURI)
	{
		if((currentCache != null) && (fromURI != null) && (fromURI.length() > 0))
		{
			CacheState status = currentCache.getStatus(fromURI);
			
			if((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING))
			{
				Intent intent = new Intent("com.ixlevan.usaindiana.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", fromURI);
				intent.putExtra("com.ixlevan.usaindiana.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlevan.usaindiana.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached and a network is available, even if the file is
	 * already gone or the delete later fails. Returns false otherwise. The delete runs in a
	 * FileDeleteTask, and its callback resets the flag and status and then broadcasts DELETED or
	 * an error.
	 */
	public final boolean deleteCacheFile(String key)
	{
		boolean success = false;
		
		if(currentCache != null)
		{
			if((key != null) && (key.length() > 0))
			{
				if(CachePrefs.isNetworkAvailable())
				{
					if(currentCache.isCached(key))
					{
						String path = currentCache.getFilePath(key);
		
						if((path != null) && (path.length() > 0))
						{
							File file = new File(path);

							if(file.exists())
					    	{
						    	FileDeleteTask.Callback callback = new FileDeleteTask.Callback()
						    	{
						    		public final void onResult(boolean taskSuccess)
						    		{
						    			if(taskSuccess)
						    			{
						    				currentCache.setFlag(key, false);
						    				currentCache.setStatus(key, CacheState.READY);
						    				broadcastDeleted(key, path);
						    			}
						    			else
						    			{
						    				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						    			}
						    		}
						    	};
						    	
						    	new FileDeleteTask(callback).execute(path);
					    	}
							else
							{
								// The file is already gone, so the item's state is reset at once
								// and no DELETED broadcast is sent.
								currentCache.setFlag(key, false);
								currentCache.setStatus(key, CacheState.READY);
							}
						}
						
						success = true;
					}
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Handles loader outcomes. A plain load is accepted only while its name is current. A merge
	 * load folds the loaded file into the current cache and then retires that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				if((filename != null) && (filename.length() > 0))
				{
					// Merge branch: the map registered for the loaded file takes in the current
					// entries, becomes currentCache, and is registered under the current filename.
					// The loaded file is then deleted, flagged not found and removed from the
					// registry.
					boolean deleteAfterMerge = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.MERGE_AND_DELETE", false);
					
					if(deleteAfterMerge)
					{
						boolean merged = false;
						
						if((filename.length() > 0) && !filename.equals(currentFilename))
						{
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
							
							if(cacheMap != null)
							{
								if(cacheMap != null)
								{
									cacheMap.listener = cacheMapListener;
									cacheMap.statusListener = cacheStatusListener;
									
									if((cacheMap != currentCache) && (currentCache != null))
									{
										cacheMap.merge(currentCache);
									}
								
									currentCache = cacheMap;
									
									putCacheMap(currentFilename, currentCache);
								}
								
								// the merged cache file is no longer needed
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								
								if(cacheFile.exists())
								{
									FileDeleteTask.Callback callback = new FileDeleteTask.Callback()
									{
										public final void onResult(boolean success)
										{
										}
									};
									
									new FileDeleteTask(callback).execute(path);
								}

								// Flagged even though the delete result is ignored, so
								// startLoaderForMerge will not merge this file again.
								markNotFound(AudioCacheService.this, filename);
								
								if(filename.length() > 0)
								{
									if(cacheRegistry != null)
									{
										cacheRegistry.remove(filename);
									}
								}
								
								merged = true;
							}
						}
						
						if(merged)
						{
							// Stamping the change time makes the next save-if-changed write the
							// merged map under the current filename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename))
					{
						// Adopts the map now registered under this name. If it is not the
						// in-memory map used while loading, the entries gathered meanwhile are
						// merged into it.
						switchCurrentFile(filename, true);

						if(filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Cancellation is reported only for the load in progress.
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				if((filename != null) && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// For a merge load, the missing file is flagged so it is not tried again. For the
				// load in progress, a generic error is broadcast.
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				boolean deleteAfterMerge = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.MERGE_AND_DELETE", false);
				
				if(deleteAfterMerge)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if((filename != null) && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Merge errors are ignored and the file is not flagged, so a later
				// startLoaderForMerge for it tries again.
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				boolean deleteAfterMerge = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.MERGE_AND_DELETE", false);
				
				if(deleteAfterMerge)
				{
				}
				else if((filename != null) && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Handles saver outcomes only for the save in progress. Clearing savingFilename lets another
	 * save of the same name start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				if((filename != null) && filename.equals(savingFilename))
				{
					// lastSaveTime takes the time the SAVED broadcast arrives, and isCacheChanged
					// compares later status changes against it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					
					if((queuedFilename != null) && (queuedFilename.length() > 0))
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				if((filename != null) && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if((queuedFilename != null) && (queuedFilename.length() > 0))
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
				
				if((filename != null) && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					if((queuedFilename != null) && (queuedFilename.length() > 0))
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader events. A result is applied to the current map when its cache filename is
	 * current or the current map reports the URI as available.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean thisCurrentFile = false;
			
			String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.AUDIO_CACHE_FILENAME");
			
			if((filename != null) && filename.equals(currentFilename))
			{
				thisCurrentFile = true;
			}
			
			if("com.ixlevan.usaindiana.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
				
				// Re-adding the URI is harmless, since the pending set ignores duplicates.
				if((fromURI != null) && (fromURI.length() > 0) && (thisCurrentFile || currentCache.isAvailable(fromURI)))
				{
					String path = intent.getStringExtra("com.ixlevan.usaindiana.extra.TO_PATH");
					
					currentCache.setStatus(fromURI, CacheState.DOWNLOADING);
					
					addPendingDownload(fromURI);
					
					broadcastDownloading(fromURI, path);
				}
			}
			
			if("com.ixlevan.usaindiana.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
				
				if((fromURI != null) && (fromURI.length() > 0))
				{
					if(thisCurrentFile || currentCache.isAvailable(fromURI))
					{
						String path = intent.getStringExtra("com.ixlevan.usaindiana.extra.TO_PATH");
	
						currentCache.setFlag(fromURI, true);
						currentCache.setStatus(fromURI, CacheState.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
						
						if(autoplay)
						{
							// A CanceledException means the sender of the autoplay intent
							// cancelled it. The download is still recorded.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT");
							
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException cex)
								{
								}
							}
						}
						
						// The pending check must come before the removal below. The counter goes
						// down only for downloads of the current file or ones still pending here.
						// Example: pending {a, b} with a count of 2; a finishes, leaving {b} and
						// 1; b finishes, the set becomes null and the count 0, so the cache is
						// saved if changed and foreground ends.
						boolean isPendingDownload = isPendingDownload(fromURI);
						
						boolean decrementDownloadCount = thisCurrentFile || isPendingDownload;
						
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);
							
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(fromURI, path);
	
						if(decrementDownloadCount)
						{
							activeDownloadCount--;
							
							if(activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
			
								saveCurrentCacheIfChanged();
								// Passing true also removes the shared progress notification.
								stopForeground(true);
							}
						}
					}
					
					// the download belongs to another cache file: let the updater record it there
					if(!thisCurrentFile)
					{
						String path = intent.getStringExtra("com.ixlevan.usaindiana.extra.TO_PATH");

						// All downloader extras are copied, then the filename, KEY and PATH are
						// set. If this receiver already removed the URI from the pending set, the
						// updater's later SAVED finds it not pending and does not count it down a
						// second time.
						if((filename != null) && (filename.length() > 0) && (fromURI != null) && (fromURI.length() > 0) && (path != null) && (path.length() > 0))
						{
						    Intent updaterIntent = new Intent("com.ixlevan.usaindiana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						    
							if(intent != null)
							{
								Bundle extras = intent.getExtras();
								updaterIntent.putExtras(extras);
							}
							
							updaterIntent.putExtra("com.ixlevan.usaindiana.extra.AUDIO_CACHE_FILENAME", filename);
						    updaterIntent.putExtra("com.ixlevan.usaindiana.extra.KEY", fromURI);
						    updaterIntent.putExtra("com.ixlevan.usaindiana.extra.PATH", path);
						    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.ixlevan.usaindiana.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// The notification is reissued under the same id, updating it in place.
				String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
				
				if((fromURI != null) && (fromURI.length() > 0))
				{
					if(thisCurrentFile || currentCache.isAvailable(fromURI))
					{
						long bytesRead = intent.getLongExtra("com.ixlevan.usaindiana.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlevan.usaindiana.extra.TOTAL_BYTES", 0);
						
						String path = intent.getStringExtra("com.ixlevan.usaindiana.extra.TO_PATH");
						// Keeps the part after the last '/' or, failing that, the last '\'.
						// Example: "/data/cache/song.tmp" gives "song.tmp". A path with neither
						// separator is shown whole.
						String filenameShort = "";
						if(path != null)
						{
							filenameShort = path;
							int i = filenameShort.lastIndexOf('/');
							
							if(i < 0)
							{
								i = filenameShort.lastIndexOf('\\');
							}
							
							if(i >= 0)
							{
								filenameShort = filenameShort.substring(i+1);
							}
						}
						
						Notification notification = getNotificationBuilder()
								.setContentText(filenameShort)
								.setProgress((int)totalBytes, (int)bytesRead, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.ixlevan.usaindiana.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// The same counting rule as for DOWNLOADED, but here the pending entry is removed
				// only inside the counted case.
				String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
				
				if((fromURI != null) && (fromURI.length() > 0))
				{
					if(thisCurrentFile || currentCache.isAvailable(fromURI))
					{
						currentCache.setStatus(fromURI, CacheState.CANCELLED);
						boolean isPendingDownload = isPendingDownload(fromURI);
	
						if(thisCurrentFile || isPendingDownload)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);
								
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloadCount--;
							
							if(activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
			
								saveCurrentCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.ixlevan.usaindiana.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");

				if((fromURI != null) && (fromURI.length() > 0))
				{
					if(thisCurrentFile || currentCache.isAvailable(fromURI))
					{
						currentCache.setStatus(fromURI, CacheState.ERROR);
	
						String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
						
						if((errorMessage != null) && (errorMessage.length() > 0))
						{
							// the error message is passed on in the file extra
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixlevan.usaindiana.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
	
						boolean isPendingDownload = isPendingDownload(fromURI);
						
						if(thisCurrentFile || isPendingDownload)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);
								
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloadCount--;
							
							if(activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
			
								saveCurrentCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads recorded in another cache file. The current map is not
	 * touched. The counter goes down only when the key is still pending, that is when the
	 * downloader receiver did not already count it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaindiana.extra.KEY");
				
				if((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.ixlevan.usaindiana.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
					
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT");
						
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException cex)
							{
							}
						}
					}
					
					boolean isPendingDownload = isPendingDownload(key);
					
					boolean decrementDownloadCount = isPendingDownload;
					
					if(decrementDownloadCount)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
					}
					
					broadcastDownloaded(key, path);
					
					if(decrementDownloadCount)
					{
						activeDownloadCount--;
						
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
		
							saveCurrentCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaindiana.extra.KEY");
				
				if((key != null) && (key.length() > 0))
				{
					boolean isPendingDownload = isPendingDownload(key);
					
					if(isPendingDownload)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						activeDownloadCount--;
						
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
		
							saveCurrentCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaindiana.extra.KEY");
				
				if((key != null) && (key.length() > 0))
				{
					boolean isPendingDownload = isPendingDownload(key);
					
					if(isPendingDownload)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						activeDownloadCount--;
						
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
		
							saveCurrentCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns CacheItem.empty() when there is no current map.
	 */
	public final CacheItem getCacheItem(String key)
	{
		CacheItem item = CacheItem.empty();
		
		if(currentCache != null)
		{
			item = currentCache.getItem(key);
		}
		
		return item;
	}
	
	/**
	 * Like the getters below, this returns false or an empty string when there is no current map.
	 */
	public final boolean isCacheItemAvailable(String key)
	{
		boolean available = false;

		if(currentCache != null)
		{
			available = currentCache.isAvailable(key);
		}
		
		return available;
	}

	public final boolean hasCacheFile(String key)
	{
		boolean isCached = false;

		if(currentCache != null)
		{
			isCached = currentCache.isCached(key);
		}
		
		return isCached;
	}

	public final String getCacheFilePath(String key)
	{
		String path = "";

		if(currentCache != null)
		{
			path = currentCache.getFilePath(key);
		}
		
		return path;
	}

	public final String getCacheTempPath(String key)
	{
		String path = "";

		if(currentCache != null)
		{
			path = currentCache.getTempPath(key);
		}
		
		return path;
	}

	public final String getCacheDirectory()
	{
		String path = "";

		if(currentCache != null)
		{
			path = currentCache.getDirectory();
		}
		
		return path;
	}

	/**
	 * Every broadcast here goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process that register a matching filter get it.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", key);
		intent.putExtra("com.ixlevan.usaindiana.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", key);
		intent.putExtra("com.ixlevan.usaindiana.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends no ERROR_MESSAGE and an empty FILE extra. The download error path puts its message in
	 * FILE, and broadcastErrorMessage sends both the message and the key, so receivers must check
	 * both extras.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", key);
		intent.putExtra("com.ixlevan.usaindiana.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Example: a change stamped at 5000 ms and a save at 4000 ms gives true. Once a SAVED arrives
	 * at 6000 ms it gives false until the next change.
	 */
	private boolean isCacheChanged()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Always saves the current map. setCurrentFile calls it before switching, so the outgoing map
	 * is saved under the outgoing name. A null or empty name does nothing.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, currentCache);
	}

	/**
	 * Attached to each map that becomes current. Every status change stamps lastChangeTime, is
	 * broadcast as STATUS_CHANGE, and is passed on to listener when one is set.
	 */
	private ServiceHolder.Listener cacheStatusListener = new ServiceHolder.Listener()
	{
		public final void onStatusChanged(String key, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			
			broadcastStatusChanged(key, status);
			
			if(listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};
	
	final void broadcastStatusChanged(String key, CacheState status)
	{
		// Sends the enum constant's name, such as "DOWNLOADED", which receivers can turn back with
		// CacheState.valueOf.
		String statusName = status.name();
		
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.STATUS", statusName);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private ServiceHolder.Listener listener;

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is created for each bind and typed to this service, so clients can call its
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, not onBind, when clients bind again.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set first, because the receivers registered below and all broadcast methods depend on
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		CachePrefs.setContext(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration. Its
			// id matches the one the notification builder uses.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a map removed by onDestroy or the shared EMPTY map with a fresh one.
		if((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
		{
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
		}

		currentCache.statusListener = cacheStatusListener;

		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlevan.usaindiana.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlevan.usaindiana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlevan.usaindiana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlevan.usaindiana.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				
				// No save counts as in progress for a newly registered receiver.
				savingFilename = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				
				loadingFilename = "";
			}
		}
		
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlevan.usaindiana.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	final void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", key);
		intent.putExtra("com.ixlevan.usaindiana.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * START and SET_ITEM only start the service. A missing FILENAME for saves or loads falls back
	 * to the current file. START_NOT_STICKY lets the system leave the service stopped after
	 * killing it unless start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals("com.ixlevan.usaindiana.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.ixlevan.usaindiana.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
			
			if((filename == null) || (filename.length() == 0))
			{
				if((currentFilename != null) && (currentFilename.length() > 0))
				{
					filename = currentFilename;
				}
			}
			
			// With ONLY_IF_CHANGED set, the save runs only if a change was recorded after the last
			// completed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.ONLY_IF_CHANGED", false);
			
			if(!onlyIfChanged || isCacheChanged())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.ixlevan.usaindiana.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixlevan.usaindiana.extra.FILENAME");
			
			if((filename == null) || (filename.length() == 0))
			{
				if((currentFilename != null) && (currentFilename.length() > 0))
				{
					filename = currentFilename;
				}
			}
			
			startLoader(filename);
		}
		else if(action.equals("com.ixlevan.usaindiana.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD"))
		{
			String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT");
			
			downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.ixlevan.usaindiana.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.ixlevan.usaindiana.extra.FROM_URI");
			
			deleteCacheFile(fromURI);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so results of loads, saves and downloads still running
		// are no longer handled by this instance.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before the final save keeps startSaver's duplicate check
			// from dropping it. The SAVED reply will not be heard here.
			savingFilename = "";
		}
		
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCacheIfChanged();
		
		if(currentCache != null)
		{
			// Detached so the map, which can stay in the static registry, no longer calls back
			// into this destroyed service.
			currentCache.statusListener = null;
			currentCache.listener = null;
		}
		
		currentCache = null;
		
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		// Only defers to the superclass; no cache state is saved or released here.
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onLowMemory()
	{
		// Only defers to the superclass; the current map and the registry are kept.
		super.onLowMemory();
	}

}
