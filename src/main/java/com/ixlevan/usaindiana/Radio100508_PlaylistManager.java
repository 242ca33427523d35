/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static helpers can answer from any
 * component without a service instance. A load puts its result into the static loadedPlaylist. An
 * expand request reads that playlist, builds a fuller one from string-array resources and replaces
 * it. A save writes whichever playlist is held there, so expand and save depend on a playlist
 * having been loaded or set first. Cancel requests act in onStartCommand on the main thread,
 * flagging the running loader or expander.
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

public class Radio100508_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Public intent actions and extras and broadcast actions
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.SAVE";

	static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	/**
	 * A positive value makes a load reject files older than this, or stamped later than the
	 * request time, with STALE; zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFIX = "com.ixlevan.usaindiana.Radio100508.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlevan.usaindiana.Radio100508.PlaylistManager";
    /**
     * Key under which the status enum's name is stored; readStatus and persistStatus must use the
     * same key.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance: set by a successful load or expand and through
     * setLoadedPlaylist, and read by expand and save requests that arrive later.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by loading and saving; the main thread sets its state to CANCELLED in onStartCommand
     * or onDestroy while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so after a cancel every later load
     * or expand handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////////////////////////
	public Radio100508_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Radio100508_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Static methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	static Intent createLoadIntent(Context context, String playlistFile) {
		// Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check,
		// so the file is loaded however old it is.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Radio100508_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, playlistFile);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise turns the stored name, as
	 * persistStatus wrote it, back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				Radio100508_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPref.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * Lets other components replace the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        // Returns a playlist only on the FRESH path; every other outcome returns null after
        // setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the status alone when cancelled.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age compares the file's stamp with the
                // request time. Example: a limit of 86400000 and a stamp 90000000 ms old gives
                // timeDiff 90000000, over the limit, so STALE; a stamp later than now gives a
                // negative timeDiff, also STALE.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // If the header read was cancelled, this returns null without setting a status,
                // leaving the LOADING status the caller set. A failed read sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long timeDiff = currentTimeMillis - loader.timestamp;
                    // If requested, reject the file if it is too old.
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is handed the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A null playlist, a null or empty name, or an IOException all fall through to
		// ERROR_SAVING plus an error broadcast carrying that status; only a completed save returns
		// early with SAVED and a saved broadcast.
		if (playlist != null && playlistFile != null
				&& !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load, so a cancel arriving now targets this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		// Updates the field and the preferences together; the field feeds broadcast extras and
		// onDestroy, the preferences feed readStatus.
		status = playlistStatus;
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure this was, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, cancel a loader that is
		// still busy.
		if (status != PlaylistStatus.SAVING //
				&& loader != null //
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Only attempt to interrupt the expansion task if it is expanding.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // LOADING is persisted before the file name is checked, so even a request without
                // a file passes through it before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
                    // Do not broadcast the results of the load if the user has
                    // cancelled it.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null playlist here means the file was stale, missing or unreadable;
                        // the NOT_LOADED broadcast carries the status that loadPlaylist set.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(
                                                Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getLoadedPlaylist already gets this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        playlistFile);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(
                                            Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    playlistFile);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when the cancel flag or a cancelled loader or expander is seen
                        // once the load returns; whatever the load produced is not broadcast or
                        // stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before checking for a source playlist, so the no-playlist case
                // also passes through it before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Callers must supply all four array resource ids; the four arrays are passed
                    // to expand together.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackCodesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes this test; savePlaylist then
                    // rejects it and sets ERROR_SAVING after the EXPANDED broadcast. An empty
                    // filename turns saving off.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        // If the user cancelled the expansion, broadcast an
                        // error but retain the unexpanded playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and folder and takes its
                            // source, description, category and author before expanding.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.folder);
                            if (expander != null) {
                                final String[] filenames = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackCodes = resources
                                        .getStringArray(trackCodesResId);
                                expander.source = sourcePlaylist.source;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                playlist = expander.expand(
                                        filenames, titles, descriptions,
                                        trackCodes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Do not save and broadcast the results of the expansion
                    // if the user has cancelled it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // If the expansion was successful, broadcast the result
                        // and save the playlist if requested.
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(
                                playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(
                                            Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist, so a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED first
                            // and then SAVED or an error.
                            savePlaylist(playlist, saveFilename);
                        }
                        // If the expansion process failed, retain the
                        // unexpanded loadedPlaylist and broadcast an error.
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // No playlist has been loaded.
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when its arguments pass.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFile = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; when it holds no playlist the request
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so it takes effect while the worker is still busy with
                // an earlier intent.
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
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
