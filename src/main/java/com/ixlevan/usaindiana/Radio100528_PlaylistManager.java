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
 * Service component responsible for loading an existing playlist, expanding a playlist, or saving an in-memory playlist.
 * The operation is specified in the Intent, if "com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.LOAD",
 * "com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.EXPAND", or "com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.SAVE".
 * <p/>
 * ACTION: LOAD<br>
 * Extras:
 * <li>FILENAME: the filename of the playlist to load
 * <li>MAX_AGE_MILLISECS: the maximum age of the playlist; 0 disables the age check
 * <p/>
 * ACTION: EXPAND<br>
 * Extras: 
 * <li>SAVE_AFTER_EXPANDING: whether to save the expanded playlist in the FILENAME file
 * <li>FILENAME: the filename in which to save the expanded playlist
 * <li>FILES_RES_ID: the audio files resource array ID
 * <li>TITLES_RES_ID: the titles resource array ID
 * <li>DESCRIPTIONS_RES_ID: the descriptions resource array ID
 * <li>TRACK_TYPES_RES_ID: the track types resource array ID
 * 
 * ACTION: SAVE<br>
 * Extras:
 * <li>FILENAME: the filename in which to save the playlist
 * <p/>
 * In every case this service responds by sending a local broadcast in the default category:
 * <ul>
 * <li>"com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_LOADED" or
 * "com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" - After a load request.
 * The PLAYLIST_LOADED Intent contains the following extras:
 * <ul>
 * <li>FILENAME: the name of the loaded playlist
 * <li>PLAYLIST_ID: the ID of the loaded playlist
 * </ul>
 * The extras in PLAYLIST_NOT_LOADED are:
 * <ul>
 * <li>STATUS: the resulting playlist status (see PlaylistStatus enum)
 * <li>FILENAME: the name of unloaded playlist (the content of the FILENAME extra in the initiating Intent)
 * </ul>
 * <li>"com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_SAVED" - After a save request.
 * The Intent contains one extra, FILENAME, the name of the saved playlist.
 * <li>"com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_EXPANDED" - After an expand request.
 * The Intent contains one extra, PLAYLIST_ID, the ID of the expanded playlist.
 * <li>"com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.ERROR" - In the case of an unrecoverable error
 * during load, save, or expand.
 * The extras in the Intent vary depending on the error, and are described in this summary attribute table:
 * <table border="1" summary="Error Types">
 * <tr><td>Error Type</td><td>Status</td><td>Filename</td><td>Playlist ID</td></tr>
 * <tr><td>Loading canceled</td><td>CANCELLED_LOADING</td><td>&#10003;</td></tr>
 * <tr><td>Loading error</td><td>ERROR_LOADING</td><td>&#10003;</td></tr>
 * <tr><td>Saving file error</td><td>ERROR_SAVING</td><td>&#10003;</td></tr>
 * <tr><td>Expanding canceled</td><td>CANCELLED_EXPANDING</td><td></td><td>&#10003;</td></tr>
 * <tr><td>Expanding error</td><td>ERROR_EXPANDING</td><td></td><td>&#10003;</td></tr>
 * </table>
 * </ul>
 */
public class Radio100528_PlaylistManager extends IntentService {	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread. It
	 * is volatile so the worker sees the change without locking.
	 */
	private volatile boolean cancelled;
	/**
	 * Every change goes through setStatus, which also stores the name under "STATUS" in shared
	 * preferences. The static readers such as readStatus and isExpanding see it that way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is shared by every instance of the service. EXPAND and SAVE work on it, so a successful
	 * LOAD or a call to setLastPlaylist must come first. Otherwise EXPAND reports ERROR_EXPANDING
	 * and SAVE reports ERROR_SAVING.
	 */
	private static Playlist lastPlaylist;

	private static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100528.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	

	// extras for the action intents and the broadcasts
	private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// extras for ACTION_EXPAND intents
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public Radio100528_PlaylistManager() {
		super("Radio100528_PlaylistManager");
	}
	
    /**
     * Returns an Intent object that can be used to invoke the load action, sending the Intent using startService(). The
     * intent parameters can then be overridden with more 'putExtra()' method calls. The age check is disabled.
     * @param pc a valid Context object
     * @param filename the name of the playlist to load
     * @return the new Intent object
     */
    static Intent buildLoadIntent(Context pc, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, pc, Radio100528_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// This is set to 0 explicitly because a missing extra makes onHandleIntent apply a 24-hour
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	/**
	 * Returns the playlist loaded from the file with the given filename, or NULL if the playlist is
	 * not found, too old, or could not be loaded.
	 * @param filename the name of the playlist file
	 * @param maxAgeMilliSecs the maximum age of the playlist in milliseconds. If the playlist is older, it will not
	 * be used. It can be set to 0 to disable age checking.
	 * @return the loaded playlist, if it is loaded and is not too old; otherwise, NULL.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			Playlist loadedPlaylist = null;
			try {
				// load the playlist from persistent store
				long startMillis = System.currentTimeMillis();
				// startMillis is taken before loading, so the age is measured from the request.
				// Example: file timestamp 1,000, start 5,000 and limit 3,000 give an age of 4,000,
				// so the result is STALE. A negative age, from a timestamp later than the start,
				// is also STALE when checking is on.
				playlistLoader.load(this, filename);
				// A cancelled loader returns null without changing the status, a failed one sets
				// ERROR_LOADING. The caller then decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageSinceLoad = startMillis - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageSinceLoad < 0 || ageSinceLoad > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// fresh!
						loadedPlaylist = playlistLoader.getPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						
						// update the audio service playlist so it uses the same playlist
						AudioService.onPlaylistLoaded(loadedPlaylist);						
					}
				}
				else if (playlistLoader.hasFailed()) {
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
			return loadedPlaylist;
		}
		
		return null;
	}
	
	/**
	 * Returns a valid PlaylistStatus status as a result of a previous manager service operation.
	 * @param pc the application context
	 * @return the PlaylistStatus, or PlaylistStatus.UNKNOWN if no PlaylistStatus is persisted. Valid values
	 * are the results of a previous operation.
	 */	
	static PlaylistStatus readStatus(ContextWrapper pc) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match saveStatus. valueOf throws for any
		// stored name that is not a PlaylistStatus constant.
		SharedPreferences settings = pc.getSharedPreferences("com.ixlevan.usaindiana.Radio100528.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	/**
	 * Return the prefix for the actions and broadcasts used by this service
	 * @return the prefix the action and broadcast names begin with
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename. Only success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				this.playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (this.playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					return;
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast error to initiating activity
		broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so other components reading the status see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	saveStatus("STATUS", status);
    }
    
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.ixlevan.usaindiana.Radio100528.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    	    	editor.commit();
    		}
    	}
    }
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
		// The broadcast carries the current status, so setStatus must be called before this
		// method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLastPlaylist() { return lastPlaylist; }

	/**
	 * Return true iff the PlaylistManager is expanding a Playlist.
	 * @param pc a valid Context object
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper pc) {
		return (readStatus(pc) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true iff the PlaylistManager is loading or expanding a Playlist.
	 * @param pc a valid Context object
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper pc) {
		PlaylistStatus status = readStatus(pc);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true iff the PlaylistManager is saving or expanding a Playlist.
	 * @param pc a valid Context object
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper pc) {
		PlaylistStatus status = readStatus(pc);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save is not interrupted here.
		// Loads and an active or pending expansion are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
	            // action: LOAD
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default limit is 24*60*60*1000 = 86,400,000 ms. The
				// product fits in an int before it is widened to long.
				long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading and wins even if a playlist was
					// loaded. A flag on the service, the loader or the expander is enough.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// broadcast the loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// This is updated only on success, so a failed load keeps the previous
							// playlist.
							lastPlaylist = loadedPlaylist; // remember the last-loaded playlist
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// broadcast an error
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
	            // action: EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// lastPlaylist is read once, so the rest of the expansion uses one playlist even
				// if the static field changes.
				Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				String playlistId = currentPlaylist.id;
				// These default to 0 when an extra is missing. Callers must pass all four array
				// IDs for getStringArray to find the arrays.
				int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);				
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					Resources resources = this.getResources();
        			if (resources != null) {
        				playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
						if (playlistExpander != null) {
        					String[] loadedFileUrls = resources.getStringArray(filesResId);							
            	            String[] loadedTitles = resources.getStringArray(titlesResId);            	
                			String[] loadedDescriptions = resources.getStringArray(descriptionsResId);
                			String[] loadedTrackTypes = resources.getStringArray(trackTypesResId);
	            			// The expanded playlist keeps the creator and the times of the source
	            			// playlist.
	            			playlistExpander.source = currentPlaylist.source;					
							playlistExpander.description = currentPlaylist.description;
	            			playlistExpander.author = currentPlaylist.author;
	            			playlistExpander.category = currentPlaylist.category;
            				expandedPlaylist = playlistExpander.expand(loadedFileUrls, loadedTitles, loadedDescriptions, 
            						loadedTrackTypes).build();
        				}
                	}
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						// update the status
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// broadcast the expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Later SAVE and EXPAND intents work on the expanded playlist from
							// here on.
							lastPlaylist = expandedPlaylist; // remember the last-loaded playlist
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterExpand) {
							// Saving runs only after PLAYLIST_EXPANDED is sent, so the listeners
							// get the expand broadcast before any save result.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// broadcast error to initiating activity
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// action: SAVE
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself and reports ERROR_SAVING when lastPlaylist
				// is null.
				savePlaylist(lastPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This runs on the main thread as the intent arrives, not after the queued work. That lets
		// it stop a load or expansion already in progress. The CANCEL intent still reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag stays true for the rest of this service instance. Any LOAD or EXPAND still
			// queued on it reports cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) { 
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
