/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, which handles
 * them one at a time, and reports each outcome through local broadcasts. Every step records its
 * progress through setStatus, which also writes it to shared preferences so the static getStatus
 * helpers can read it from other components without a service instance. A successful load or
 * expansion replaces the static currentPlaylist, which EXPAND and SAVE then read, so those
 * requests need a prior load or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on
 * the main thread, setting flags that the worker checks once its current operation returns.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaindiana.Playlist.PlaylistExpander;
import com.ixlevan.usaindiana.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A PlaylistManager is responsible for:
 * <p/>
 * Loading playlists using a Playlist.PlaylistLoader<br>
 * Expanding (inflating) playlists using a Playlist.PlaylistExpander<br>
 * Saving playlists using a PlaylistLoader<br>
 * <p/>
 * This class is an IntentService to allow playlist operations to run on a background worker thread. The PlaylistManager sends local broadcasts to notify listeners of operational results.
 * <p/>
 * The PlaylistManager keeps a "current playlist" which represents the currently active playlist.
 * When expanding a playlist, as opposed to loading one, the PlaylistManager always works on the "current playlist".
 * <p/>
 * The PlaylistManager is launched and communicated with via Intent's.
 * Operations that can be requested: LOAD, EXPAND, SAVE and CANCEL.
 * <p/>
 * It reports both success and failure to the caller of an operation.
 */
public class Radio100531_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives one service's onDestroy; it changes
	 * only on a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * broadcasts carry this in-memory value.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker after a load or before an
	 * expansion.
	 */
	private volatile boolean		  cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy can reach the helper that is currently
	 * working and cancel it.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader	 playlistLoader;
	private LocalBroadcastManager				  broadcastManager;

	public Radio100531_PlaylistManager()
	{
		super("Radio100531_PlaylistManager");
	}

	/**
	 * The status extra is always sent; the filename and playlist id are added only when non-null,
	 * so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usaindiana.Radio100531.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise maps the stored text back with valueOf,
	 * matching the enum name written by putStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String strStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(strStatus);
			}
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would default to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio100531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the loader reports cancelled or failed, when the file is stale, or when it
	 * is missing or unreadable. On cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request; for example, timestamp 1,000 and now 5,000 give an age of 4,000, which
				// one day accepts, while a negative age counts as stale unless maxAgeMilliSecs <=
				// 0.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here, so LOADING remains until onHandleIntent
				// detects the cancel and reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMilliSecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone while status is SAVING, so a save in progress keeps its loader
		// state; an expander that is pending or running is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A request to cancel the current operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent joins the worker queue, so the flags
			// take effect while a long job is still running; the super call still queues the
			// intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE requests on the worker thread.
	 *
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, and the loader is
				// never created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is not stored or broadcast as loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Success
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path; stale,
							// missing and failed loads keep the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept because the cancel and error broadcasts below report the
					// playlist that was being expanded.
					String oldPlaylistId = playlist.id;
					// Missing resource id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here, leaving
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and folder and its
							// author, category, description and source, and the four string arrays
							// are passed in the same order they were read.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								final String[] pathnames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.source = playlist.source;
								expandedPlaylist = playlistExpander.expand(pathnames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancel wins over any result, so a built playlist is dropped and
					// CANCELLED_EXPANDING is reported.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Success
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored after AudioService has been given the expanded playlist, and
							// before the broadcast goes out.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, although onDestroy skips the loader
			// while status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns reads the new
	 * value.
	 */
	private void putStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Both copies are updated together: the field feeds this service's broadcasts and the
	 * preference feeds the static getters.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static final String BROADCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long   DAY_IN_MILLISECS			   = 24 * 60 * 60 * 1000;
	private static final String ACTION_CANCEL				  = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND				 = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD					= getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE				= getActionPrefix() + "action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME				  = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID			= "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS	   = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final         String EXTRA_PLAYLIST_ID		   = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS			   = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID		   = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	 = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final  String KEY_STATUS				 = "STATUS";
	private static final String SHARED_PREF_NAME			 = "com.ixlevan.usaindiana.Radio100531.PlaylistManager";
}
