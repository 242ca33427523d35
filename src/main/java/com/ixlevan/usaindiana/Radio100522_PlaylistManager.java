/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued request at
 * a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file with Playlist.PlaylistLoader and publishes the result as the static shared
 * playlist. EXPAND builds a new playlist from that shared playlist plus four string-array
 * resources, replaces it, and can then save it. SAVE writes the shared playlist to a file. Every
 * status change is kept in a field and also written to SharedPreferences, so the static status
 * helpers can read it from other components; CANCEL and onDestroy act from the main thread on the
 * loader or expander in progress.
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

@SuppressWarnings("ALL")
public class Radio100522_PlaylistManager extends IntentService {

    private static final		String				ACTION_PREFIX							= "com.ixlevan.usaindiana.Radio100522.PlaylistManager.";
    private static final		String				EXTRA_PREFIX							= "com.ixlevan.usaindiana.PlaylistManager.";
    /**
     * Names the private preferences file that persistStatus writes and getStatus reads, so both
     * must use this same value.
     */
    private static				String				PREFS_NAME								= "com.ixlevan.usaindiana.Radio100522.PlaylistManager";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final			String				ACTION_LOAD								= ACTION_PREFIX + "action.LOAD";
    public static final			String				ACTION_EXPAND							= ACTION_PREFIX + "action.EXPAND";
    public static final			String				ACTION_CANCEL							= ACTION_PREFIX + "action.CANCEL";
    public static final			String				ACTION_SAVE								= ACTION_PREFIX + "action.SAVE";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final			String				BROADCAST_PLAYLIST_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final			String				BROADCAST_PLAYLIST_NOT_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final			String				BROADCAST_PLAYLIST_EXPANDED				= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final			String				BROADCAST_PLAYLIST_SAVED				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final			String				BROADCAST_ERROR							= ACTION_PREFIX + "broadcast.ERROR";

    public static final			String				EXTRA_FILENAME							= EXTRA_PREFIX  + "extra.FILENAME";
    public static final			String				EXTRA_PLAYLIST_ID						= EXTRA_PREFIX  + "extra.PLAYLIST_ID";
    /**
     * These four extras must name string-array resources for EXPAND, because a missing extra reads
     * as 0 and getStringArray(0) throws Resources.NotFoundException.
     */
    public static final			String				EXTRA_FILES_RES_ID						= EXTRA_PREFIX  + "extra.FILES_RES_ID";
    public static final			String				EXTRA_TITLES_RES_ID						= EXTRA_PREFIX  + "extra.TITLES_RES_ID";
    public static final			String				EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX  + "extra.DESCRIPTIONS_RES_ID";
    public static final			String				EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX  + "extra.TRACK_TYPES_RES_ID";
    public static final			String				EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX  + "extra.MAX_AGE_MILLISECS";
    public static final			String				EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX  + "extra.SAVE_AFTER_EXPANDING";
    public static final			String				EXTRA_STATUS							= EXTRA_PREFIX  + "extra.STATUS";

    public static final			String				PREF_KEY_STATUS								= "STATUS";

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it, so EXPAND and SAVE fail until a load has set it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile			PlaylistStatus		status									= PlaylistStatus.UNKNOWN;
    private volatile			Playlist.PlaylistLoader		loader;
    private volatile			Playlist.PlaylistExpander	expander;
    /**
     * Set by CANCEL; nothing here clears it, so later LOAD and EXPAND requests handled by the same
     * instance are also reported as cancelled.
     */
    private volatile			boolean				cancelled;

    private						LocalBroadcastManager		broadcastManager;

    public Radio100522_PlaylistManager() {
        super("Radio100522_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio100522_PlaylistManager.ACTION_LOAD, null, context, Radio100522_PlaylistManager.class);
        intent.putExtra(Radio100522_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio100522_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled, and the
     * status tells which. A cancelled loader leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that CANCEL and onDestroy can mark this load
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so that the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 and a file stamped 25 hours earlier, the
                    // age is 90000000, which is over the limit, so the status becomes STALE; a
                    // timestamp later than now gives a negative age and is stale as well.
                    long age = (now - loader.timestamp);
                    if (maxAgeMillis > 0L) {
                        if (age < 0L || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent sets the
                    // shared playlist and sends the loaded broadcast.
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
     * Reads the status last persisted by any instance, which may be stale if no instance is
     * running; it returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist or a null or empty file name skips the save, and the error broadcast then
     * carries whatever file name was given, even null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is wrapped around the playlist and stored in the field, so onDestroy can
            // see that a save loader exists.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * value read by getStatus stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio100522_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is already stored before the
                // caller sends any broadcast that receivers might answer by calling getStatus.
                editor.commit();
            }
        }
    }

    /**
     * The status extra gives the reason, so setStatus must run before this call, as every caller
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio100522_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio100522_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio100522_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid queuing a second load or expand while the persisted status says one is in
     * progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast method uses it.
        broadcastManager					= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed mid-request, a pending or running loader is marked
        // cancelled unless the status is SAVING, and an expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel loads while a save is in progress
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio100522_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(Radio100522_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing file name is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The load counts as cancelled if the CANCEL flag is set, the loader was
                    // cancelled, or an expander left over from an earlier EXPAND in this instance
                    // was cancelled; any of these gives CANCELLED_LOADING and an error broadcast.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && !((expander != null) && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast, so receivers
                                // can fetch it with getSharedPlaylist.
                                setSharedPlaylist(playlist);
                                result.putExtra(Radio100522_PlaylistManager.EXTRA_FILENAME, filename);
                                result.putExtra(Radio100522_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            result.putExtra(Radio100522_PlaylistManager.EXTRA_STATUS, status.name());
                            result.putExtra(Radio100522_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Without a shared playlist there is nothing to expand, which leads to
                // ERROR_EXPANDING with no file name or playlist id.
                Playlist sharedPlaylist = getSharedPlaylist();
                if (sharedPlaylist != null) {
                    String sharedPlaylistId = sharedPlaylist.id;

                    int filesResId = intent.getIntExtra(Radio100522_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio100522_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio100522_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio100522_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio100522_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty; a null file name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(Radio100522_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (!cancelled) {
                        if (sharedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Keyed by the shared playlist's id and folder, with its metadata
                                // copied so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sharedPlaylist.description;
                                    expander.author = sharedPlaylist.author;
                                    expander.category = sharedPlaylist.category;
                                    expander.source = sharedPlaylist.source;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.id);
                        return;
                    }
                    // Checked after expand returns, so a CANCEL that arrives during expansion
                    // discards the result instead of publishing it.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the shared
                        // playlist is replaced only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, for the same
                            // reason as in LOAD.
                            setSharedPlaylist(playlist);
                            result.putExtra(Radio100522_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // The save starts only after the expanded broadcast has gone out, and it
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Uses whatever playlist is shared now; savePlaylist reports an error if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(Radio100522_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}
