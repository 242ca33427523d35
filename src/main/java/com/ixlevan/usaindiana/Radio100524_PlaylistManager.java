/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to SharedPreferences under the key "STATUS", so other components can read progress
 * through the static status helpers. The static currentPlaylist is shared across requests: a
 * successful load or expand replaces it, and the expand and save actions read it, so a load or
 * setCurrentPlaylist must come before them. A cancel request is acted on in onStartCommand, on the
 * main thread, by flagging the running loader or expander.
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

public class Radio100524_PlaylistManager extends IntentService {
	/**
	 * ACTION_PREFIX with its trailing dot removed is also the name of the SharedPreferences file
	 * that holds the status.
	 */
	public final static String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100524.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// For loading
	public final static String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or below skips the age check; when the extra is absent, onHandleIntent uses
	 * 86400000 ms.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// For expanding
	public final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag only has an effect when the filename is not the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// For broadcasts
	public final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), which is always the status as it stood when the broadcast was
	 * built.
	 */
	public final static String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";

	/**
	 * This is volatile because onDestroy reads it on the main thread while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Being static, this value is kept across service instances in the same process; it is read
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing shown here resets this flag, so once a cancel arrives, any later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Radio100524_PlaylistManager() {
		super("Radio100524_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context,
			final String filename) {
		
		// The intent is explicit, so it starts this service and no other.
		final Intent loadIntent =
				new Intent(Radio100524_PlaylistManager.ACTION_LOAD, null,
				            context, Radio100524_PlaylistManager.class);
		loadIntent.putExtra(Radio100524_PlaylistManager.EXTRA_FILENAME,
				            filename);
		// Zero disables the age check
		loadIntent.putExtra(
				Radio100524_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing, or hits an IO error.
	 * On cancel the status is left unchanged; the caller reads the cancel from the loader.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillis) {
		// The age is now minus loader.timestamp. For example, with maxAgeMillis 86400000 and a
		// timestamp 90000000 ms before now, the age exceeds the limit and the playlist is STALE. A
		// negative age, meaning the timestamp is in the future, is also STALE.
		Playlist playlist = null;

		PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Stop if the load was cancelled or failed
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				long ageMillis = nowMillis - loader.timestamp;
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfEx) {
				loadingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}

			// UNKNOWN here means no exception occurred; statuses set inside the try block have
			// already been stored.
			if (loadingStatus != PlaylistStatus.UNKNOWN)
				setStatus(loadingStatus);
		}

		return playlist;
	}

	/**
	 * When nothing has been written yet, this returns UNKNOWN. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name must match the one putStatus writes to, or the status is never seen.
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(
						0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			final String statusName =
					sharedPreferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, final String filename) {
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and
		// BROADCAST_ERROR, and nothing is written.
		if (currentPlaylist == null || filename == null
		    || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        // Setting SAVING before the loader is replaced matters: onDestroy skips cancelling the
        // loader while the status is SAVING, so a save in progress runs to the end.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null)
        	return;
        
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		// A successful save ends with SAVED and BROADCAST_PLAYLIST_SAVED; an IOException ends with
		// ERROR_SAVING and BROADCAST_ERROR.
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}
	
	/**
	 * The field serves the broadcasts of this instance, and the stored copy serves getStatus
	 * callers in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences =
				this.getSharedPreferences(ACTION_PREFIX.substring(
						0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the next step runs on the
		// worker thread.
		editor.commit();
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this method, because the broadcast carries
		// whatever status is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// These checks read the stored status, not the field, so they work without a reference to
		// the service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
			final PlaylistStatus status = getStatus(contextWrapper);
			return status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
			final PlaylistStatus status = getStatus(contextWrapper);
			return status == PlaylistStatus.SAVING
					|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this, so it has to be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader that is running or pending is marked cancelled, except while saving, so an
        // unfinished save is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
        if (expander != null
                && (expander.isRunning() || expander.isPending()))
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Steps for a load: mark LOADING, check the filename, load, then look for a cancel
				// before looking at the result.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the age limit defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				Playlist playlist = loadPlaylist(filename, maxAge);

				// These cancel checks come before the null check, so a cancelled load reports
				// CANCELLED_LOADING rather than BROADCAST_PLAYLIST_NOT_LOADED.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			    
				if (loader != null && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// An expander left cancelled from an earlier expand on this instance also ends
				// this load as cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Not loaded; the status tells why
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Radio100524_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Radio100524_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(
							Radio100524_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// currentPlaylist is replaced only after a successful, fresh load.
						currentPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Radio100524_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio100524_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								Radio100524_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The expand path needs currentPlaylist to be set; without it the result is
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio100524_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					playlistId = playlist.id;
				}
				// The caller must supply all four IDs, because a default of 0 is not a valid
				// resource ID.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename still allows saving here, because "".equals(null) is false;
				// savePlaylist then rejects the null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
                } else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the ID, folder, source, description, author and
						// category from the current playlist, and build() returns a new playlist
						// made from the four arrays.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.folder);
						if (expander != null) {
							expander.source = playlist.source;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand discards the result, even when the expansion
				// finished.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService is told about the expanded playlist before currentPlaylist is
        			// replaced and the broadcast is sent.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
                }
                
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                    		Radio100524_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
                    // list.
                    currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(
							Radio100524_PlaylistManager.EXTRA_PLAYLIST_ID,
							(expandedPlaylist != null)
							? expandedPlaylist.id : null);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs after the expand broadcast and sends its own SAVED or ERROR
                    // broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds when the intent is handled.
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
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
