package com.ixlevan.usaindiana;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists in the background.
 */
public class Radio100512_PlaylistManager extends IntentService {	
	private static final String ACTION_BASE = "com.ixlevan.usaindiana.Radio100512.PlaylistManager.action.";	
	
	/**
	 * Extra keys use this shorter prefix without "Radio100512.", so clients reading or writing
	 * extras must build their keys from it, not from ACTION_BASE.
	 */
	private static final String EXTRA_BASE = "com.ixlevan.usaindiana.PlaylistManager.extra.";	
		
	private static final String BROADCAST_BASE = "com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.";
	
	private static final String STATUS_PREF_KEY = "STATUS";	
	
	private static final String SHARED_PREFS_NAME = "com.ixlevan.usaindiana.Radio100512.PlaylistManager";

	/**
	 * Return the common prefix for actions and broadcasts.
	 * This can be used by clients for the purpose of creating IntentFilters.
	 * @return A string containing the prefix that can be used in constructing IntentFilters.
	 */
	public static String getActionPrefix() {
		// ACTION_BASE and BROADCAST_BASE both begin with this string, so it has to be kept in step
		// with them.
		return "com.ixlevan.usaindiana.Radio100512.PlaylistManager.";
	}
		
	/**
	 * Static, so it is shared with the static accessors and outlives a destroyed service instance
	 * within the process.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;		
	
	private volatile boolean cancelled;
	
	/**
	 * broadcastError reads this field, so setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Radio100512_PlaylistManager() {
		super("Radio100512_PlaylistManager");
	}

	// ************** client-facing utility methods **************

	/** 
	 * Create an intent suitable for starting a playlist load
	 * @param context A context that can access the application's package.
	 * @param fileName The name of the playlist file to load.
	 * @return An intent that can be passed to startService.
	 */	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_BASE+"LOAD", null, context , Radio100512_PlaylistManager.class);
		intent.putExtra(EXTRA_BASE+"FILENAME", fileName);
		// A max age of 0 disables the staleness check; the one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_BASE+"MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// ************** operations host service calls on playlist **************
	
	/**
	 * Load a playlist in background.
	 * @param fileName The name of the playlist file.
	 * @param maxAgeMillis The maximum age in milliseconds that a pre-existing 
	 * playlist may have. If it is older than this (or its date lies in the future), 
	 * the playlist is treated as stale. A value of zero or less disables the check.
	 * @return A playlist read from storage.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null when the file is stale, missing or unreadable, or when the read was
		// cancelled or failed. Cancel leaves the status unchanged, normally LOADING.
		Playlist savedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) return null;

		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		try {
			// Taken before the read, so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);

			if (!loader.isCancelled() && !loader.hasFailed()) {

				long ageMillis = now - loader.timestamp;

				// For example, with maxAge 86400000 and a file modified 90000000 ms earlier, the
				// playlist is stale. A negative age, meaning a future timestamp, is also stale.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {

					savedStatus = PlaylistStatus.STALE;
					setStatus(savedStatus);
					return savedPlaylist;			
				}

				savedPlaylist = loader.getPlaylist(this);
				
				savedStatus = PlaylistStatus.FRESH;
				setStatus(savedStatus);		

				// Reached only for a fresh playlist.
				AudioService.onPlaylistLoaded(savedPlaylist);
			} else if (loader.hasFailed()) {
				savedStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(savedStatus);
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay ahead of
			// the IOException catch.
			savedStatus = PlaylistStatus.NOT_FOUND;
			setStatus(savedStatus);
		} catch (IOException e) {
			e.printStackTrace();
			savedStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(savedStatus);
		}
		return savedPlaylist;
	}

	/**
	 * Read the saved status of the playlist manager from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs !=  null && prefs.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	/** 
	 * Set the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		// Persisted so the static readers, which have no service instance, see the same value.
		persistStatus(STATUS_PREF_KEY, status);			
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets a cancel from onStartCommand reach this write.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;

		try {
			
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
		}
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs ==  null) return;
		
		Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(key, status.name());
		// commit writes synchronously; it runs on the worker thread.
		editor.commit();
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_BASE+"PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_BASE+"FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_BASE+"ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_BASE+"STATUS", status.name());		
		if (fileName !=  null) {
			broadcastIntent.putExtra(EXTRA_BASE+"FILENAME", fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_BASE+"PLAYLIST_ID", id);	
		}
        broadcaster.sendBroadcast(broadcastIntent);
	}
		
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;		
	}
		
	/**
	 * Reads the persisted status, not the field, so it works from any component.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	 

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// ************** lifecycle methods **************
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {		
		// A loader is not cancelled while saving, so a write in progress can finish. The expander
		// is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		super.onDestroy();		
	}
		
	/**
	 * Dispatch incoming intents based on action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent == null) return;
		final String action = intent.getAction();
		String id = "";
		
		if ((ACTION_BASE+"LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String fileName = intent.getStringExtra(EXTRA_BASE+"FILENAME") ;
			// The default of 86400000 ms is 24*60*60*1000, one day. createLoadIntent always
			// supplies 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_BASE+"MAX_AGE_MILLISECS", 86400000L); 
			
			if (fileName == null || "".equals(fileName)) { 			
				setStatus(PlaylistStatus.ERROR_LOADING);			
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, maxAge);

			// The cancel test comes first, so a cancelled load reports CANCELLED_LOADING even if a
			// playlist was read. The cancelled flag is never cleared in this class, so later
			// intents to this instance also see it.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) { 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);				
				return;

			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_BASE+"PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// make the loaded playlist current before notifying clients
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_BASE+"FILENAME", fileName);
					broadcastIntent.putExtra(EXTRA_BASE+"PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
				}
			}  else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_BASE+"PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_BASE+"STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_BASE+"FILENAME", fileName);
                broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if ((ACTION_BASE+"EXPAND").equals(action)) {					
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;
			// Expansion works on the current in-memory playlist, not on a file.
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			boolean saveAfterExpanding = false;
			if (unexpandedPlaylist != null) {
				id = unexpandedPlaylist.id; 
			}
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);			
				broadcastError(null, null);
				return;
			}
			// A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
			// for it, so all four ids must be supplied.
			int filesResource = intent.getIntExtra(EXTRA_BASE+"FILES_RES_ID", 0);
			int titlesResource = intent.getIntExtra(EXTRA_BASE+"TITLES_RES_ID", 0);
			int descriptionsResource = intent.getIntExtra(EXTRA_BASE+"DESCRIPTIONS_RES_ID", 0);
			int typesResource = intent.getIntExtra(EXTRA_BASE+"TRACK_TYPES_RES_ID", 0);

			String fileName = intent.getStringExtra(EXTRA_BASE+"FILENAME") ;

			// A null file name also passes this test; savePlaylist then reports ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_BASE+"SAVE_AFTER_EXPANDING", false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {

				Resources resources = getResources();
				if (resources != null) {
				
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);

					if (expander != null) {

						String[] files = resources.getStringArray(filesResource);
						String[] titles = resources.getStringArray(titlesResource);
						String[] descriptions = resources.getStringArray(descriptionsResource);
						String[] types = resources.getStringArray(typesResource);
								
						expander.description = unexpandedPlaylist.description;  
						expander.source = unexpandedPlaylist.source;  
						expander.author = unexpandedPlaylist.author;
						expander.category = unexpandedPlaylist.category; 
						expandedPlaylist = expander
							.expand(files, titles, descriptions, types)
							.build();
					}
				}
			} 
			
			// The cancel test comes before the result test, so a cancelled expansion never becomes
			// the current playlist.
			if ( expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Receives the expanded playlist, before loadedPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_BASE+"PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// make the expanded playlist current before notifying clients
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_BASE+"PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving comes after the EXPANDED broadcast, so clients see EXPANDED before
				// SAVING.
				if (saveAfterExpanding) {	              
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);			
				broadcastError(null, id);
			}

		} else if ((ACTION_BASE+"SAVE").equals(action)) {				

			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();					
			String fileName = intent.getStringExtra(EXTRA_BASE+"FILENAME") ;						

			savePlaylist(playlist, fileName); 

		} else if ((ACTION_BASE+"CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Handle the cancel action right away: mark the service as cancelled,
	 * cancel any running load, save or expansion and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { 
			final String action = intent.getAction();
			// IntentService handles queued intents one at a time on a worker thread, so cancel is
			// acted on here to reach the running job. The intent is still passed to super and is
			// then ignored in onHandleIntent.
			if ((ACTION_BASE+"CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
