/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each stage as a PlaylistStatus in memory and in shared preferences, and reports results
 * through local broadcasts. A load reads a file through a PlaylistLoader, checks its age, then
 * stores the playlist as the static current playlist and tells AudioService. An expand builds a
 * new playlist from the current one plus four string-array resources and can then save it. A save
 * writes the current playlist. A cancel is caught in onStartCommand on the main thread, which
 * flags the active loader or expander while the worker is busy; the worker checks these flags
 * after each step.
 */
package com.ixlevan.usaindiana;

import static com.ixlevan.usaindiana.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * playlist management operations in a background thread.
 */
public class Radio100509_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared preferences file name and, with a trailing dot, as the prefix that
     * getActionPrefix returns for every action and broadcast name below.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaindiana.Radio100509.PlaylistManager";

    /**
     * Preference key for the status; readStatus parses the stored string with valueOf, so only
     * enum constant names may be written here.
     */
    private static final String STATUS = "STATUS";

    /**
     * Requests dispatched in onHandleIntent; CANCEL takes effect in onStartCommand before the
     * intent is queued.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.CANCEL";

    /**
     * Extras shared by requests and result broadcasts; FILENAME, STATUS and PLAYLIST_ID appear in
     * the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String SAVED_BROADCAST = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.ERROR";
    private static final String LOADED_BROADCAST = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives one service instance and stays readable through the static accessors
     * after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker; volatile makes the write
     * visible there.
     */
    private volatile boolean cancelled;

    /**
     * Hold the active expander and loader so that onStartCommand and onDestroy can cancel them
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last posted status; broadcastError and the not-loaded broadcast take
     * EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Assigned in onCreate, which the framework runs before any intent reaches the worker, so
     * every broadcast method can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio100509_PlaylistManager() {
        super("Radio100509_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent would fall back to one day (86,400,000 ms), so
     * this intent sets 0 explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Radio100509_PlaylistManager.class);
        final long maxMilliAge = 0; // Always load, regardless of age.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxMilliAge);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the age check
     * passes; otherwise it returns null. When a read is cancelled, no status is posted here and
     * the earlier LOADING remains. The local status shadows the field and carries a failed or
     * exception outcome to the setStatus call below.
     */
    private Playlist loadPlaylist(String filename, long maxMilliAge) {
        Playlist playlist = null;
        // Replaces the field before reading so a cancel from onStartCommand reaches this read and
        // no earlier one.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus status = null;

        try {
            if (loader != null) {
                // The clock is read before the load, and the age is now minus the file's stored
                // timestamp; with max age 86,400,000 ms, a file stamped 90,000,000 ms earlier
                // gives STALE and a null result, and a timestamp later than now fails the check
                // unless max age is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long milliAge = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxMilliAge <= 0 || (milliAge >= 0 && milliAge <= maxMilliAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    status = ERROR_LOADING;
                }
            }
        } catch (FileNotFoundException e) {
            status = NOT_FOUND;
        } catch (IOException e) {
            status = ERROR_LOADING;
            e.printStackTrace();
        }
        // Posts only the failure outcomes; FRESH and STALE are posted inside the try.
        if (status != null) {
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the currently stored {@link PlaylistStatus} from this service's
     * shared preferences.
     *
     * @return currently stored {@link PlaylistStatus} value, or
     *         {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        // MODE_PRIVATE reads the same file that storeStatus writes, so any component of this app
        // sees the worker's latest status.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant name,
            // which storeStatus avoids by writing name().
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return the name prefix used by this service's actions.
     */
    public static String getActionPrefix() {
        // Gives "com.ixlevan.usaindiana.Radio100509.PlaylistManager.", the start of each ACTION_
        // and broadcast constant.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Posts ERROR_SAVING with an error broadcast for a null playlist, a null or empty filename, or
     * an IOException; on success it posts SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError because that method copies the status field
            // into the broadcast.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field now holds a save loader, which onDestroy leaves alone while the status is
        // SAVING.
        if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
            try {
                loader.save(this, filename);
                success = true;
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Records the {@link PlaylistStatus} and stores it in this service's
     * shared preferences, where other components can read it.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        // The field is updated first, then the preferences, so the worker and readStatus callers
        // agree once commit returns.
        storeStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a {@link PlaylistStatus} value in this service's shared
     * preferences.
     *
     * @param key is a unique string within the shared preferences file that is
     *            associated with the specified value.
     * @param value is the {@link PlaylistStatus} enumeration value to be stored.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are left out when null, so receivers must allow either one to be
     * missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works without a running service instance.
        return readStatus(context) == EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy for loading and for saving alike, since an expand can end in a
        // save.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While a save is in progress the loader is not touched, so the write runs on; a pending
        // or running loader in any other state is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // A pending or running expander is cancelled so the worker sees it through
                // isCancelled.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is posted before the filename is checked, so readers see the request as busy
            // at once.
            setStatus(LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long maxMilliAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                   24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxMilliAge);
            // Cancellation outranks the load result: the cancel flag, a cancelled loader, or a
            // cancelled expander held from an expand request each lead to CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // loadPlaylist() already posted "FRESH"
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before the broadcast, so receivers that call
                    // getCurrentPlaylist get it.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status field still holds the outcome that loadPlaylist posted.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is posted before the current playlist is checked.
            setStatus(EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            String filename = null;
            boolean saveAfterExpanding = false;
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // All four resource ids must be supplied; a missing one defaults to 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty; a null
                // filename passes this test, and savePlaylist then posts ERROR_SAVING.
                saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrives before the resources are read ends the request with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null &&
                        (expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder)) != null) {

                        String files[] =
                            resources.getStringArray(filesResId);
                        String titles[] =
                            resources.getStringArray(titlesResId);
                        String descriptions[] =
                            resources.getStringArray(descriptionsResId);
                        String trackTypes[] =
                            resources.getStringArray(trackTypesResId);

                        // Copies the metadata so the expanded playlist keeps the current
                        // source, description, author and category.
                        expander.source = currentPlaylist.source;
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;
                        // The four arrays go to expand in the order files, titles, descriptions,
                        // track types, and build() produces the new playlist.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                // With no current playlist, playlistId is still null, so the error broadcast
                // carries only the status.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // A cancel during expand outranks any playlist it produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(EXPANDED);
                // AudioService is told first; the expanded playlist then replaces the current one
                // before the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // The saved playlist is the expanded one, which is now also the current
                    // playlist.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is posted here even if savePlaylist then rejects the arguments and posts
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Radio100509_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            /* handled in onStartCommand() */
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the flags reach a worker already busy with a load or expand;
        // the cancel intent is still passed on to super, and onHandleIntent then does nothing with
        // it.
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
