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

/**
 * Each intent is handled on one worker thread, one at a time, while onStartCommand runs on the
 * main thread. Progress goes to SharedPreferences so other components can read it through the
 * static helpers without binding to the service.
 */
public class Radio100516_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance. LOAD and EXPAND replace it only on success, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Radio100516_PlaylistManager() {
		super("Radio100516_PlaylistManager");
	}
	
	/*
	 * IntentService framework
	 */
	
    /**
     * Creates an intent to load a playlist.
     *
     * @param context The context
     * @param filename The filename of the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(	Radio100516_PlaylistManager.ACTION_LOAD,
        							null,
        							context,
        							Radio100516_PlaylistManager.class);
        intent.putExtra(Radio100516_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, LOAD
        // falls back to one day.
        intent.putExtra(Radio100516_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/*
	 * Intent actions, extras and broadcasts
	 */
	static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.ERROR";

	@Override
	public void onCreate() {
		super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Cancel any unfinished business
		 */
    	if (this.status != PlaylistStatus.SAVING &&
    		this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Mark our tracks
                setStatus(PlaylistStatus.LOADING);
                // Extract the properties from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Any value of 0 or below means the loaded file is never treated as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Try to load the playlist
                Playlist playlist = loadPlaylist(filename,
                								 maxAgeMillisecs);
                // If requested to be cancelled, mark ourselves as cancelled assuming not too late
        		if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
        							  (this.expander != null && this.expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
                // Handle the results
                if (playlist == null) {
                    // Broadcast a failure indicating why from the status
                	Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
	        		return;
	        	}
                // The playlist is fresh; broadcast success
                if (playlist != null) {
                    Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers of PLAYLIST_LOADED can call
                    // getCurrentPlaylist and get this playlist.
                    Radio100516_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                	broadcaster.sendBroadcast(broadcast);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                // Mark our tracks
                setStatus(PlaylistStatus.EXPANDING);
                // Get the playlist to expand from currentPlaylist
                final Playlist playlist = Radio100516_PlaylistManager.currentPlaylist;
	            // EXPAND needs a playlist from an earlier successful LOAD or from
	            // setCurrentPlaylist.
	            if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
                	return;
                }
            	final String playlistId = playlist.id;
                // Extract the properties from the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename leaves the flag on, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = 	!"".equals(filename) &&
                									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			/* If CANCEL was received, don't expand; otherwise
    			 * process the expansion normally 
    			 */
    			Playlist result = null;
        		// Set when onStartCommand received CANCEL before this intent was reached.
        		if (this.cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
	        	} else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
	                    // Kept in a field so onStartCommand and onDestroy can cancel it while
	                    // addTracks or build is running.
	                    this.expander = new Playlist.PlaylistExpander(	playlist.id,
	                    												playlist.folder);
	                    if (this.expander != null) {
	                        final String[] audioFiles = resources.getStringArray(filesResId);
	                        final String[] audioTitles = resources.getStringArray(titlesResId);
	                        final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
	                        final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
	                        // Copy the playlist's properties to the expander
	                        this.expander.source = playlist.source;
	                        this.expander.description = playlist.description;
	                        this.expander.category = playlist.category;
	                        this.expander.author = playlist.author;
	                        result = this.expander.expand(	audioFiles,
	                        									audioTitles,
	                        									audioDescriptions,
	                        									audioTrackTypes)
	                        						.build();
	                    }
                    }
                }
            	// If requested to be cancelled, mark ourselves as cancelled assuming not too late
        		if (this.expander != null && this.expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
        			return;
        		}
                // Mark our tracks
                if (result != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(result);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
                	return;
                }
                if (result != null) {
                    final Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist means a later SAVE writes the expanded list, not
                    // the original.
                    Radio100516_PlaylistManager.currentPlaylist = result;
                    broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                	broadcaster.sendBroadcast(broadcast);
            	}
                // Should we save the new playlist
                if (saveAfterExpanding) {
                	// Runs after the EXPANDED broadcast, so a failed save shows up as a separate
                	// ERROR broadcast.
                	savePlaylist(result, filename);
                }
                // Done, clean up
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Mark our tracks
                setStatus(PlaylistStatus.SAVING);
                // Get the playlist to save from currentPlaylist
                final Playlist playlist = Radio100516_PlaylistManager.currentPlaylist;
                // Get the target filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself rejects a null playlist and a null or empty filename.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Note that we are to be cancelled
            	// See onStartCommand for where the actual cancellation processing occurs
            }
    	}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because the queued intent would only be reached after
        // the current work had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel stuff if it's currently being done
        	this.cancelled = true;
        	if (this.loader != null) {
        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        	if (this.expander != null) {
        		this.expander.cancel();
        	}
            // Now that everything has been cancelled, signal that we aren't running any more
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/*
	 * Auxilliary routines
	 */

    /**
     * Gets the prefix used for intent actions and SharedPreferences for this class
     */
    public static String getPrefix() {
		return "com.ixlevan.usaindiana.Radio100516.PlaylistManager.";
    }
    
    /**
     * Gets the status of the object/class from SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is getPrefix() without its trailing dot.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usaindiana.Radio100516.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a constant name. putStatus stores only
            // name() values, so renaming a PlaylistStatus constant breaks values already stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }

    /**
     * Static methods to allow access from outside the class
     */
    
    /**
     * Set the current playlist (for EXPAND to work)
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Lets a caller supply the input for EXPAND without running a LOAD first.
    	Radio100516_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * Load the playlist from the specified file
     * 
     * @param filename
     * @param maxAgeMillisecs The number of milliseconds after which the playlist is presumed out of date
     * @return A Playlist object, or null; if any errors occurred, Status will be NOT_FOUND, STALE or ERROR_LOADING
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load the audio list
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // Taken before load, so the time spent reading is not counted in the age. Example:
                // timestamp 1,000,000, now 1,090,000 and max 60,000 give an age of 90,000, which
                // is STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() &&
                	!this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A negative age, where the timestamp is later than now, is also treated as
                    // stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Then the file needs to be reloaded...
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without building the playlist, and status stays STALE.
                        return playlist;
                    }
                	playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                	AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
            	// Must come before the IOException catch, because FileNotFoundException is a
            	// subclass of it.
            	failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
            	e.printStackTrace();
            	failure = PlaylistStatus.ERROR_LOADING;
        	}
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Save the specified playlist
     * 
     * @param playlist The playlist
     * @param filename The name of the file to which to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces this.loader, so onDestroy's SAVING check sees the writer rather than an earlier
        // loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
    		return;
        }
        // Save the list to a file
        try {
        	this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(filename);
        	return;
        } catch (IOException e) {
            e.printStackTrace();
        	// Fall out to error status
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	    return;
	}

    /**
     * Sets the status of the object/class in memory and in SharedPreferences
     * 
     * @param status The status to store
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds the broadcasts. The preferences copy serves the static is*
        // helpers.
        this.status = status;
        putStatus("STATUS", status);
    }
    
    /**
     * Write a status object to the application's SharedPreferences
     * 
     * @param key The key
     * @param status The Status object to write
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100516.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously. That is acceptable on the worker thread and means
	        	// readers see the new status right away.
	        	editor.commit();
	        }
        }
    }

    /**
     * Determines whether the playlist manager is currently expanding a list
     * 
     * @param contextWrapper
     * @return Whether we are currently expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Reports the last status written, not whether the service is actually running.
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the playlist manager is currently loading or expanding a list
     * 
     * @param contextWrapper
     * @return Whether we are currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines whether the playlist manager is currently saving or expanding a list
     * 
     * @param contextWrapper
     * @return Whether we are currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcasts the playlist has been saved.
     * 
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcasts the error condition.
     * 
     * @param filename The filename of the playlist, if any
     * @param playlistId The id of the playlist, if any
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads this.status, so every caller sets the status before broadcasting.
        broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(Radio100516_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Get the current playlist
     */
	static Playlist getCurrentPlaylist() {
		return Radio100516_PlaylistManager.currentPlaylist;
	}}
