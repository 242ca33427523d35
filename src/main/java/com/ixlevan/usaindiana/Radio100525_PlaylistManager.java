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

//
// Loads, saves and expands playlists on a worker thread and reports the results
// through local broadcasts.
//
public class Radio100525_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, so receivers can filter on it via
     * getActionPrefix().
     */
    private static final String ACTION_PREFIX =
            "com.ixlevan.usaindiana.Radio100525.PlaylistManager.";
    // Prefix of the intent extras.
    private static final String EXTRA_PREFIX =
            "com.ixlevan.usaindiana.PlaylistManager.";
    // Preferences file name.
    private static final String PREFERENCES_FILENAME =
            "com.ixlevan.usaindiana.Radio100525.PlaylistManager";
    // Preference key into the preferences file.
    private static final String PREFERENCE_STATUS = "STATUS";

    //// Actions

    // Actions that cause playlist files to be loaded and saved.
    // Load
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    // Save 
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    // Cancel
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    // Expand
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    // Intent extras

    // Name of the file to load or save from/to
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    // Expand the playlist into a full playlist, using audio information in the resources. 
    // Use string-array resource IDs for FILES, TITLES, DESCRIPTIONS and TRACK_TYPES.
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Like the files extra, read with a default of 0, so all four resource-ID extras must be set
     * for an expansion.
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string. A missing filename still passes
     * that test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // When loading, only load the file if its age is not greater than this value.
    // A value of zero or less disables the check.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Broadcast actions and extras

    // Action for broadcasts of a loaded playlist, and its file name.
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // Action for broadcasts of a playlist that was not loaded, its status and its file name.
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Action for broadcasts of a saved playlist, and its file name.
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Action for broadcasts of a expanded playlist, and its ID.
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Error broadcast.
    public static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Set on loaded and expanded broadcasts. It is also set on error broadcasts when a playlist ID
     * is known.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(); receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    // Current playlist value.
    private static Playlist sCurrentPlaylist = null;

    // Default for max age of file.
    static final long MAX_FILE_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile. The
     * persisted copy is what getStatus() returns.
     */
    private volatile PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistFile;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread. Nothing in this
     * class clears it.
     */
    private volatile boolean mCancelled = false;

    /**
     * Assigned in onCreate; every broadcast method depends on it being non-null.
     */
    private LocalBroadcastManager mBroadcastManager;

    public Radio100525_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100525_PlaylistManager");
    }

    /**
     * Creates an Intent that you can start to load a playlist, asynchronously, via this
     * intent service. The maximum age is zero, so the file is loaded whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
                Radio100525_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns the age check off. Without this extra, onHandleIntent applies
        // MAX_FILE_AGE_MILLISECS.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Loads a playlist if it is newer than the given time in the past.
     *
     * @param filename          file to load
     * @param maxAgeMilliSecs   maximum age in milliseconds
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        mPlaylistFile = new Playlist.PlaylistLoader();
        if (null != mPlaylistFile) {
            try {
                final long startTime = System.currentTimeMillis();
                // Open the playlist file for reading and check that it exists.
                mPlaylistFile.load(this, filename);
                // A cancelled or failed open loads nothing and returns null. A cancel leaves the
                // status as the caller set it; a failure sets ERROR_LOADING.
                if (!mPlaylistFile.isCancelled() && mPlaylistFile.hasFailed() == false) {
                    // This is the file's age in milliseconds. For example, a file stamped one hour
                    // before startTime gives 3,600,000, which passes the default limit of
                    // 86,400,000.
                    final long age = startTime - mPlaylistFile.timestamp;
                    // A negative age means the timestamp lies in the future, and that also counts
                    // as stale while the check is on.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        // File was too old to load.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file exists and is recent enough.  Load it.
                        playlist = mPlaylistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mPlaylistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                // This handler must stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                // Set status on error.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, unreadable, cancelled or failed.
        return playlist;
    }

    /**
     * Sets the current value to the playlist last loaded/saved/modified. Does not persist
     * the value.
     *
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a given filename.
     *
     * @param playlistToSave playlist to save
     * @param filename       file to save to
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to the
        // error path.
        boolean error = false;
        if (playlistToSave != null) {
            if (filename != null && !"".equals(filename)) {
                // While the status is SAVING, onDestroy leaves the loader uncancelled.
                setStatus(PlaylistStatus.SAVING);
                mPlaylistFile = new Playlist.PlaylistLoader(playlistToSave);
                if (null != mPlaylistFile) {
                    try {
                        mPlaylistFile.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        // Reported only after save() returns without throwing.
                        broadcastPlaylistSaved(filename);
                    } catch (IOException x) {
                        error = true;
                        x.printStackTrace();
                    }
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then omits the extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status in memory and persists it to preferences.
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy serves this instance. The preference lets other components read the
        // state through getStatus().
        sStatus = status;
        savePreference(PREFERENCE_STATUS, status);
    }

    /**
     * Returns the status persisted in the preferences.
     *
     * @return status enumeration
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (null != prefs) {
            // An absent key yields UNKNOWN. A stored name that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (prefs.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving().
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. The expander below is cancelled regardless of
        // status.
        if (sStatus != PlaylistStatus.SAVING) {
            if (null != mPlaylistFile) {
                if (mPlaylistFile.isPending() || mPlaylistFile.isRunning()) {
                    // This cancels the running load.
                    mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (mPlaylistExpander != null) {
            if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) {
                // This cancels the running expansion.
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once, before any queued intents are processed.
     *
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // Cancel an operation to load or save a playlist that's in progress.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread at once, while the worker thread may still be busy with
                // an earlier intent.
                mCancelled = true;
                if (null != mPlaylistFile) {
                    mPlaylistFile.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Stopping triggers onDestroy, which repeats the cancellation for any pending or
                // running work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked by IntentService on a worker thread when the
     * intent is delivered by {@link Context#startService}. It loads, expands or
     * saves a playlist and broadcasts the result.
     *
     * @param intent the value passed to {@link Context#startService}.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading() is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is MAX_FILE_AGE_MILLISECS, 1000 × 60 × 60 × 24
                // = 86,400,000 ms (one day).
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MAX_FILE_AGE_MILLISECS);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is still reported as CANCELLED_LOADING.
                    if (mCancelled ||
                            (mPlaylistFile != null && mPlaylistFile.isCancelled()) ||
                            (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // EXTRA_STATUS carries whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expand the current playlist.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Expand into a full playlist, using the string-array resources
                    // named in the intent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = (!"".equals(filenameToSave) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (null != unexpandedPlaylist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                mPlaylistExpander =
                                        new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                unexpandedPlaylist.folder);
                                if (mPlaylistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // These are copied before expand() so the built playlist keeps
                                    // the original metadata.
                                    mPlaylistExpander.source =
                                            unexpandedPlaylist.source;
                                    mPlaylistExpander.author =
                                            unexpandedPlaylist.author;
                                    mPlaylistExpander.description =
                                            unexpandedPlaylist.description;
                                    mPlaylistExpander.category =
                                            unexpandedPlaylist.category;
                                    playlist =
                                            mPlaylistExpander.expand(files, titles,
                                                    descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast that
                        // follows replaces the current playlist with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so a save failure arrives as a
                            // separate error broadcast.
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled.
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    // Broadcasts the event.  Sends the filename or playlist id.
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent itn = new Intent();
            itn.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            itn.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is updated before the intent is handed on, so receivers calling
            // getCurrentPlaylist() see the new one.
            setCurrentPlaylist(playlist);
            itn.putExtra(EXTRA_FILENAME, filename);
            itn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(itn);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent itn = new Intent();
        itn.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        itn.addCategory(Intent.CATEGORY_DEFAULT);
        itn.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(itn);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent itn = new Intent();
        itn.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        itn.addCategory(Intent.CATEGORY_DEFAULT);
        itn.putExtra(EXTRA_STATUS, sStatus.name());
        itn.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(itn);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent itn = new Intent();
            itn.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            itn.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist becomes the expanded one before receivers are notified.
            setCurrentPlaylist(playlist);
            itn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(itn);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent itn = new Intent();
        itn.setAction(BROADCAST_ACTION_ERROR);
        itn.addCategory(Intent.CATEGORY_DEFAULT);
        itn.putExtra(EXTRA_STATUS, sStatus.name());
        if (null != filename) {
            itn.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            itn.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(itn);
    }

    private void savePreference(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously; its boolean result is ignored.
                editor.commit();
            }
        }
    }
}
