/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in a volatile field and in private shared preferences, so
 * static helpers such as getStatus can report it to other components. Load reads a file through a
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. Expand rebuilds that
 * playlist from four string-array resources through a Playlist.PlaylistExpander and may then save
 * it, and save writes currentPlaylist to a file. Outcomes go out through LocalBroadcastManager,
 * while a CANCEL intent is handled in onStartCommand on the main thread, flagging the loader or
 * expander while onHandleIntent is still busy.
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

public class Radio100511_PlaylistManager extends IntentService {
  private static final String PACKAGE_FULL = "com.ixlevan.usaindiana.Radio100511";
  
    private static final String PREFS_FILENAME = "com.ixlevan.usaindiana.Radio100511.PlaylistManager";

    // Playlist of the last load or expansion
    private static Playlist currentPlaylist = null;

    // Intent parameters
    static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100511.PlaylistManager.";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * createLoadIntent spells the FILENAME and MAX_AGE_MILLISECS keys out as string literals, so
     * any change to this prefix must be repeated there or the extras will no longer be found.
     */
    private static final String PARAM_PREFIX = "com.ixlevan.usaindiana.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

    // Broadcast parameters
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Error and not-loaded broadcasts carry the PlaylistStatus name under PARAM_STATUS;
     * PARAM_PLAYLIST_ID carries Playlist.id on loaded and expanded broadcasts and on expand
     * errors.
     */
    static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
    static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";

    /**
     * Shared-preferences key under which setStatus stores the enum name and getStatus reads it
     * back.
     */
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read these and flag them
     * cancelled while onHandleIntent on the worker thread creates and runs them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent, so later requests reaching this same instance end
     * cancelled: loads as CANCELLED_LOADING, and expands with a current playlist as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used to fill PARAM_STATUS in broadcasts and to keep
     * onDestroy from cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio100511_PlaylistManager() {
        super("Radio100511_PlaylistManager");
    }

    /**
     * Loads a playlist in the background and maintains state. Clients may start
     * this service and then poll {@link Radio100511_PlaylistManager#getStatus} for updates.
     * Listeners may also use the {@link LocalBroadcastManager} class to get
     * notified of upates.
     * 
     * @return An Intent that may be used to load a playlist.
     */
    static Intent createLoadIntent(Context callingContext, String filename) {
        // The explicit component makes the intent start this service, and ACTION_LOAD selects the
        // load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, callingContext, Radio100511_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra would instead get the one-day default in onHandleIntent.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load finished, was not cancelled and passed the age test;
     * successful loads are handed to AudioService here, but currentPlaylist is set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving on the main thread can reach
        // this loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // playlist's age.
                long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed load sets ERROR_LOADING; on cancellation onHandleIntent reports it.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // A positive maximum age rejects playlists that are too old
                long duration = loadTime - playlistLoader.timestamp;
                // Example: a maximum age of 86,400,000 and a timestamp 90,000,000 ms before
                // loadTime gives duration 90,000,000, so STALE; a timestamp later than loadTime
                // makes duration negative and is also STALE.
                if (maxAgeMilliseconds > 0 && (duration < 0 || duration > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param callingContext Context from which to access shared preferences.
     * 
     * @return The last-known playlist load status.
     */
    static PlaylistStatus getStatus(ContextWrapper callingContext) {
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // Reads the persisted name, so it reflects the last setStatus of any service instance,
        // including one already destroyed; before any status is stored it returns UNKNOWN.
        SharedPreferences prefs = callingContext.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	// The stored string must be a PlaylistStatus constant name, since valueOf throws
        	// IllegalArgumentException for any other value.
        	st = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    
    public static String getActionPrefix() {
    	// Builds the same string as ACTION_PREFIX.
    	return PACKAGE_FULL + ".PlaylistManager.";
    }
    
    static void setPlaylist(Playlist p) {
    	// Lets other code install the playlist that later expand and save requests work on,
    	// without going through a load.
    	currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails before SAVING is recorded, and the
        // error broadcast carries ERROR_SAVING because setStatus runs first.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the field like a load, but onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param status The status to save.
     */
    private void setStatus(PlaylistStatus status) {
        // The field changes before the preferences write, so a broadcast built right after
        // setStatus carries the new status name.
        this.status = status;
    	saveStatus(KEY_STATUS, status);
    }

    /**
     * Send a playlist-saved broadcast.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Save a status value to shared prefs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Send an error broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failing status before calling this;
        // filename and playlist id are added only when non-null.
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }


	/**
	 * @return The current playlist as of the last operation.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

    /**
     * Use this method to determine whether the last status is "expanding".
     * 
     * @param callingContext Context from which to access shared preferences.
     * 
     * @return true If the last status is [EXPANDING]; otherwise false
     */
    static boolean isExpanding(ContextWrapper callingContext) {
    	PlaylistStatus lastStatus = getStatus(callingContext);
        return (lastStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Use this method to determine whether the last status is either "loading" or "expanding".
     */
    static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
    	// Like isExpanding, these read the persisted status, so any component can poll them with a
    	// Context and without binding to the service.
    	PlaylistStatus lastStatus = getStatus(callingContext);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Use this method to determine whether the last status is either "saving" or "expanding".
     */
    static boolean isSavingOrExpanding(ContextWrapper callingContext) {
    	PlaylistStatus lastStatus = getStatus(callingContext);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager; onCreate runs before any intent is delivered, so
        // it is set before onHandleIntent needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not aborted
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // A pending or running expansion is cancelled so the worker's check after expand discards
        // its result.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent == null) return;
        
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // Without the extra the maximum age defaults to 1000·60·60·24 = 86,400,000 ms, one
            // day; createLoadIntent sends 0, which disables the age check.
            long maxAgeMilliseconds = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after loadPlaylist returns because a CANCEL can arrive at any moment during
            // the load; the flag, the loader state or the expander state each count, and the error
            // broadcast carries CANCELLED_LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // The status was already set to STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // Unlike broadcastError, this always includes the filename, which is known to be
                // non-empty here.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_STATUS, status.name());
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            
            // Broadcast status
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, so a failed or stale load keeps the previous playlist
                // for later expand and save requests.
                currentPlaylist = playlist;
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion starts from currentPlaylist, so a load or setPlaylist must have succeeded
            // first; otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            // The base id is kept for the error broadcasts below, which report the base playlist
            // when expansion is cancelled or fails.
            String id = basePlaylist.id;
            boolean saveAfter = false;

            // The four ids default to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve, so callers must send all
            // four.
            int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // A null filename passes this test, so saveAfter can be true and savePlaylist then
            // records ERROR_SAVING; only an empty filename or a false flag skips saving.
            if (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false)) {
                saveAfter = true;
            }
            // A CANCEL that arrived before expansion began stops here without creating an
            // expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
            	Resources res = Radio100511_PlaylistManager.this.getResources();
                if (res != null) {
                    // The constructor takes only id and folder; the remaining properties are copied
                    // below.
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(trackTypesResId);
                        
                        // Copy playlist properties to the expander
                        playlistExpander.author = basePlaylist.author;
                        playlistExpander.source = basePlaylist.source;
                        playlistExpander.description = basePlaylist.description;

                        playlistExpander.category = basePlaylist.category;

                        playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            
            // Checked even when expand returned a playlist, so a cancel during expansion discards
            // the result and leaves currentPlaylist as it was.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // Receives the expanded playlist; currentPlaylist is replaced
                // just below.
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) {
                    // Broadcast status
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
                // With saveAfter, the expanded playlist is saved under filename, and the save
                // result (SAVED or ERROR_SAVING) replaces EXPANDED as the recorded status.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                    // Don't touch the status, it's handled elsewhere
                    return;
                }
            } else {
                // A null result without cancellation, including when resources were unavailable,
                // ends as ERROR_EXPANDING with the base playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever the last successful load, expand or setPlaylist left; with none,
            // savePlaylist overwrites SAVING with ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(PARAM_FILENAME);
            savePlaylist(playlist, filename);
            // Don't touch the status, it's handled elsewhere
            
        } else if (ACTION_CANCEL.equals(action)) {
        	// Handled in onStartCommand
        }
    }

    /**
     * This will be exercised when there's an attempt to cancel the currently-running operation.
     * The underlying loader or expander will be interrupted, which will cause loading/expanding
     * to fail. Setting 'cancelled' to 'true' makes sure we finish with 'cancelled' status.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is busy; super.onStartCommand still queues it, and
        // onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Interrupt loader
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Interrupt expander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service, which then calls onDestroy and
                // repeats the cancellation there.
                stopSelf();               
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
