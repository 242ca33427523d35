/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each status change goes through setStatus, which
 * keeps the status in a volatile field and also writes it to shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. The static
 * currentPlaylist passes a playlist from one request to the next: LOAD sets it, EXPAND builds a
 * new playlist from it and replaces it, and SAVE writes it out. Cancellation arrives through
 * onStartCommand on the main thread, which flags the current loader or expander before the CANCEL
 * intent is queued behind the job it cancels.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100505_PlaylistManager extends IntentService {
    // IntentService actions
    private static final String INTENT_ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100505.PlaylistManager.";
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    // IntentService broadcast actions
    private static final String INTENT_BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them; ERROR and PLAYLIST_NOT_LOADED carry the status name under PARAM_STATUS.
     */
    private static final String INTENT_BROADCAST_ACTION_ERROR = INTENT_BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_SAVED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    // IntentService prameters
    private static final String PARAM_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    private static final String PARAM_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences
    private static final String SHARED_PREFS_NAME = "com.ixlevan.usaindiana.Radio100505.PlaylistManager";
    /**
     * The only preference key; its value is a PlaylistStatus name, read back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() { return INTENT_ACTION_PREFIX; }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default applies
     * only when a LOAD intent has no max-age extra.
     */
    private static final long MIN_MAX_AGE = 0l;
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
     * static checks read the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load, save and expand replaces these, so onStartCommand and onDestroy cancel whichever
     * job is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD handled by this instance,
     * and every EXPAND that has a current playlist, ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast uses it, so no handler may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Radio100505_PlaylistManager() {
        super(Radio100505_PlaylistManager.class.getSimpleName()); // Name the worker thread after the class.
    }

    /**
     * The max age is set to 0, so the loaded file is used whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, ctx, Radio100505_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, MIN_MAX_AGE);
        return intent;
    }

    /**
     * Load playlist for specified file name.
     *
     * @param filename the name of the internal storage file
     * containing the playlist.
     * @param maxAgeMillis the maximum age (in milliseconds) that the file can
     * be and still be considered usable. If the file is older than
     * maxAgeMillis, it is reported as stale and not used. A value of 0
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started rather than from after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; the caller sees loader.isCancelled() and
                // reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // A negative age means the stored timestamp is in the future, which also
                    // counts as stale. Example: with a max age of 86,400,000 ms and a file saved
                    // 90,000,000 ms ago, the age exceeds the max, so the status is STALE and null
                    // is returned.
                    if ((maxAgeMillis > MIN_MAX_AGE) && ((age < MIN_MAX_AGE) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the fresh playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work from.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
     * status moves to SAVING and then to SAVED or ERROR_SAVING, each outcome followed by a
     * broadcast.
     */
    private void savePlaylist(Playlist current, String filename) {
        if (current == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader also makes it the loader that CANCEL and
            // onDestroy look at; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(current);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        this.status = value;
        putStatus(PREF_STATUS, value);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, because its name is what tells receivers which
     * failure happened; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not the field, so they work without a reference to the running
     * service; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress is not cancelled; an active expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Without a max-age extra, the file may be at most one day old.
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation turns the result into CANCELLED_LOADING, even when a
                    // playlist was loaded: the service flag, the loader, or a cancelled expander
                    // left from an earlier EXPAND.
                    if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if(playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the one that EXPAND and SAVE use.
                                currentPlaylist = playlist;
                                i.putExtra(PARAM_FILENAME, filename);
                                i.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            i.putExtra(PARAM_STATUS, status.name());
                            i.putExtra(PARAM_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it fails with ERROR_EXPANDING and no filename or id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId    = oldPlaylist.id;
                    // A missing resource-id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId          = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId         = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionResId    = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId     = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename         = intent.getStringExtra(PARAM_FILENAME);
                    // Only an empty filename blocks saving here; a null filename still lets
                    // saveAfter be true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter       = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

                    // The CANCEL flag is checked once, before any resource arrays are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander starts from the old playlist's id and folder, and
                            // replaces the previous expander so that CANCEL reaches it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the old playlist's source,
                                // description, author and category.
                                expander.source = oldPlaylist.source;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;

                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expansion takes precedence over any built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (playlist != null) {
                        // Order: store EXPANDED, notify AudioService, replace currentPlaylist and
                        // broadcast, then optionally save, which moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if(INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if(INTENT_ACTION_CANCEL.equals(action)) {
                // currently, onHandleIntent is called only after onStartCommand() has handled the CANCEL action
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // This runs on the main thread while a job may be running on the worker thread, so
            // cancellation takes effect at once instead of after the queue drains; the intent
            // still goes to super and later reaches the empty CANCEL branch.
            if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the loader and expander
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
