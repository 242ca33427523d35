/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file and
 * checks its age; ACTION_EXPAND builds a full playlist from the last loaded one plus four
 * string-array resources and can then save it; ACTION_SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static status helpers can answer from any component without a service instance. Results go to
 * AudioService and out as local broadcasts, and the static loadedPlaylist carries a playlist from
 * a load to a later expand or save. A cancel intent is handled in onStartCommand on the main
 * thread, which is why the loader, expander and cancelled fields are volatile.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService that loads, expands and saves playlists in the background and
// reports the results through local broadcasts.
public class Radio100503_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read when building broadcasts; it is kept in
     * step with the "STATUS" preference, which is what other components read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save, because savePlaylist replaces
     * it; onDestroy checks status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
     * instance and every later queued intent sees it.
     */
    private volatile boolean cancelled = false;

    // the last loaded or expanded playlist
    private static Playlist loadedPlaylist = null;

    private static final String RADIO_PACKAGE = "com.ixlevan.usaindiana.Radio100503";
    private static final String CLASSNAME = "PlaylistManager";
    /**
     * Worked value: PREFIX is "com.ixlevan.usaindiana.Radio100503.PlaylistManager.", so
     * ACTION_LOAD is that string followed by "action.LOAD".
     */
    private static final String PREFIX = RADIO_PACKAGE + "." + CLASSNAME + ".";
    // extras use a prefix without the station part
    private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana." + CLASSNAME + ".";

    /**
     * Obtained in onCreate; every broadcast from this service goes through it, so they reach
     * receivers in this app's process only.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getPrefix() { return PREFIX; }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Worked value: EXTRA_FILENAME is "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
     * with no "Radio100503" part.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public Radio100503_PlaylistManager() {
        super("Radio100503_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a load from
     * this intent never ends in STALE; without the extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, ctx, Radio100503_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, not the field, so they work from any ContextWrapper and
     * report whatever was last committed, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save keeps its loader, since during SAVING that field is the writer from
        // savePlaylist; otherwise a pending or running load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null &&
           (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null &&
           (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the work it is meant to stop; super is still called, so the
        // cancel intent also reaches onHandleIntent, where it does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // also cancel a running loader or expander
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is made; when it is null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading so a cancel that came in during the load wins: the
                // playlist is neither stored nor broadcast, though loadPlaylist has already passed
                // it to AudioService.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (pl != null) {
                    // loadPlaylist already set status
                    // broadcast the loaded playlist to any listeners
                    if (pl != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getLoadedPlaylist
                        // sees this playlist.
                        loadedPlaylist = pl;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {  // pl is null, nothing got loaded
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, which is why the update further down names
                // the class explicitly.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = loadedPlaylist.id;
                // Each of the four array resource ids defaults to 0 when absent, and that value
                // goes straight to getStringArray, so callers are expected to supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before reading resources so a cancel that arrived while this intent
                // waited in the queue skips the expansion.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loadedPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id and folder and copies
                        // its description, source, author and category; the four arrays supply the
                        // tracks.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                 loadedPlaylist.folder);
                        if(expander != null) {
                            String[] fileStrings = resources.getStringArray(filesResId);
                            String[] titleStrings = resources.getStringArray(titlesResId);
                            String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.source = loadedPlaylist.source;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expandedPlaylist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                        }
                    }
                }
                // A cancel issued while expand ran is reported as CANCELLED_EXPANDING, and any
                // playlist it built is dropped.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Order matters: status first, then AudioService, the static field and the
                    // broadcast, then the optional save, which moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the newly expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // tell them we're done
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio100503_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {  // expandedPlaylist is null, nothing got expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static loadedPlaylist holds; with nothing loaded this ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and is recent enough; otherwise null, with
     * status telling why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was
     * cancelled. Example: maxAge 86400000 and a file timestamp 90000000 ms before now give age
     * 90000000, over the limit, so STALE; a timestamp in the future gives a negative age and is
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist pl = null;
        long now;
        try {
            // Taken before load so the age is measured from when the load started.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent decides whether to
                // store and broadcast it.
                AudioService.onPlaylistLoaded(pl);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Succeeds only with a playlist and a non-empty filename; a missing argument and an
     * IOException both fall through to ERROR_SAVING and an error broadcast, which leaves out the
     * filename extra when it is null.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The stored string goes to valueOf, so it must be the name of a PlaylistStatus constant, as
     * putStatus writes; missing preferences or a missing key give UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(RADIO_PACKAGE + "." + CLASSNAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Field and preference change together so broadcasts, which read the field, and the static
     * helpers, which read the preference, agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(RADIO_PACKAGE + "." + CLASSNAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field at send time, so each caller sets the status before
     * calling this.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = (pl != null) ? pl : null;
    }

}
