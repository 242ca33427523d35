/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers such as isLoadingOrExpanding
 * can answer from any component without a service instance. Save and expand work on a playlist
 * held in a static field, which a successful load or expansion, or setCurrentPlaylist, sets.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the active loader
 * or expander while the worker is still busy; the worker checks those flags after the work
 * returns.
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

public class Radio100501_PlaylistManager extends IntentService {

	/**
	 * getPrefix() is a method returning a literal, so these initializers can use it even though
	 * they run before the fields below; it yields the same prefix as BCAST_PREFIX.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana.";
	private static final String BCAST_PREFIX = EXTRA_PREFIX.concat("Radio100501.PlaylistManager.");

	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	public static final String BCAST_ERROR = BCAST_PREFIX.concat("broadcast.ERROR");

	// Default maximum age of a saved playlist (one day).
	private static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Keys for extras that are read from request intents and written into outgoing broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PROPERTY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; a later request in the same process still finds it.
	 */
	private static Playlist currentPlaylist;

	
	public Radio100501_PlaylistManager() {
		super("Radio100501_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check; a load intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100501_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.  Setting 'maxAgeMillisecs' to 0 (or less), will cause the
	 * 'loadPlaylist' method to load the playlist regardless of age.  A playlist that is older
	 * than 'maxAgeMillisecs' will be considered stale, and will not be loaded.
	 * @param filename The file containing the playlist to load.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, of a 'fresh' playlist.
	 * @return A loaded Playlist object, if the load succeeded, or null, if the load failed or if
	 * the playlist is deemed stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// 'then' is taken before reading, so the time spent reading is not counted.
				// Example: with maxAgeMillisecs 86,400,000 and a timestamp two hours earlier, the
				// age is 7,200,000 and the playlist is FRESH.
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = then - loader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less accepts any age;
					// otherwise the age must lie from 0 to maxAgeMillisecs, and a timestamp later
					// than 'then' counts as STALE.
					if (maxAgeMillisecs <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillisecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told on this worker thread, before onHandleIntent stores
						// the playlist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else 
						setStatus(PlaylistStatus.STALE);
				}
				else {
					// A cancelled read does not change the status; a failed read sets ERROR_LOADING.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes and returns UNKNOWN if nothing is
	 * stored; a stored name must match a PlaylistStatus constant or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaindiana.Radio100501.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PROPERTY_STATUS)) {
			String value = prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	public static String getPrefix() {
		return "com.ixlevan.usaindiana.Radio100501.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later ACTION_SAVE and ACTION_EXPAND requests work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
	 * otherwise the status goes SAVING, then SAVED or ERROR_SAVING. The wrapping loader sits in
	 * 'loader' while the status is SAVING, which is what makes onDestroy leave it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	// Records 'status' and persists it in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field must be set before broadcastError runs, because that method copies it into the
		// error broadcast.
		this.status = status;
		saveStatus(PROPERTY_STATUS, status);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100501.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first; the filename and playlist ID are attached only when they
		// are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, and IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running save is not cancelled, so it can finish; pending or running loads and
		// expansions are. This runs when the queue empties and also after stopSelf from a cancel
		// request.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a one-day limit applies.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins over the load result, so a load that finished after a
					// cancel request still reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces currentPlaylist; a failed one leaves the
						// previous playlist in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				// Expansion needs a base playlist from an earlier load, expansion or
				// setCurrentPlaylist.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = basePlaylist;
				String basePlaylistID = basePlaylist.id;
				// All four resource IDs are needed: a missing one defaults to 0, which names no
				// resource, so getStringArray would throw Resources.NotFoundException.
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here; a null filename with the flag set
				// still tries to save and ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// 'cancelled' is never reset, so once a cancel request reaches this instance,
				// every later expansion it handles stops here.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistID);
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the base playlist's ID, folder, description,
							// author, category and source, and its tracks come from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander == null) {
								playlist = null;
							}
							else {
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.source = playlist.source;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						else {
							playlist = null;
						}
					}
				}

				// A cancel during expand() takes priority over whatever build() returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist before it becomes currentPlaylist
					// and before the broadcast.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The expanded playlist is saved, so the status runs EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING, and the EXPANDED broadcast goes out before the save
					// broadcast.
					if (saveAfterExpanding) 
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel can flag
			// a loader or expander that the worker is in the middle of running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
