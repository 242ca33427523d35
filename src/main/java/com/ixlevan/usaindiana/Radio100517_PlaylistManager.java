package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @desc Background service for loading, expanding and saving playlists.
 */
public class Radio100517_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance of the service. EXPAND and SAVE work on this playlist, so a LOAD
	 * must succeed, or setLastPlaylist be called, before they have anything to use.
	 */
	private static Playlist lastPlaylist;

	/**
	 * @return an intent which can be used to load the specified playlist file,
	 *         with no limit on the age of the file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
		                           context, Radio100517_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
		                filename);
		// A max age of 0 turns the age check off. Leaving the extra out gives a one-day limit
		// instead.
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                0L);
		return intent;
	}

	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * @param lastPlaylist
	 *            the lastPlaylist to set
	 */
	static void setLastPlaylist(Playlist lastPlaylist)
	{
		Radio100517_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the persisted status rather than the field, so callers without a service instance
		// still see the last state after the service stops. A stored name that matches no constant
		// makes valueOf throw.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlevan.usaindiana.Radio100517.PlaylistManager",
		                                                 Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS")))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
														PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return true if a playlist is currently being expanded; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if(status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Determines if a playlist is currently being loaded or expanded.
	 * 
	 * @return true if a playlist is currently being loaded or expanded; false
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if((status == PlaylistStatus.LOADING) ||
		   (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Determines if a playlist is currently being saved or expanded.
	 * 
	 * @return true if a playlist is currently being saved or expanded; false
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if((status == PlaylistStatus.SAVING) ||
		   (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		return result;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted as well as kept in the field, so the static getters and later instances see
		// it.
		saveStatus("STATUS", status);
	}

	/**
	 * @return com.ixlevan.usaindiana.Radio100517.PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlevan.usaindiana.Radio100517.PlaylistManager.";
	}

	public Radio100517_PlaylistManager()
	{
		super("Radio100517_PlaylistManager");
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because IntentService queues intents and runs them one at a time.
		// In onHandleIntent it would only arrive after the running job had finished.
		if((intent != null) &&
		   ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			// Never cleared for this instance, so later LOAD and EXPAND intents handled by it also
			// end as cancelled.
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only the load and parse stages are cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) &&
		   (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if(intent != null)
		{
			String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day are treated as stale.
				long maxAge = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                  DateUtils.DAY_IN_MILLIS);
				if((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Any one of these counts as a cancel: the service flag, the loader, or an
					// expander left over from an earlier EXPAND.
					if((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
					   ((expander == null) || (!expander.isCancelled())))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								// Broadcast an event to indicate that the playlist has been loaded
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces lastPlaylist.
								lastPlaylist = playlist;
								loadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
								                      filename);
								loadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID",
								                      playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// Broadcast an event to indicate that the playlist could not be loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() +
							                          "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Whatever loadPlaylist left is sent here: STALE, NOT_FOUND or
							// ERROR_LOADING. This lets receivers tell the causes apart.
							notLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS",
							                         status.name());
							notLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
							                         filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist kept from the last load, not a file.
				playlist = lastPlaylist;
				if(playlist != null)
				{
					String playlistID = playlist.id;
					Playlist expandedPlaylist = null;
					// All four array IDs are required. A missing extra leaves 0, which names no
					// resource, and getStringArray then throws.
					int filesResID = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
					                                    0);
					int titlesResID = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
					                                     0);
					int descriptionsResID = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					                                           0);
					int trackTypesResID = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					                                         0);
					String saveFilename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving also requires SAVE_AFTER_EXPANDING. savePlaylist rejects a null or
					// empty name on its own.
					if(!"".equals(saveFilename)) save =
					   intent.getBooleanExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					                          false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id,
														playlist.folder);
							if(expander != null)
							{
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The expander is built from the id and folder only, so the other
								// metadata is copied across by hand.
								expander.source = playlist.source;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(filenames,
							                                         titles,
							                                         descriptions,
							                                         trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during addTracks or build wins even
					// if a playlist was built.
					if((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. lastPlaylist is
						// replaced by the expanded one only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null)
						{
							// Broadcast an event to indicate that the playlist has been expanded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() +
							                         "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID",
							                        expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saved after the broadcast, so receivers learn of the expansion before
						// the save result.
						if(save) savePlaylist(expandedPlaylist, saveFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
				// A null lastPlaylist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(lastPlaylist, filename);
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// No real work to do here; the real work is done 
				// in onStartCommand().
			}
		}
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 *            the name of the playlist file.
	 * @param maxCacheMillis
	 *            the maximum age, in milliseconds, of the playlist file. If
	 *            the file is older, it is not used. A value of 0 or less
	 *            means no limit.
	 * 
	 * @return the loaded playlist, or null if the playlist file was not
	 *         found or could otherwise not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file doesn't count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Null is returned; a cancel leaves the status LOADING, a failure sets ERROR_LOADING.
				if((loader.isCancelled()) || (loader.hasFailed()))
				{
					// No need to parse the playlist. Just return value of null.
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Negative when the file's time is in the future, which is treated as stale.
					// Example: with a limit of 86,400,000 ms and a file written 25 hours ago, age
					// is 90,000,000, so the file is STALE and not parsed.
					long age = now - loader.timestamp;
					if((maxCacheMillis > 0) && ((age < 0) || (age > maxCacheMillis)))
					{
						// If the specified age was greater than 0, then we need to check if
						// the cached age is within the requested age.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						// FRESH is set even when parse returns null.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a playlist to the specified file.
	 * 
	 * @param playlist
	 *            the playlist to save.
	 * @param filename
	 *            the name of the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader. onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// A null playlist, an empty name and an IOException all end here. Success sends only
		// PLAYLIST_SAVED.
		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
		                filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which operation failed and how.
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS",
		                status.name());
		if(filename != null)
		{
			intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
			                filename);
		}
		if(playlistID != null)
		{
			intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID",
			                playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100517.PlaylistManager",
		                                               Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread. Its result is not checked.
				editor.commit();
			}
		}
	}
}
