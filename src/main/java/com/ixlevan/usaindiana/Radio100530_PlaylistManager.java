/*
 * Runs playlist jobs (load from a file, expand the current playlist from string-array resources,
 * save it to a file) on the IntentService worker thread, one intent at a time. A CANCEL intent is
 * caught early in onStartCommand on the main thread and flags the running loader and expander
 * through shared volatile fields. The static currentPlaylist links the jobs: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it. Each step's status goes to a field and to
 * SharedPreferences, so other components can read it through the static getters. Results go out as
 * local broadcasts whose actions start with getActionPrefix().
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

public class Radio100530_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which the platform runs before any onStartCommand or onHandleIntent, so
     * every broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The live copy of the last status written. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread. The broadcast extras take their status from
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save so that onStartCommand and onDestroy, on the main thread, can
     * mark the active one as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and setCurrentPlaylist or getCurrentPlaylist
     * can reach it from outside. EXPAND copies it to a local before use.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Preferences file that holds only the STATUS key, stored as the enum constant's name().
     */
    private static final String SHARED_PREFS_NAME = "com.ixlevan.usaindiana.Radio100530.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    public Radio100530_PlaylistManager() {
        // The platform uses this name for the IntentService worker thread.
        super("Radio100530_PlaylistManager");
    }

    /**
     * Creates an {@code Intent} that loads the playlist from the specified file, regardless of its age.
     * 
     * @param context a context
     * @param playlistFileName the name of the file holding the playlist
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent =
                new Intent("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.LOAD", null, context, Radio100530_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 takes the non-positive branch in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to 86400000 ms, which is one day.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    /**
     * Returns the saved playlist only when it loads and is young enough. Otherwise it returns null
     * and leaves the reason in the status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
     * returns null without changing the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // set this loader's state while load() runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file is not counted
                // in the age. For example, with maxAge 86400000 and a saved timestamp 90000000 ms
                // before now, age 90000000 exceeds the limit and the status becomes STALE. A
                // timestamp later than now gives a negative age, which is also STALE whenever
                // maxAge is positive.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled but did not fail, neither branch runs, so the status
                // stays LOADING as set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp; 
                    // A non-positive maximum age accepts the saved playlist whatever its age.
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent runs its
                        // cancellation check and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status stored by the PlaylistManager, which indicates whether it's currently loading or
     * expanding a playlist. At other possible times, the status may indicate an error, or it may be {@code UNKNOWN}.
     * 
     * @param context a context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value, not the field, so it works from any component and still
        // reports the last status after the service has stopped. A missing key gives UNKNOWN. A
        // stored string that names no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }
    
    /**
     * Updates the field first, for broadcast extras, then the preferences, for the static getters.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(name, value.name());
                // commit() writes synchronously on the worker thread, so getStatus sees the new
                // value before the job moves on.
                ed.commit();
            }
        }
    }

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     * 
     * @return the prefix
     */
    public static String getActionPrefix() {
        // Concatenated with "broadcast.X" to form every broadcast action, and it matches the start
        // of the action strings handled below.
        return "com.ixlevan.usaindiana.Radio100530.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Radio100530_PlaylistManager.currentPlaylist = playlist;
    }
    
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller calls setStatus just before this, so the STATUS extra carries the reason
        // for that specific failure.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejects a missing playlist or a null or empty file name before touching storage,
        // reporting ERROR_SAVING with the file name when there is one.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader only to use its save(). It is stored in the same field
        // that CANCEL targets.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                // SAVED replaces SAVING only when save() returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method used to determine if the PlaylistManager is currently expanding a playlist
     * @param context
     * @return {@code true} if it is currently expanding a playlist, {@code false} otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method used to determine if the PlaylistManager is currently loading or expanding a playlist
     * @param context
     * @return {@code true} if it is currently loading or expanding a playlist, {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience method used to determine if the PlaylistManager is currently saving or expanding a playlist
     * @param context
     * @return {@code true} if it is currently saving or expanding a playlist, {@code false} otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress, destruction leaves the loader alone. Only a running or
        // pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents are handled one after another in arrival order, so
        // LOAD and EXPAND steps that are queued in order see each other's currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadPlaylistFileName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the playlist may be at most 86400000 ms (24 hours) old.
                long maxAge = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (loadPlaylistFileName != null && !"".equals(loadPlaylistFileName)) {
                    Playlist newPlaylist = loadPlaylist(loadPlaylistFileName, maxAge);
                    // Cancellation can arrive from the main thread during the load, so it is
                    // checked afterwards. If any flag is set, CANCELLED_LOADING replaces whatever
                    // status loadPlaylist left, and no loaded or not-loaded broadcast is sent.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && ((expander == null || !expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load,
                                // just before the PLAYLIST_LOADED broadcast.
                                currentPlaylist = newPlaylist;
                                playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", loadPlaylistFileName);
                                playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        }
                        else {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                            playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
                            playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", loadPlaylistFileName);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(loadPlaylistFileName, null);
                    }
                }
                else {
                    // A null or empty file name never reaches loadPlaylist. When the name is null,
                    // the error broadcast carries no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(loadPlaylistFileName, null);
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources r = null;
                    // The four resource ids default to 0 when absent. The caller must supply real
                    // string-array ids, because each one is passed to getStringArray below.
                    int filesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the file name is not empty and SAVE_AFTER_EXPANDING
                    // is true.
                    boolean saveAfterExpanding = !"".equals(saveFilename) ? 
                                    intent.getBooleanExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // A CANCEL that came before this intent was handled stops the job before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null && (r = getResources()) != null) {
                        // Stored in the field so a CANCEL can call expander.cancel() while
                        // expand() runs. Metadata fields are copied from the source before
                        // expanding.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                        
                        if (expander != null) {
                            String[] fileNames = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            
                            expander.source = sourcePlaylist.source;
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            // The four arrays are passed together in the order files, titles,
                            // descriptions, track types.
                            expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander gives CANCELLED_EXPANDING even if a playlist was built.
                    // When no expander was created, the result alone decides the outcome.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                            // The save runs after the PLAYLIST_EXPANDED broadcast. Its status then
                            // replaces EXPANDED with SAVING, and later SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, sourcePlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error broadcast carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String savePlaylistFileName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. If no playlist has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, savePlaylistFileName);
            }
            else if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the job in progress.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state directly, while the expander has
                    // its own cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                /* Kill this PlaylistManager service. */
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
