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
 * Intents are handled one at a time on a worker thread, while cancel requests are acted on at once
 * in onStartCommand. Status is saved to shared preferences so UI code can read it through the
 * static helpers.
 */
public class Radio100499_PlaylistManager extends IntentService {
    /**
     * Static, so UI code can read it through getCurrentPlaylist. It is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Receivers build the "broadcast.*" action names from this prefix.
     */
    public static String getActionPrefix() { return prefix; }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio100499_PlaylistManager() {
        super("Radio100499_PlaylistManager");
    }

    // Creates an intent that starts this service to load the playlist stored in
    // the given file, without checking its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent e = new Intent(LOAD_ACTION, null, context, Radio100499_PlaylistManager.class);
        e.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is
        // accepted.
        e.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return e;
    }

    /**
     * Loads the playlist file, given a filename and a max age in milliseconds.
     * @param filename The name of the file where the playlist is stored.
     * @param maxAgeMilliseconds The maximum age of the playlist (in milliseconds).
     * A "stale" playlist is one whose date is older than the max age in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Load the stored playlist.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        PlaylistStatus newStatus;
        try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);

            // Nothing more to do if loading was cancelled or failed.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            long playlistAgeMilliseconds = now - loader.timestamp;
            // A negative age means the timestamp is in the future, and it also counts as stale.
            // For example, with a max of 86400000 (one day), a playlist saved 25 hours ago has age
            // 90000000 and is STALE.
            if ((maxAgeMilliseconds > 0L) && ((playlistAgeMilliseconds < 0L) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);

            // Finally, we set the playlist with AudioService.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about playlists that loaded fresh.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);

        return playlist;
    }

    // Static method to allow UI clients of this service to access the status.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix without its trailing dot. It must match the name used
        // in storeStatus.
        SharedPreferences state = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        if ((state != null) && state.contains("STATUS")) {
            String statusText = state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored text must be a PlaylistStatus constant name, because valueOf throws for any
            // other string.
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    // Static method to allow UI clients of this service to get the currently loaded or expanded playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Static method to allow UI clients to see if the Radio100499_PlaylistManager is still
    // expanding.
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from other components.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Static method to allow UI clients of this service to know whether it is loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Static method to allow UI clients of this service to know
    // whether it is saving or expanding.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // sets the static currently loaded or expanded playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Sets this service's status and also save it in the persistent store.
    private void setStatus(PlaylistStatus aStatus) {
        // The field is set first because the broadcasts put status.name() into their extras.
        status = aStatus;
        storeStatus("STATUS", aStatus);
    }

    // Saves the given playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename gives ERROR_SAVING and an error
        // broadcast, with no filename extra when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // onDestroy leaves this loader running while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Sends an intent to broadcast the error condition.
    private void broadcastError(String filename, String playlistId) {
        Intent e = new Intent();
        e.setAction(prefix + "broadcast.ERROR");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, since the extra carries the current status.
        e.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            e.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            e.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(e);
    }

    // Sends an intent to broadcast the playlist saved condition.
    private void broadcastPlaylistSaved(String filename) {
        Intent e = new Intent();
        e.setAction(prefix + "broadcast.PLAYLIST_SAVED");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(e);
    }

    // Stores the status name under the given key in the shared preferences.
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences state = getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts depend on this. onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancels any loading or expanding that might still be running.
    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled, so destroying the service does not interrupt
        // the write.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent e) {
        if (e != null) {
            final String action = e.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = e.getStringExtra(FILENAME_EXTRA);
                // If the extra is absent, the max age is 86400000 ms (24 hours). createLoadIntent
                // passes 0 instead.
                final long maxAgeMilliseconds = e.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null when the playlist is stale, missing, unreadable, cancelled or
                // failed.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Loading counts as cancelled if this service, the loader or the expander was cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Success: broadcast our intent.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent e2 = new Intent();
                        e2.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                        e2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        e2.putExtra(FILENAME_EXTRA, filename);
                        e2.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(e2);
                    }
                }
                else {
                    Intent e2 = new Intent();
                    e2.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    e2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    e2.putExtra(STATUS_EXTRA, status.name());
                    e2.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(e2);
                }
                return;
            }
            if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded. Without one, ERROR_EXPANDING is
                // broadcast with no id.
                final Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    // All four array resource ids must be supplied; the default 0 is not a valid
                    // resource id.
                    final int resId_files = e.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int resId_titles = e.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int resId_descriptions = e.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int resId_trackTypes = e.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = e.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && e.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Check for cancel before expanding, which may take some time.
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else if (origPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(resId_files);
                                final String[] titles = res.getStringArray(resId_titles);
                                final String[] descriptions = res.getStringArray(resId_descriptions);
                                final String[] trackTypes = res.getStringArray(resId_trackTypes);
                                // The expander only receives id and folder, so the remaining
                                // metadata is copied from the original.
                                expander.author = origPlaylist.author;
                                expander.source = origPlaylist.source;
                                expander.description = origPlaylist.description;
                                expander.category = origPlaylist.category;
                                // Runs synchronously on the worker thread. A cancel from
                                // onStartCommand can mark the expander cancelled meanwhile.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check for cancel once again.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Broadcast our intent to tell the activity that expanding has finished.
                            Intent e2 = new Intent();
                            e2.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                            e2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast.
                            currentPlaylist = newPlaylist;
                            e2.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcastManager.sendBroadcast(e2);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, e.getStringExtra(FILENAME_EXTRA));
                return;
            }
            if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    // Handles a cancel request right away instead of queueing it: flags the
    // service as cancelled, stops any loading or expanding in progress and
    // stops the service.
    @Override
    public int onStartCommand(Intent e, int flags, int startId) {
        if ((e != null) && CANCEL_ACTION.equals(e.getAction())) {
            // This stays true for the rest of this instance, so any load handled afterwards
            // reports CANCELLED_LOADING.
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a pending or running expander.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(e, flags, startId);
    }

    /************
     * CONSTANTS
     ************/
    private final static String prefix = "com.ixlevan.usaindiana.Radio100499.PlaylistManager.";

    private final static String
        CANCEL_ACTION = prefix + "action.CANCEL",
        LOAD_ACTION = prefix + "action.LOAD",
        EXPAND_ACTION = prefix + "action.EXPAND",
        SAVE_ACTION = prefix + "action.SAVE";

    /**
     * Senders and this service must use these same keys. They use a different namespace from the
     * action prefix.
     */
    private final static String
        FILENAME_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
        MAX_AGE_MILLISECS_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
        FILES_RES_ID_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
        TITLES_RES_ID_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
        DESCRIPTIONS_RES_ID_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        TRACK_TYPES_RES_ID_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        SAVE_AFTER_EXPANDING_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        PLAYLIST_ID_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID",
        STATUS_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
}
