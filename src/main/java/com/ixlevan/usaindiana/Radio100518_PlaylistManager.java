/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. Each step records its
 * progress in a status value that is held in a volatile field and also committed to private shared
 * preferences, so the static helpers can answer from any context whether work is under way. A load
 * reads a stored playlist through a PlaylistLoader and keeps it in the static loadedPlaylist. An
 * expand builds a full playlist from that one plus four string-array resources and can save it
 * afterwards, and a save writes loadedPlaylist to a file. Cancel requests are acted on in
 * onStartCommand, ahead of the queue, by setting flags that the worker checks between steps.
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

public class Radio100518_PlaylistManager extends IntentService {
	
	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD   = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions sent through the LocalBroadcastManager, so only receivers in this process see
	 * them; ERROR always carries the status name that explains it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys lack the Radio100518 segment, so unlike the actions they do not start with
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME              = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_FILENAME = "com.ixlevan.usaindiana.Radio100518.PlaylistManager";
	/**
	 * Common start of every ACTION_ and BROADCAST_ string above, returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100518.PlaylistManager.";
	private static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms, one day; used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and stays
	 * readable through getLoadedPlaylist; a load replaces it only on success, and an expand only
	 * when expansion yields a playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; storage and expander hold whatever the worker is using so they can be
	 * cancelled from there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Max age 0 turns off the staleness test in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio100518_PlaylistManager() {
		super("Radio100518_PlaylistManager");
	}
	
	/**
	 * Reads the persisted value, not the field, so callers need no running service instance;
	 * missing preferences or a missing key yield UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each helper reads the status afresh, so it reflects the last commit, including a status left
	 * behind by a request that has already ended.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Skipped while saving, so a save in progress is not marked cancelled; a loader still
		// pending or running is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning())
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Any of three sources counts as cancellation: the flag set by onStartCommand,
					// the loader's own state, or an expander left from an earlier expand request.
					if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Null here carries the status set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, in the NOT_LOADED broadcast.
						if (playlist == null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
						else {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver can fetch the playlist
								// through getLoadedPlaylist when the broadcast arrives.
								loadedPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						}
					}
				}
			} // END if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist left by an earlier load or expand; without one
				// it fails at once.
				Playlist incomplete = loadedPlaylist;
				Playlist playlist = null;
				
				if (incomplete == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = incomplete.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Tested once before the expander exists; this path sends its own error and
					// returns, skipping the later check.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						return;
					}
					else {
						if (incomplete != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.folder);
								if (expander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] typesArray = resources.getStringArray(typesResId);
									Playlist.PlaylistExpander exp = expander;
									// Metadata that the constructor does not take is copied from
									// the loaded playlist before expand and build.
									exp.description = incomplete.description;
									exp.source = incomplete.source;
									exp.author = incomplete.author;
									exp.category = incomplete.category;
									playlist = exp.expand(filesArray, titlesArray,
												descriptionsArray,
												typesArray).build();
								}
							}
						}
					}
					
					// A cancel arriving during expand is seen here through the expander, since the
					// flag was tested only before it started.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before any
							// save.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, with its own broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} // END if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} // END if (ACTION_SAVE.equals(action))
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			} // END if (ACTION_CANCEL.equals(action))
		} // END if (intent != null)
		
	} // END protected void onHandleIntent(Intent intent)
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService runs onStartCommand on the main thread as each intent arrives, so a cancel
		// takes effect while the worker is still busy with an earlier request instead of waiting
		// its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued here; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Field and preferences change together, so the worker's broadcasts and the static readers see
	 * the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without failure or cancellation and passes the
	 * age test; every other path returns null. The clock is read before load, so reading time does
	 * not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					// Cancelled or failed
					if (storage.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// With max age 86400000, a file 3600000 ms old is fresh, while one 90000000 ms
					// old, or a future timestamp giving a negative age, is STALE; a max age of 0
					// or less accepts any age.
					long lastModifiedAgeInMilliseconds = currentTimeMillis - storage.timestamp;
					// Too old?
					if (maxAgeInMilliseconds > 0
							&& (lastModifiedAgeInMilliseconds < 0
									|| lastModifiedAgeInMilliseconds > maxAgeInMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so catching it first gives NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Writes through a new PlaylistLoader that replaces storage; status is SAVING by then, so
	 * onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			else {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_PLAYLIST_SAVED);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent2);
	}
	
	/**
	 * The status name tells receivers which failure or cancellation this is; filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent2.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent2);
	}
	
}
