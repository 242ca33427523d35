/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome to local broadcast receivers. ACTION_LOAD reads a file through loadPlaylist; a
 * success becomes the static currentPlaylist. ACTION_EXPAND builds a new playlist from that
 * current playlist and four string-array resources, hands it to AudioService, replaces
 * currentPlaylist and can then call savePlaylist. ACTION_SAVE writes currentPlaylist to a file.
 * ACTION_CANCEL is handled in onStartCommand so that it reaches a running loader or expander.
 * setStatus keeps every status change both in a volatile field, which is copied into error
 * broadcasts, and in SharedPreferences, which the static readers consult.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlevan.usaindiana.Playlist.PlaylistExpander;
import com.ixlevan.usaindiana.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100520_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names only; the extras use a different prefix, so receivers
	 * must use these constants rather than build the names.
	 */
	public static String getActionPrefix() { return "com.ixlevan.usaindiana.Radio100520.PlaylistManager."; }
	
	// actions
	public static final String ACTION_LOAD 					= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND 				= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE 					= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL 				= getActionPrefix() + "action.CANCEL";
	
	// broadcast messages (sent through the LocalBroadcastManager)
	public static final String BROADCAST_PLAYLIST_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED 	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 				= getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// extras
	public static final String EXTRA_STATUS 				= "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME 				= "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	/**
	 * Only createLoadIntent sets this extra, and it sets it to 0, which turns off the age test in
	 * loadPlaylist; when it is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS 		= "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID 			= "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID 			= "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 			= "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// shared preferences holding the last known status
	private static final String PLAYLIST_MANAGER 			= "com.ixlevan.usaindiana.Radio100520.PlaylistManager";
	private static final String STATUS 						= "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError copies this into EXTRA_STATUS, so each path calls setStatus before it
	 * broadcasts an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;				// the current status, which may or may not have been successful
	private volatile PlaylistLoader loader;										// loads and saves playlists
	private volatile PlaylistExpander expander;									// expands the current playlist from resource arrays
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so once set it marks every later LOAD or EXPAND on this instance as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	// the current playlist
	private static Playlist currentPlaylist;

	public Radio100520_PlaylistManager()
	{
		super("Radio100520_PlaylistManager");
		return;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast helpers use this, so no broadcast can be sent before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService calls onStartCommand on the main thread, while onHandleIntent works
		// through queued intents one at a time; checking CANCEL here lets it act on work already
		// running, and super still queues the intent, which onHandleIntent then ignores.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// cancel the loader and/or the expander
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy()
	{
		// savePlaylist sets SAVING before it creates its loader, so during a save that loader is
		// left running; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			// cancel a running loader unless a save is in progress
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;		// cancel it
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;
			Playlist expandedPlaylist;
			Intent i;
			
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename check, so isLoadingOrExpanding reports true as
				// soon as a load starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load has returned, so a cancel wins over any result and
					// currentPlaylist stays unchanged; the expander may remain from an earlier
					// EXPAND, so its cancelled state counts too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result means missing, stale, unreadable or failed; loadPlaylist
						// has already set NOT_FOUND, STALE or ERROR_LOADING, and that status goes
						// out in EXTRA_STATUS so receivers can tell the cases apart.
						if (playlist == null)
						{
							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
				    		i.putExtra(EXTRA_STATUS, status.name());
				    		i.putExtra(EXTRA_FILENAME, filename);
				    		// send the broadcast
				    		broadcastManager.sendBroadcast(i);
						}
						else if (playlist != null && filename != null && !"".equals(filename))
				    	{
							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Assigned before the broadcast goes out, so a receiver that calls
				    		// getCurrentPlaylist gets the new playlist.
				    		currentPlaylist = playlist;
				    		i.putExtra(EXTRA_FILENAME, filename);
				    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		// send the broadcast
				    		broadcastManager.sendBroadcast(i);
				    	}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once here, so a setCurrentPlaylist call during the
				// expansion does not change which playlist is expanded.
				final Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				String filename;
				
				if (sourcePlaylist != null)
				{
					sourcePlaylistId = sourcePlaylist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save is skipped for an empty filename even when the flag is true; a null
					// filename with the flag true still reaches savePlaylist, which then sets
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					expandedPlaylist = null;
					// This only catches a cancel that arrived before the expansion started; a
					// later cancel is caught through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel this run; id and folder go to the constructor, and the
								// remaining metadata is copied just below.
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								
								if (expander != null)
								{
									// resource arrays describing the tracks
									final String[] filesArray = res.getStringArray(filesResId);
									final String[] titlesArray = res.getStringArray(titlesResId);
									final String[] descriptionsArray = res.getStringArray(descriptionsResId);
									final String[] trackTypesArray = res.getStringArray(trackTypesResId);
									
									expander.description = sourcePlaylist.description;
									expander.source = sourcePlaylist.source;
									expander.category = sourcePlaylist.category;
									expander.author = sourcePlaylist.author;
									
									// expand the playlist
									expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
				
					// A cancel takes priority over any playlist the expander returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	i.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = expandedPlaylist;
					    	i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	// send the broadcast
					    	broadcastManager.sendBroadcast(i);
						}
						
						if (saveAfterExpanding)
						{
							// This runs on the same worker thread, so the status goes EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING, and a second broadcast
							// follows the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist, or a null or empty filename, ends in an ERROR_SAVING
				// broadcast.
				savePlaylist(currentPlaylist, filename);
	    	}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
	    	}
		}
		return;
	}
	 
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio100520_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (i);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		// The static readers use the persisted status, so they work when no service instance
		// exists; see the warning on readStatus.
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return (currentPlaylist); }

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
		return;
	}
	
	// static helper methods
	//
	// return whether the current status is LOADING or EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// get the last stored playlist status
	// !WARN
	// the playlist status persists through termination of the app (by the Android runtime or user)
	// later, the status may be wrong!
	// e.g. could be stuck on LOADING status, even though no load is currently in process
	// callers should treat this as the "last known" status
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// A missing key gives UNKNOWN; a stored name that matches no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences sharedPref = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS))
		{
			String statusString = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return (status);
	}
	
	// private helper methods
	
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and the preference feeds readStatus, so both are updated
		// together.
		this.status = status;
		storeStatus(STATUS, status);
		return;
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor edit = sharedPref.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
		return;
	}

	// load a playlist file; returns null if it is missing, stale, cancelled or unreadable
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Replacing the field lets onStartCommand and onDestroy reach this loader while load runs.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// read the file into a Playlist object

				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
		    	if (!loader.isCancelled() && !loader.hasFailed())
		    	{
		    		final long age = now - loader.timestamp;
		    		// Example with the one-day default of 86,400,000 ms: a timestamp 2 hours old
		    		// gives age 7,200,000, which is FRESH; 30 hours old is STALE and null is
		    		// returned; a future timestamp gives a negative age and is also STALE.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
		    		{
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			// hand the loaded playlist to the audio service
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    		{
		    			setStatus((PlaylistStatus.STALE));
		    		}
		    	}
		    	else if (loader.hasFailed())
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			}
			catch (FileNotFoundException fe)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	// save a playlist to the given file
    private void savePlaylist(final Playlist playlistToSave, final String savedFilename)
    {
    	// Bad input skips straight to the ERROR_SAVING path at the end.
    	final boolean bad = (playlistToSave == null || savedFilename == null || "".equals(savedFilename));

    	if (!bad)
    	{
    		setStatus(PlaylistStatus.SAVING);

    		// The save loader replaces the field; because the status is SAVING, onDestroy does not
    		// cancel it.
    		loader = new PlaylistLoader(playlistToSave);

    		if (loader == null)
    		{
    			return;
    		}
    		
	    	try
	    	{
	    		loader.save(this, savedFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// send the broadcast message - playlist saved
				broadcastSaved(savedFilename);
				// Returning here skips the error path, so code after the try is reached only for
				// bad input or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFilename, null);
    	return;
    }
    
	// broadcast helpers
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String currentPlaylistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The value comes from the status field, so callers set the status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
