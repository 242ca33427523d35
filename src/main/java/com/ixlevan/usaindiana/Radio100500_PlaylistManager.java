/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the loaded playlist with tracks from string-array resources, and saving it.
 * Callers send ACTION_* intents and get local broadcasts back carrying the filename, the playlist
 * id or a status name. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static readStatus and is* helpers work without the service. Load and
 * expand results go into the static loadedPlaylist, which later expand and save requests read.
 * Cancel intents are caught in onStartCommand on the main thread.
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

public class Radio100500_PlaylistManager extends IntentService {
		
	/**
	 * PREFIX also names the shared preferences file that holds the status.
	 */
	private static final String PREFIX = "com.ixlevan.usaindiana.Radio100500.PlaylistManager";

	// intent extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana.PlaylistManager";

	static final String ACTION_LOAD                      = PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND                    = PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE                      = PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL                    = PREFIX + ".action.CANCEL";

	static final String BROADCAST_ERROR                  = PREFIX + ".broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED        = PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED    = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED      = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED         = PREFIX + ".broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME                   = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/**
	 * A value of zero or less turns the age check off; when the extra is absent, loads use one
	 * day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS                     = EXTRA_PREFIX + ".extra.STATUS";

	static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// keys in shared preferences
	private static final String PREF_STATUS              = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist; the service replaces it only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;
        
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save; onStartCommand and onDestroy cancel whichever loader or
	 * expander is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio100500_PlaylistManager() {
		super("Radio100500_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio100500_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age skips the staleness check, so the file is used however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; every other path returns null and leaves the reason in status. A cancelled
	 * load matches neither branch, so status stays LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist pl = null;
			try {
				// Taken before loading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					long modified = loader.timestamp;
					long age = now - modified;
					// Example: with the one-day default of 86400000 ms and a file modified two
					// days ago, age is 172800000, so status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before the caller stores the playlist in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return pl;
		}
		return null;
	}

	/**
	 * Reads the last status written by any instance; with no stored entry it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast; an IOException does too, after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && "".equals(filename) == false) {
				setStatus(PlaylistStatus.SAVING);
				// Saving reuses the loader type, built around the given playlist, and makes it the
				// current loader, which onDestroy leaves running while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every transition goes through here so the field and the stored value stay in step; commit()
	 * writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(Radio100500_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio100500_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this; a null filename
	 * or id is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {		
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so the write in progress can finish; a loader
		// that is loading and a running expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty name still passes
				// through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel during loading gives
					// CANCELLED_LOADING even if a playlist came back; an expander left cancelled
					// by an earlier expand in this instance counts too.
					if (cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();

							broadcast.setAction(Radio100500_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so receivers
							// can fetch the playlist through getLoadedPlaylist.
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(Radio100500_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio100500_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();

						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_STATUS tells
						// receivers which one.
						broadcast.setAction(Radio100500_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(Radio100500_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist; with none, it ends
				// as ERROR_EXPANDING with no id in the broadcast.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id defaults to 0 when the extra is missing, so callers need to pass all
					// four, because every one is looked up with getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which does not equal "", so only an explicitly
					// empty name blocks the save; a null name reaches savePlaylist and ends as
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(savePlaylistFilename) == false &&
							intent.getBooleanExtra(Radio100500_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist;
					// A cancel received earlier in this instance stops expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander takes the current playlist's metadata, and
								// expand() adds the tracks of the resource arrays.
								expander.source = playlist.source;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}

					// A cancel during expand() wins over a built result, so the playlist is
					// neither stored nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: status EXPANDED is written, AudioService is told, loadedPlaylist
						// is replaced and the broadcast is sent, and only then does the optional
						// save run, so its SAVED or error broadcast comes after EXPANDED.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();

							broadcast.setAction(Radio100500_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(Radio100500_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, savePlaylistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each intent before it is queued, so a cancel can reach work
	 * already running on the worker thread; the cancel intent is still passed on and is then
	 * ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
