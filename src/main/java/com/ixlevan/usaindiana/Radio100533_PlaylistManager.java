/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which updates the volatile field and also writes it to shared preferences, so the static helpers
 * such as getStatus and isExpanding can read progress from any component without an instance. The
 * playlist being worked on lives in a static field: it is set by setCurrentPlaylist or by a
 * successful load or expand, and it is read by expand and save. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * once loading or expanding returns. An expand request can chain into a save of its result.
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

public class Radio100533_PlaylistManager extends IntentService {
    
	/**
	 * Prefix for the request actions; getActionPrefix returns this same value.
	 */
	public static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100533.PlaylistManager.";
    public static final String ACTION_PREFIX_BROADCAST = "com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered with
     * the local manager in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    
    /**
     * Keys for extras, used both in incoming requests and in outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana.PlaylistManager.extra.";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; it is kept in a field so that a cancel or onDestroy can reach
     * the one in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    /**
     * Set only by a cancel request and never cleared here; it is checked after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared-preferences file and key that hold the persisted status name.
     */
    private static final String PS_KEY = "com.ixlevan.usaindiana.Radio100533.PlaylistManager";
    private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
    
    public Radio100533_PlaylistManager() {
        super("Radio100533_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio100533_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
    }
    
    /**
     * Returns null when the read is cancelled or fails, or the file is stale, missing or
     * unreadable. On cancel the status is left as the caller set it; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null; 
        
        loader = new PlaylistLoader();
        
        if (loader != null) {
            try {
                // The start time is taken before the read, so age is measured from when the
                // request began.
                long started = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: a timestamp 1,000 ms before started gives age 1000, which is within
                    // a one-day limit of 86400000, so the playlist is FRESH; a timestamp later
                    // than started gives a negative age, which counts as STALE unless the limit is
                    // zero or less.
                    long age = started - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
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
        
        return result;
    }
    
    /**
     * Reads the persisted status, so the result reflects the last setStatus of any instance;
     * UNKNOWN when nothing was ever written, and valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PS_KEY, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, where
	 * the filename extra is left out if null; otherwise the playlist is wrapped in a new
	 * PlaylistLoader and written, giving SAVED plus a saved broadcast, or ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
    		setStatus(PlaylistStatus.SAVING);
    		
	        loader = new PlaylistLoader(playlist);
    		
	        if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
    		}
        }
    }
    
    /**
     * Broadcasts read the status field for EXTRA_STATUS, so setStatus has to run before each
     * broadcastError or broadcastNotLoaded call.
     */
    private void setStatus(PlaylistStatus latestStatus) {
        status = latestStatus;
        putStatus(STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, which is acceptable here because callers run on the worker
     * thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PS_KEY, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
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
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These read the persisted status rather than the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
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
        // Every broadcast method uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Loader and expander are cancelled only while pending or running; a finished one is left as
     * it is.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ( expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any work, so isLoadingOrExpanding reports true during the
                // whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Defaults to one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                Playlist playlist = null;
                
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Any one of the three cancel signals makes this CANCELLED_LOADING, even when
                    // a playlist was read; an expander left cancelled by an earlier expand request
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // A null result means the file was stale, missing or failed to read;
                            // the status extra tells the receiver which.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without attempting a
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // This local copy is used for the whole expansion.
                Playlist currentPlaylist = getCurrentPlaylist();
                
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    
                    // Each ID is passed to getStringArray, so callers must supply all four array
                    // resource IDs.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Only an empty filename blocks saving; a null one with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveIt = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    
                    // A cancel already received stops the request before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
        
                            expander =
                                new PlaylistExpander(currentPlaylist.id,
                                                     currentPlaylist.folder);
                            
                            if (expander != null) {
                                
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                
                                // Copies the source playlist's metadata onto the expander so that
                                // the expanded playlist keeps it.
                                expander.source = currentPlaylist.source;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
        
                                playlist = expander.expand(files,
                                                             titles,
                                                             descriptions,
                                                             trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked first, so a playlist built before the cancel took
                    // effect is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist first; broadcastExpandedPlaylist then
                        // also makes it the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastExpandedPlaylist(playlist);
                        }
                        
                        // The save runs on this same worker thread, so EXPANDED is soon replaced
                        // by SAVING and then SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist sets SAVING again, or
                // ERROR_SAVING if there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    private void broadcastNotLoaded(String playlistName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the id goes in the intent; receivers get the playlist itself from getCurrentPlaylist,
     * which is replaced before sending.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the expand broadcast, this replaces the current playlist so later expand or save
     * requests act on the loaded one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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

}
