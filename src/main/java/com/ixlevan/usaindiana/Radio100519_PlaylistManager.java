/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept both in the volatile status
 * field and in private SharedPreferences, so the static getStatus helpers can report it to other
 * components without a service instance. A successful load or expansion replaces the static
 * current playlist and notifies AudioService, and expand and save then read that playlist as their
 * input. Cancel requests are handled in onStartCommand on the main thread, which marks the active
 * loader and expander cancelled while the worker may still be using them.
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

public class Radio100519_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME_PREFIX = "com.ixlevan.usaindiana.";
	private static final String PLAYLIST_CHANGE_ACTION_PREFIX = PACKAGE_NAME_PREFIX + "Radio100519.PlaylistManager.";

	static final String ACTION_LOAD_PLAYLIST = PLAYLIST_CHANGE_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_CHANGE_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_CHANGE_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_LOAD_OR_EXPAND = PLAYLIST_CHANGE_ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_CHANGE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_CHANGE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_CHANGE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_CHANGE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PLAYLIST_CHANGE_ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * Every action and broadcast name starts with this prefix, so a receiver can match all of them
	 * by prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_CHANGE_ACTION_PREFIX;
	}
	
	private static final String PLAYLIST_MANAGER_PREFS = "com.ixlevan.usaindiana.Radio100519.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance. It is replaced only through setCurrentPlaylist
	 * and the two broadcast-intent builders below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the enum name that
	 * saveStatus wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			String status = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager localBroadcastManager;
	
	public Radio100519_PlaylistManager() {
		super("Radio100519_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
	 * extra instead gets the one-day default (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio100519_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns null whenever no usable playlist results: stale, not found, failed or cancelled. The
	 * status set here records which case happened.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// The time is sampled before the load runs, so the time spent loading does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
				// 90000000, which is over the limit, so the result is STALE and null. A timestamp
				// after now (negative age) is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast, without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the shared field lets onStartCommand see it. onDestroy
		// skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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
	
	/**
	 * commit writes the preference synchronously, so the static status queries see the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_PLAYLIST_MANAGER_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, newStatus.name());
		editor.commit();
	}
	
	/**
	 * The broadcast carries the current status name. Callers therefore set the failure status
	 * first, so receivers can tell which step failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running load or expansion is cancelled when the service is torn down, but a
	 * save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each queued intent runs to completion on the single worker thread before the next one
	 * starts, so load, expand and save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are rejected as stale.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked after the load and overrides whatever status loadPlaylist
			// set, so a cancelled load always reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = createPlaylistLoadedIntent(fileName, playlist);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			return;
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, so a playlist must have been loaded
			// or set beforehand.
			playlist = currentPlaylist;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name disables saving after expansion. A null name still reads the
			// flag, and savePlaylist then reports ERROR_SAVING for it.
			boolean saveAfterExpanding = "".equals(fileName) ? 
					false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived before this intent was handled stops the expansion before any
			// resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null) {
				// Do nothing
			} else {
				Resources resources = getResources();
				if (resources == null) {
					// Do nothing
				} else {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander == null) {
						// Do nothing
					} else {
						// Four parallel string arrays are read from the resource ids passed in the
						// intent. They are expanded together with the description, source, author
						// and category copied from the current playlist.
						String[] mediaFiles = resources.getStringArray(filesResId);
						String[] mediaTitles = resources.getStringArray(titlesResId);
						String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeInfos = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.source = playlist.source;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expandedPlaylist = expander.expand(mediaFiles,
								mediaTitles, mediaDescriptions,
								trackTypeInfos).build();
					}
				}
			}
			// A cancelled expander wins over any playlist it produced, so a cancelled expansion is
			// never published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Building this intent also makes the expanded playlist the current one.
				Intent broadcastIntent = createPlaylistExpandedIntent(expandedPlaylist);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				// Saving happens only after the expanded broadcast is sent. Receivers therefore
				// learn of the expansion first, followed by either PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again on success, or ERROR_SAVING when the playlist or file
			// name is missing.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
			return;
		} else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
			// The cancel already took effect in onStartCommand. This queued copy only reaches the
			// worker thread and does nothing.
			return;
		}
		return;
	}
	
	private Intent createPlaylistExpandedIntent(Playlist expandedPlaylist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides building the broadcast, this replaces the static current playlist.
		// createPlaylistLoadedIntent does the same for a loaded playlist.
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		return broadcastIntent;
	}

	private Intent createPlaylistLoadedIntent(String fileName, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		return broadcastIntent;
	}
	
	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore takes effect at once
	 * instead of waiting behind the running work. The intent is still passed to super, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
		&& ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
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
