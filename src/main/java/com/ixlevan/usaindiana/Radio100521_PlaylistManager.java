/*
 * Runs playlist load, save and expand jobs on the IntentService worker thread, one Intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks the job by action:
 * loads go through loadPlaylist, saves through savePlaylist, and expands build a new playlist from
 * four string-array resources and may then save it. Each step records a PlaylistStatus in the
 * status field and in a private shared preferences file, so static helpers such as readStatus can
 * check progress from anywhere in the app. The static currentPlaylist is what expand and save act
 * on. Successful loads and expands replace it.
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
 * The PlaylistManager class is an {@link android.app.IntentService} subclass
 * to run in an independent thread
 * to manage loading and saving of playlist files,
 * as well as expanding of short playlists
 * into long playlists from string-array resources.
 * It notifies other components using a broadcast of its status changes.
 *
 */

public class Radio100521_PlaylistManager extends IntentService {

    // Cancelling is requested with an Intent with action ACTION_CANCEL,
    // which is handled in onStartCommand.

    private static final String ACTION_CANCEL =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.CANCEL";
    /**
     * ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND are private, so Intents carrying them can only be
     * built inside this class, as createLoadIntent does for loads.
     */
    private static final String ACTION_LOAD =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.EXPAND";

    /**
     * Extras read by onHandleIntent. EXTRA_FILENAME is also reused on the outgoing broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds. Zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras are ints naming string-array resources, and an expand passes all
     * four to Resources.getStringArray, so each must name a real string-array resource.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
     * process get them. Each is sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry EXTRA_STATUS, plus EXTRA_FILENAME for load and save failures or
     * EXTRA_PLAYLIST_ID for expand failures, when those are known.
     */
    static final String ACTION_ERROR =
            "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name(), the same form setStatus persists.
     */
    static final String EXTRA_STATUS =
            "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";

    // Identifier for status shared preferences.
    private static final String STATUS = "STATUS";

    /**
     * Returned by getActionPrefix. The status itself is kept under SHARED_PREFERENCES_NAME,
     * which has no trailing dot.
     */
    private static final String ACTION_PREFIX =
        "com.ixlevan.usaindiana.Radio100521.PlaylistManager.";

    // Name of the shared preferences file holding the status.
    private static final String SHARED_PREFERENCES_NAME =
        "com.ixlevan.usaindiana.Radio100521.PlaylistManager";

    // Maximum playlist file age used when a load Intent doesn't give one (one day).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status. broadcastError and onDestroy read it, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, and the expander on every expand, so onStartCommand and
     * onDestroy can cancel whichever one is current from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance. Expand and save read it, and successful
     * loads and expands overwrite it just before broadcasting.
     */
    static private Playlist currentPlaylist;

    // Sends the status broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Radio100521_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio100521_PlaylistManager");
    }

    /**
     * Creates an Intent to tell PlaylistManager to load the given playlist file.
     * @param context The caller's Context.
     * @param playlistFilename the file name of the playlist file to load.
     * @return Intent to start PlaylistManager to load playlist file,
     *         with no limit on the file's age.
     * @see Radio100521_PlaylistManager
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent result =
            new Intent(ACTION_LOAD,
                    null, context, Radio100521_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check in loadPlaylist. Leaving the extra out would instead fall
        // back to DEFAULT_MAX_AGE_MILLISECS in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns a playlist only if the file was read without cancel or failure and is within the age
     * limit. Otherwise it returns null, with status NOT_FOUND, ERROR_LOADING or STALE, or, on
     * cancel, left as the caller set it.
     */
    private Playlist loadPlaylist(final String relativeFilename,
                                  final long maxFileAgeMilli) {

        Playlist result = null;
        PlaylistStatus newStatus = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the time the load takes doesn't count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, relativeFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = now - playlistStore.timestamp;
                    // Example: with maxFileAgeMilli 86400000 and a file stamped 90000000 ms before
                    // now, ageMillis is over the limit, so the status is STALE and null is
                    // returned. A negative age (a timestamp ahead of now) also counts as stale.
                    if (maxFileAgeMilli > 0 && (ageMillis < 0 || ageMillis > maxFileAgeMilli)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException exception) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException exception) {
                exception.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Error statuses are set once, after the try. STALE and FRESH were already set inline.
            // A cancelled load sets nothing here, leaving onHandleIntent to record
            // CANCELLED_LOADING.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it parses the name that
     * storeStatus wrote, so any Context in the app can use it, not just this service.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences shared =
            contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (shared != null && shared.contains(STATUS)) {
            result =
                PlaylistStatus.valueOf(shared.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE Intent acts on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio100521_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String relativeFilename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && relativeFilename != null && !"".equals(relativeFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, relativeFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(relativeFilename);
                // Returning keeps the success path away from the error status below. An
                // IOException falls through to it.
                return;
            } catch (final IOException exception) {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(relativeFilename, null);
    }

    /**
     * Keeps the field and the stored preference in step. broadcastError reads the field, so call
     * this before broadcasting.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String relativeFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                Radio100521_PlaylistManager.EXTRA_FILENAME,
                relativeFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(final String name, final PlaylistStatus playlistStatus) {
        final SharedPreferences shared =
            getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (shared != null) {
            final SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit() writes synchronously. Each caller runs on the worker thread, so
                // blocking here doesn't hold up the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they see the latest setStatus from outside this
     * service instance too.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any Intent is handled, since each broadcast helper sends through it.
        // onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent. createLoadIntent always
                // sends 0, which disables the check.
                final long maxAgeMilli =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilli);
                    // Any of the three cancel signals overrides the load result, even when a
                    // playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            broadcastPlaylistLoaded(filename, newPlaylist);
                        } else {
                            // Load ended with no playlist and no cancel. Receivers tell the
                            // reason, such as STALE or NOT_FOUND, from EXTRA_STATUS.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                String currentPlaylistId = null;
                // Read once into a local, so the whole expand works on one playlist even if
                // another thread replaces the static field meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Decided before expanding. After a successful expand the new playlist is
                    // saved to this filename.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that has already arrived stops the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is carried over so the expanded playlist keeps it. Id
                                // and folder go through the constructor.
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;

                                // expand runs here on the worker thread and can be cut short from
                                // onStartCommand through playlistExpander.cancel(). build()
                                // produces the new Playlist.
                                newPlaylist =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand takes priority over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. broadcastPlaylistExpanded then makes the new
                        // playlist currentPlaylist before any save below writes it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist to expand. currentPlaylistId is still null, so the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist, which also validates the playlist and
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The call to stopSelf() is made in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for expand: the playlist is current before receivers hear of it.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because IntentService queues Intents behind the running job, while
            // onStartCommand runs at once on the main thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy, which again cancels a loader or expander that is
                // still running or pending.
                this.stopSelf();
            }
        }
        // The superclass still queues the Intent, so a CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load, but let a running save finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the current status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }
}
