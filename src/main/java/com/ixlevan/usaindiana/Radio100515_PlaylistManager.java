/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. The latest good playlist lives
 * in a static field, so a later request or another component can read it after this instance is
 * gone. Every status change is kept in memory and also committed to shared preferences, which is
 * how the static helpers such as readStatus report progress without a reference to the service.
 * CANCEL intents are acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after loading and before and after expanding. EXPAND needs currentPlaylist to be set by
 * an earlier successful LOAD or by setCurrentPlaylist, and it can go on to save the result.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100515_PlaylistManager extends IntentService {

	/**
	 * EXTRA_FILENAME works in both directions: it names the file to load or save in requests, and
	 * it is sent back in the loaded, not-loaded, saved and error broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	/**
	 * When this extra is absent, a LOAD uses a limit of one day; a value of zero or less turns off
	 * the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource ids of string arrays that EXPAND reads; a missing extra gives
	 * id 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//
	// extra key for playlist broadcasts
	//
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * The flag is honoured unless the filename is the empty string; a null filename still reaches
     * savePlaylist, which reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The request actions and broadcast actions all begin with the string that getActionPrefix
	 * returns.
	 */
	static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.CANCEL";

    //
    // broadcast actions
    //
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR =
            "com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.ERROR";

	/**
	 * The field is static so the playlist outlives each instance, which IntentService stops once
	 * its queue drains; only a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This holds the value that setStatus last wrote, for this instance only; other components use
     * readStatus instead.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    volatile private PlaylistLoader loader;
    volatile private PlaylistExpander expander;

    /**
     * Once a CANCEL sets this to true it stays true for the instance; LOAD checks it after loading
     * and EXPAND checks it before expanding.
     */
    volatile private boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.ixlevan.usaindiana.Radio100515.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Radio100515_PlaylistManager() {
		super("Radio100515_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing and its
	 * timestamp is within maxAge; otherwise it returns null, with status set to STALE,
	 * ERROR_LOADING or NOT_FOUND, and a cancelled load leaves the status at LOADING. Example: with
	 * maxAge 86400000 and a file stamped 90000000 ms before the start, loadAgeMS is 90000000, so
	 * the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;			
		}
		
		try {
			long startLoadMS = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// The age is measured from the start of the load, so the time the load takes does
				// not count; a timestamp in the future gives a negative age, which also counts as
				// stale.
				long loadAgeMS = startLoadMS - loader.timestamp;
				if (maxAge > 0L && (loadAgeMS < 0L || loadAgeMS > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent checks for cancellation or
				// sends any broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

		return playlist;
	}

    /**
     * Every transition is committed synchronously, so readStatus in any component sees it at once;
     * the commit blocks the worker thread until it is written.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which operation failed
     * and how; the filename and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast when
	 * the playlist is missing, the filename is null or empty, or the write throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Because the loader field is replaced here, a CANCEL marks this saving loader as
		// cancelled, although onDestroy leaves it alone while status is SAVING.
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME , fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // readStatus uses the same preferences name; if the two differ, readers only ever see
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100515.PlaylistManager" , Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise it returns the last transition
     * written, even one from an earlier instance. A stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaindiana.Radio100515.PlaylistManager" , Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers let callers check progress without a reference to the service, from the
     * persisted value alone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created here so it exists before onHandleIntent runs, since every outcome
        // is broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// A save in progress is left to finish, but any load that is pending or running is marked
		// cancelled, and any pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored and changes no status.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms, one day; createLoadIntent sends 0, which turns the age
			// check off.
			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;			
			}

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);

            // A loader cancelled here did not finish. Cancellation takes precedence
            // over any playlist produced.
            if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Only a successful load replaces currentPlaylist and broadcasts LOADED with the
            // filename and playlist id.
            if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME , filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Reaching this point means there was no playlist and no cancellation, so NOT_LOADED
            // carries the status that loadPlaylist set, such as STALE or NOT_FOUND.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME , filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
		
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works from whatever currentPlaylist holds at this moment.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
			
			// The id is kept here so the error broadcasts below can name the source playlist.
			String playlistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfter = !"".equals(filename)
                            	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // A cancel that has already arrived stops the request before any resources are read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // The expander is stored in the field before expand runs, so onStartCommand
                    // and onDestroy can cancel it while it is running.
                    expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata that the constructor does not take is copied from the source
                        // playlist onto the expander.
                        expander.source = sourcePlaylist.source;
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.category = sourcePlaylist.category;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

			// This check runs after expand returns, so a cancel that arrives during expansion
			// discards any result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
				return;			
			}

			// On success AudioService is notified, currentPlaylist is replaced and EXPANDED is
			// broadcast; only after that does the optional save run, moving the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfter) {
				    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
		
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// SAVE writes out whatever the last successful LOAD or EXPAND left in currentPlaylist.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

            String action = intent.getAction();
			
			// This runs on the main thread when the intent arrives, so a cancel takes effect while
			// a long load or expansion is still holding the worker, instead of waiting in the
			// queue behind it.
			if (ACTION_CANCEL.equals(action)) {

				cancelRequested = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// This asks the system to stop the service; onDestroy then cancels anything still
				// pending or running.
				stopSelf();
			}
		}
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds an explicit LOAD request with a maximum age of 0, so a saved playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100515_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
}
