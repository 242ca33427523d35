/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast, with the filename, playlist id or status name as
 * extras. Every step goes through setStatus, which keeps the status in a volatile field and
 * commits it to private SharedPreferences, so other components can poll it through readStatus and
 * the is-helpers without binding. The loaded or expanded playlist is kept in the static
 * sharedPlaylist, which expand and save read, so they need an earlier load or a setSharedPlaylist
 * call. A cancel request is caught in onStartCommand on the main thread and signals the running
 * loader or expander through volatile fields that the worker checks afterwards.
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
import com.ixlevan.usaindiana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100513_PlaylistManager extends IntentService {

    /**
     * The action and broadcast prefixes contain "Radio100513." while EXTRA_PREFIX does not, so
     * senders and receivers must use these exact constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100513." + "PlaylistManager" + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action" + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action" + ".CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana." + "PlaylistManager" + ".";
    private static final String EXTRA_FILENAME_KEY = EXTRA_PREFIX + "extra" + ".FILENAME";
    private static final String EXTRA_MAX_AGE_KEY = EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_KEY = EXTRA_PREFIX + "extra" + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_KEY = EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_KEY = EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_KEY = EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND_KEY = EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.ixlevan.usaindiana.Radio100513." + "PlaylistManager" + ".";
    private static final String BROADCAST_ACTION_PREFIX = BROADCAST_PREFIX + "broadcast" + ".";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Status and playlist extras share EXTRA_PREFIX with the request extras, and
     * EXTRA_FILENAME_KEY is used both in requests and in result broadcasts.
     */
    private static final String EXTRA_STATUS_KEY = EXTRA_PREFIX + "extra" + ".STATUS";
    private static final String EXTRA_PLAYLIST_KEY = EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.ixlevan.usaindiana.Radio100513.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    public Radio100513_PlaylistManager() {
        super("Radio100513_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist; only an intent without this extra gets the one-day default from
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio100513_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and read by onStartCommand and onDestroy to signal
     * cancellation to whatever is running.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;


    /**
     * Sets the in-memory status and commits its enum name synchronously, so readStatus in another
     * component sees the new value as soon as this returns; broadcastError reads the field, so the
     * status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. On cancel the status is left as it was, which is LOADING when called
     * from onHandleIntent; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age. Example with a one-day maximum of 86,400,000 ms: a playlist stamped
                // exactly 86,400,000 ms before this point passes, since age > maxAge is false,
                // while one stamped 86,400,001 ms before becomes STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The audio service is told about the new playlist here, before onHandleIntent
                    // stores it in sharedPlaylist and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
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

    /**
     * Reads the last status committed by any instance of this service; a missing key gives
     * UNKNOWN. The stored string must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the persisted value rather than the instance field, so they work from any
     * component and reflect the most recently committed step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Holds the playlist from the latest successful load or expansion, or one passed to
     * setSharedPlaylist; expand and save read it, and the worker replaces it before each loaded or
     * expanded broadcast.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from save. The loader built
     * here replaces the field while status is SAVING, which is what makes onDestroy leave it
     * alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status name, so callers set the failure status first; a null filename or
     * playlist id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatusPref(String key, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast manager has to exist before any intent is handled, since every outcome is
     * reported through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader working under SAVING status is not cancelled on destroy; any other loader that
        // is still pending or running is marked CANCELLED directly, and a pending or running
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so a cancel has to act here to reach the work in progress; the cancel
        // intent is still passed on and queued, where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is committed before the filename is checked, so pollers see a load in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day, which fits in an int before widening to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_KEY, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back; loadPlaylist leaves the
                    // status at LOADING on cancel, so it is set here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published in sharedPlaylist before the broadcast, so
                            // receivers can fetch it through getSharedPlaylist.
                            sharedPlaylist = loadedPlaylist;
                            i.putExtra(EXTRA_FILENAME_KEY, filename);
                            i.putExtra(EXTRA_PLAYLIST_KEY, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS_KEY, status.name());
                        i.putExtra(EXTRA_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // With no shared playlist nothing is expanded, and the run ends in ERROR_EXPANDING
                // with a null playlist id.
                final Playlist original = sharedPlaylist;
                boolean saveAfterExpanding = false;
                String playlistId = original == null ? null : original.id;
                Playlist expanded = null;
                if (original != null) {
                    // All four array ids must be supplied; a missing one defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_KEY, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_KEY, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                    // Only an empty filename blocks the save flag; a missing filename still sets
                    // it, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND_KEY, false)) {
                            saveAfterExpanding = true;
                        }
                    }

                    // A cancel that arrived before expansion started ends here with
                    // CANCELLED_EXPANDING, and no expander is built.
                    if (cancelled) {
                        playlistId = original.id;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(original.id,
                                    original.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries over the source, description, author and category
                                // so the metadata survives expansion.
                                expander.source = original.source;
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Proceeds unless an expander was built and then cancelled; a cancelled expander
                // gives CANCELLED_EXPANDING, while a null result from any other cause gives
                // ERROR_EXPANDING.
                if (original == null || expander == null || !expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            playlistId = expanded.id;
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist switches to the expanded playlist before the
                            // broadcast, so a later SAVE request writes the expanded version.
                            sharedPlaylist = expanded;
                            intent2.putExtra(EXTRA_PLAYLIST_KEY, playlistId);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving follows the expanded broadcast, so receivers get EXPANDED first
                        // and a separate saved or error broadcast afterwards.
                        if (saveAfterExpanding) {
                            String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is committed before sharedPlaylist is read; if nothing was loaded,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand

            }
        }
    }
}
