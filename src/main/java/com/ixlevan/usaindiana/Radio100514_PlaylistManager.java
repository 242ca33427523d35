/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is stored both in a field
 * and in private SharedPreferences, so the static status queries can be answered from any context
 * without a service instance. A load or an expand replaces the static current playlist, and an
 * expand or a save works on whatever playlist is current, so one must have been loaded or set
 * first. Cancel requests are handled in onStartCommand on the main thread, so they take effect
 * while a queued load or expand is still running.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaindiana.Playlist.PlaylistExpander;
import com.ixlevan.usaindiana.Playlist.PlaylistLoader;
import com.ixlevan.usaindiana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100514_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; it is
	 * null until a load, an expand or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist = null;	// set when a playlist is loaded or expanded
	
	/**
	 * broadcastError copies this into X_STATUS, so setStatus must run before each broadcast that
	 * reports a failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String	K_STATUS = "STATUS";	// key to file
	
	private static final String	A_LOAD = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.LOAD";
	private static final String	A_CANCEL = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.CANCEL";
	private static final String	A_EXPAND = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.EXPAND";
	private static final String	A_SAVE = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.SAVE";
	protected static final String	B_ERROR = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.ERROR";
	protected static final String	B_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String	B_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String	B_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String	B_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String	X_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	protected static final String	X_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String	X_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
	 * the operation that is currently in progress.
	 */
	private volatile PlaylistLoader playlistLoader;		// load ops cancelled if service terminated
	private volatile PlaylistExpander expander;	// expansion op cancelled if service terminated
	
	public Radio100514_PlaylistManager() {
		super("Radio100514_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
	 * fresh; without this extra, onHandleIntent uses 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Radio100514_PlaylistManager.A_LOAD, null, context, Radio100514_PlaylistManager.class);
		i.putExtra(X_FILENAME, filename);
		i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}
	
	/**
	 * The clock is read before load runs, and age is now minus the loader's timestamp. For
	 * example, with a max age of 86400000 and a timestamp 90000000 ms old, the age is over the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader == null)
			return  null;
		try {
			long currentTime = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

				long age = currentTime - playlistLoader.timestamp;
				
				// A negative age, meaning a timestamp later than the clock read, is also treated
				// as stale.
				if (maxAgeMillis > 0
					&& ((age < 0 || age > maxAgeMillis))) {
					
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null if cancelled, failed, stale or not found. On cancel the status set by the caller is
		// left unchanged.
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without the service running; it
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaindiana.Radio100514.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(K_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaindiana.Radio100514.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// A null playlist or a null or empty filename skips the save and falls through to the
		// failure branch below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy does not cancel it while
			// the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected input and on IOException alike, both reporting ERROR_SAVING.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves this instance's broadcasts, and the persisted copy serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(K_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(B_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100514.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(B_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(X_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(X_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Each of these queries reads the stored status, so it shows the most recent setStatus call
	 * made by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A loader that is saving is left running, so that shutdown does not interrupt a write.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending()
				|| playlistLoader.isRunning())) {
				
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles one queued intent at a time on the worker thread; intents with no matching action do
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistId;
		Playlist playlist;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (A_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(X_FILENAME);
				long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation takes precedence over the result, because a cancelled load
					// still returns null, and that null would otherwise be reported as not loaded.
					if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						// broadcast playlist loaded message
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(B_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(X_FILENAME, filename);
							intent.putExtra(X_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						// Here status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
						// and the receiver gets it in X_STATUS.
						intent = new Intent();
						intent.setAction(B_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(X_STATUS, status.name());
						intent.putExtra(X_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
				}
			} else if (A_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist; if none is set, the result is
				// ERROR_EXPANDING with no playlist id.
				playlist = currentPlaylist;
				
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(X_FILENAME);
					
					// "".equals(null) is false, so a missing filename still reads the flag;
					// savePlaylist then rejects the null name with ERROR_SAVING after the expanded
					// broadcast has gone out.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander is stored in the field before expanding so that a
							// cancel can reach it; the source playlist's metadata is copied onto
							// it before expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.folder);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray( trackTypesResId);
								
								expander.source = playlist.source;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING
					// even when build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						
						// broadcast playlist expanded message
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(B_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(X_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// The save runs after the expanded broadcast, so receivers see the
						// expansion even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (A_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, and replaces it with
				// ERROR_SAVING when it is not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(X_FILENAME));
			} else if (A_CANCEL.equals(action)) {
				// do nothing; onStartCommand does the cancel operations
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once. The cancel
	 * intent still goes to super, which queues it, and onHandleIntent ignores it; stopSelf leads
	 * to onDestroy, which repeats the cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && A_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = LoaderState.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
