/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static query helpers can check
 * progress from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field that getCurrentPlaylist exposes, and the expand and save actions work on that
 * playlist, so a load or setCurrentPlaylist call must come first. Cancel intents are caught in
 * onStartCommand on the main thread, before queueing, so they can flag the loader and expander
 * while a request is still running.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100527_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences key under which setStatus stores the status name and readStatus reads it
	 * back.
	 */
	private static final String STATUS_STATE = "STATUS";

	/**
	 * Latest status of this instance; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before they are sent. Volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The loader for the current playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The expander for the current playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set to <code>true</code> if playlist loading or expanding has been
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The last loaded playlist.
	 */
	private static Playlist lastLoadedPlaylist;
	
	public Radio100527_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Radio100527_PlaylistManager");
	}
	
	/**
	 * Every action and broadcast name used here starts with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {	
		return "com.ixlevan.usaindiana.Radio100527.PlaylistManager."; //$NON-NLS-1$
	}
	
	/**
	 * Static, so the playlist outlives each service instance and stays visible to other classes
	 * between requests.
	 */
	static Playlist getCurrentPlaylist() {
		
		return lastLoadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		lastLoadedPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist with status FRESH, or null when the load was cancelled, failed, was
	 * stale or threw. Each null case except cancellation leaves a matching status for
	 * onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Held in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {

			try {

				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename); 

				// A cancel leaves the status unchanged; the caller's cancellation check decides what
				// gets reported.
				if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
				
				long age = currentTimeMillis - playlistLoader.timestamp;
				
				// Example: timestamp 1000 and now 5000 give age 4000, which is stale when
				// maxAgeMillis is 3000. A negative age, from a timestamp ahead of the clock, is
				// also stale. A maxAgeMillis of 0 or less skips the check.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// The audio service is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) { 

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all count as failure and give
	 * ERROR_SAVING with an ERROR broadcast. Otherwise the result is SAVED with a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = true;
		
		if(playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$

			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader == null) return;
			
			try {
				
				playlistLoader.save(this, filename);

			} catch (IOException e) {

				e.printStackTrace();
				saved = false;
			}
		}
		else {
			
			saved = false;
		}
		
		if(saved) {

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} else {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		
		// Every status change is persisted with a synchronous commit, so readStatus called from
		// another component right afterwards sees the new value.
		this.status = status;
		
		saveStatus(STATUS_STATE, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		// This preferences name must match the one in readStatus.
		sharedPreferences = getSharedPreferences("com.ixlevan.usaindiana.Radio100527.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {

			editor = sharedPreferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;
		
		sharedPreferences = contextWrapper.getSharedPreferences("com.ixlevan.usaindiana.Radio100527.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_STATE)) {

			String statusName = sharedPreferences.getString(STATUS_STATE, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		// Reads the persisted status, not the field, so after a run ends it still reports the last
		// stored status.
		PlaylistStatus status = readStatus(contextWrapper);
		
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {	
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {	
		
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {

		Intent intent = new Intent(packageContext, Radio100527_PlaylistManager.class);
		intent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.LOAD");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, whereas an intent without
		// this extra gets the 86400000 ms (24 hour) default.
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent intent;

		intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status field as the error reason, so callers must call setStatus first;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent;

		intent = new Intent();
		intent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast sends through this instance, so it must be set before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A save in progress is left running. Only a pending or running load is marked cancelled,
		// by writing the loader's state directly.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {

			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
				
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(playlistExpander != null) {
			
			if(playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction();

			if ("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;

				final String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if(filename == null || "".equals(filename)) { //$NON-NLS-1$
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// If a cancellation request was received, or playlist loading/expanding
				// was cancelled, report the cancellation.
				
				if(cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

					// This check comes before the null test, so a cancelled load, which also
					// returns null, is reported as CANCELLED_LOADING rather than
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				// If the playlist couldn't be loaded, broadcast a "playlist not loaded"
				// message with the current status.

				if(playlist == null) {

					Intent playlistNotLoadedIntent = new Intent();
					
					playlistNotLoadedIntent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);	

					return;
				}

				// Broadcast a "playlist loaded" message.
				
				if(playlist != null) {

					Intent playlistLoadedIntent = new Intent();
					
					playlistLoadedIntent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist see
					// this playlist.
					lastLoadedPlaylist = playlist;
					playlistLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
					playlistLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					localBroadcastManager.sendBroadcast(playlistLoadedIntent);	
				}
				
			} else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				String filenameToSave;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources resources;
				String playlistId;
				boolean saveAfterExpanding;
				Playlist newPlaylist = null;

				// Expansion works on the last loaded playlist; without one it fails at once with
				// ERROR_EXPANDING.
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if(currentPlaylist != null) {
					
					playlistId = currentPlaylist.id;
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				// Each of the four ids must name a string-array resource; a missing extra gives 0,
				// for which getStringArray throws Resources.NotFoundException.
				filesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				filenameToSave = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
				
				// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than empty; a
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filenameToSave) //$NON-NLS-1$
						&& intent.getBooleanExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel that arrived before expansion started skips building the expander.
				if(cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(currentPlaylist != null) {
					
					resources = getResources();
					
					if(resources != null) {
						
						// Held in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder); 	
						
						if(playlistExpander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander is built from id and folder only, so the remaining
							// metadata is copied over here.
							playlistExpander.source = currentPlaylist.source;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;

							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation takes precedence over any result, so a cancelled expansion never
				// reports EXPANDED.
				if(playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(newPlaylist != null) {

					// The audio service is told, the shared playlist is replaced and
					// PLAYLIST_EXPANDED is sent before any save. A later save only moves the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if(newPlaylist != null) {
						
						Intent playlistExpandedIntent = new Intent();
						
						playlistExpandedIntent.setAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastLoadedPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						localBroadcastManager.sendBroadcast(playlistExpandedIntent);	
					}

					if(saveAfterExpanding) {

						savePlaylist(newPlaylist, filenameToSave);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
				// Saves the shared current playlist; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent reaches the worker queue, so a cancel can flag
		// the loader and expander of the request running in onHandleIntent. The cancelled flag
		// stays set for later intents this instance handles.
		if(intent != null && "com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;
			
			if(playlistLoader != null) {

				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(playlistExpander != null) {
				
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent's CANCEL branch takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
