/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Every step goes through setStatus, which
 * writes the PlaylistStatus name to private SharedPreferences, so the static readStatus-based
 * helpers can check progress from any component with a Context. A successful load or expand
 * replaces the static currentPlaylist, which a later expand or save request reads, so expanding
 * needs a playlist set first by a load or setCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the cancelled field and the live loader and
 * expander, so onHandleIntent can report CANCELLED_LOADING or CANCELLED_EXPANDING.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100523_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.ixlevan.usaindiana.Radio100523.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * UNKNOWN is both the starting in-memory status and what readStatus returns before anything
	 * has been persisted.
	 */
	private static final PlaylistStatus M_DEF_STATUS = PlaylistStatus.UNKNOWN;

	// The currently loaded playlist - for use by other components which run in
	// the same process.
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy; other
	 * components see only the persisted copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * it CANCELLED while the worker is inside load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set only by an expand request and not reset afterwards, so the load branch of onHandleIntent
	 * also consults the last expander's cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Every broadcast goes through this LocalBroadcastManager, so receivers must register with
	 * LocalBroadcastManager to get them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, by onStartCommand; each new service instance starts with false.
	 */
	private volatile boolean cancelled;

	public Radio100523_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio100523_PlaylistManager");
		status = M_DEF_STATUS;
	}

	/**
	 * @param context
	 *            The context to use for the intent
	 * @param playlistFilename
	 *            The filename of the playlist store
	 * @return An intent to load a playlist with the specified filename as its
	 *         playlist store
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent ret = new Intent(ACTION_LOAD, null, context,
				Radio100523_PlaylistManager.class);
		ret.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable store is
		// accepted whatever its timestamp; the one-day default in onHandleIntent applies only when
		// this extra is absent.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// A fresh loader is published to the field before load runs so a cancel arriving mid-load
		// can reach it.
		playlistStore = new Playlist.PlaylistLoader();

		final Context context = this;
		Playlist ret = null;
		// Single-pass block: each break jumps straight to the return with ret still null.
		do {
			if (null == playlistStore) {
				break;
			}

			try {
				final long timeLoadStart = System.currentTimeMillis();
				playlistStore.load(context, playlistFilename);

				// On cancel the status is left unchanged, so it is still LOADING when called from
				// onHandleIntent. The caller decides between cancelled and not loaded.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					break;
				}

				// Example: load starts at 10,000 ms and the store timestamp is 4,000, giving an
				// age of 6,000; with a max age of 5,000 the result is STALE and null is returned.
				// A negative age (timestamp later than the clock) is also STALE.
				final long dataAgeMillis = timeLoadStart
						- playlistStore.timestamp;
				if (maxAgeMillis > 0
						&& (dataAgeMillis < 0 || dataAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					break;
				}

				// Only this path makes ret non-null; AudioService is told before onHandleIntent
				// sends the loaded broadcast.
				ret = playlistStore.getPlaylist(context);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING; ret
				// stays null in both cases.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} while (/* CONSTCOND */false);

		return ret;
	}

	/**
	 * @return The persisted status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN until setStatus has written once; the stored text is parsed with valueOf,
		// which only accepts an enum constant name, as saveStatus writes via name().
		PlaylistStatus ret = M_DEF_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					M_DEF_STATUS.name()));
		}
		return ret;
	}

	/**
	 * @return The prefix for playlist manager-related actions and broadcasts
	 */
	public static String getActionPrefix() {
		// The ACTION_ and BROADCAST_ constants begin with this prefix; the EXTRA_ keys do not.
		return SHARED_PREFS_NAME + '.';
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets another component supply the playlist that the next expand or save request will
		// use.
		currentPlaylist = playlist;
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		do {
			// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an
			// error broadcast without creating a loader.
			boolean invalidParams = null == playlist
					|| (null == playlistFilename || ""
							.equals(playlistFilename));
			if (invalidParams) {
				break;
			}

			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null == playlistStore) {
				return;
			}

			try {
				// Success returns before the shared error path after the loop, so only invalid
				// parameters or an IOException reach it.
				playlistStore.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (/* CONSTCOND */false);

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Set the playlist manager's status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus in another component sees the new value
		// once this returns.
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Broadcast the "playlist saved" intent
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Persist a playlist manager key-value pair
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error intent relating to a playlist
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the status set just before the call, which is how receivers tell a
		// load, expand, save or cancel failure apart; filename and id are added only when
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFilename) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return Whether a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the service field, so they work from any
		// component without a reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Whether a playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Whether a playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is cancelled by setting
		// its state directly, an expand through cancel().
		if (PlaylistStatus.SAVING != status && null != playlistStore
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long playlistMaxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 1
																			// day

				do {
					// A null or empty filename breaks out to ERROR_LOADING and an error broadcast
					// below.
					boolean invalidParams = null == playlistFilename || ""
							.equals(playlistFilename);
					if (invalidParams) {
						break;
					}

					final Playlist ret = loadPlaylist(playlistFilename,
							playlistMaxAgeMillis);

					// Cancellation is checked before the result, so a cancel that lands after
					// loading finished still reports CANCELLED_LOADING and the loaded playlist is
					// dropped.
					boolean loadCancelled = playlistStore != null
							&& playlistStore.isCancelled();
					boolean expandCancelled = expander != null && expander.isCancelled();
					if (cancelled || loadCancelled || expandCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}

					if (ret != null) {
						if (null != ret) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = ret;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_FILENAME,
									playlistFilename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, ret.id);
							broadcaster
									.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
								playlistFilename);
						broadcaster
								.sendBroadcast(broadcastIntent);
						return;
					}
				} while (/* CONSTCOND */false);

				// Reached only through the invalid-filename break.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses the playlist left by a previous load, expand or setCurrentPlaylist; when
				// none is set the request fails at once with ERROR_EXPANDING.
				final Playlist tracks = currentPlaylist;

				if (null == tracks) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = tracks.id;

				final int filesResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Needs both the flag and a filename other than ""; a null filename passes the ""
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(playlistFilename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				do {
					// A cancel received before this point ends the request without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tracks.id);
						return;
					}

					Resources res = null;
					if (null != tracks
							&& null != (res = getResources())) {
						expander = new Playlist.PlaylistExpander(
								tracks.id, tracks.folder);
					} else {
						break;
					}

					if (null == expander) {
						break;
					}

					final String[] files = res
							.getStringArray(filesResourceId);
					final String[] titles = res
							.getStringArray(titlesResourceId);
					final String[] descriptions = res
							.getStringArray(descriptionsResourceId);
					final String[] trackTypes = res
							.getStringArray(trackTypesResourceId);

					// Metadata is copied from the current playlist onto the expander before expand
					// runs.
					expander.source = tracks.source;
					expander.description = tracks.description;
					expander.author = tracks.author;
					expander.category = tracks.category;

					// The four string arrays come from the resource ids in the intent extras, each
					// defaulting to 0 when absent.
					expanded = expander
							.expand(files, titles, descriptions,
									trackTypes).build();
				} while (/* CONSTCOND */false);

				// A cancel during expansion wins over any built result, so no EXPANDED status or
				// broadcast follows.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (null != expanded) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						broadcaster
								.sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread after the expanded broadcast, so a
					// save failure sends a separate error broadcast after the success one.
					if (saveAfterExpanding) {
						savePlaylist(expanded, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null one leads to ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, since onStartCommand handles this intent.
			}
		}
	}

	/*
	 * Handles the cancel action as soon as it is received, while a request may
	 * still be running in onHandleIntent.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// This runs on the main thread before IntentService queues the intent, so the flags
			// reach a request the worker is still running; the cancel intent itself is still
			// passed on and later does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels a pending or running expander and,
				// unless saving, the loader.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
