/*
 * Runs playlist work on an IntentService worker thread: load intents read a saved playlist and
 * check its age, expand intents build a new playlist from four resource string arrays plus the
 * current playlist's metadata, and save intents write the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through the static status checks. Each outcome is also announced with a
 * local broadcast. The static current playlist passes results between steps: a successful load or
 * expand replaces it, and expand and save read it. Cancel intents are acted on in onStartCommand,
 * which flags the running loader or expander and stops the service.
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

public class Radio100526_PlaylistManager extends IntentService {

	public static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; a value of zero or less turns off the age check in loadPlaylist, and when
	 * the extra is absent DEFAULT_PLAYLIST_MAX_AGE applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final long DEFAULT_PLAYLIST_MAX_AGE = 24L * 60L * 60L * 1000L; // 24 hrs in millisecs
	
	/**
	 * Also names the shared preferences file that holds the stored status. With a trailing dot it
	 * is the prefix from getActionPrefix, which every action and broadcast name above starts with;
	 * the extras do not.
	 */
	private final static String FILENAME = "com.ixlevan.usaindiana.Radio100526.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance. It is written by a successful load or
	 * expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread while
	 * the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel intent arrives and never cleared in this instance; load checks it after
	 * loading, expand checks it before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100526_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio100526_PlaylistManager() {
		super("Radio100526_PlaylistManager");
	}

	/**
	 * Returns null unless the loader finished without cancel or failure and the file is fresh. On
	 * a silent failure the status becomes ERROR_LOADING. Example: maxage 86,400,000 with a file saved 25 h
	 * earlier gives age 90,000,000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age, from a timestamp later than now, only passes when maxage is
					// zero or less.
					if (maxage <= 0L || (age >= 0L && age <= maxage)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix(){
		return FILENAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename fails with ERROR_SAVING and an error broadcast
	 * before any file work is done.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is stored before the write, so onDestroy leaves the loader alone and
			// isSavingOrExpanding reports true while saving.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

		/**
		 * Every status change goes through here, so the field and the stored copy stay equal. The
		 * commit is synchronous, so other components can read the new value once this returns.
		 */
		private void setStatus(PlaylistStatus new_status) {
			status = new_status;
			saveStatus(KEY_STATUS, new_status);
		}

		private void saveStatus(String key, PlaylistStatus value) {
			SharedPreferences prefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, value.name());
					editor.commit();
				}
			}
		}

		private void broadcastPlaylistSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}

		private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status sent is whatever the field holds at call time, so each caller sets the
			// error status first.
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
		 * These checks read the stored status, not a live service, so a LOADING or EXPANDING value
		 * left behind by a task that never finished still reads as busy.
		 */
		static boolean isExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.EXPANDING);
		}

		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.LOADING || 
					status == PlaylistStatus.EXPANDING);
		}

		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.SAVING || 
					status == PlaylistStatus.EXPANDING);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			// Every result in onHandleIntent is sent through this manager, so it must be set
			// before any intent is handled.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {
			// A running save is left to finish; only a loader used for loading is flagged as
			// cancelled.
			if (status != PlaylistStatus.SAVING && playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// ask the running loader to stop
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if (playlistExpander != null) {
				if (playlistExpander.isPending() || playlistExpander.isRunning()) {
					playlistExpander.cancel();
				}
			}
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Without the extra the 24 hour default applies; createLoadIntent always
					// passes 0.
					final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxage);
						// Any cancel flag, even one raised after loading returned, turns the
						// outcome into CANCELLED_LOADING and drops the loaded playlist.
						if (cancelled || 
								(playlistLoader != null && playlistLoader.isCancelled()) ||
								(playlistExpander != null && playlistExpander.isCancelled())
						) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on this success path, so a stale,
								// missing or unreadable file leaves the previous playlist in
								// place.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							} else {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// The status is STALE, NOT_FOUND or ERROR_LOADING.
								intent2.putExtra(EXTRA_STATUS, status.name());
								intent2.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(intent2);
							}
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					// EXPANDING is stored before the current playlist is checked, so every expand
					// attempt passes through this status.
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						String playlistId = playlist.id;
						// Missing resource ids default to 0, and getStringArray then throws
						// Resources.NotFoundException, which is not caught here.
						final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check; if saving is requested, savePlaylist
						// then rejects it with ERROR_SAVING.
						final boolean saveAfterExpanding = (! "".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// A cancel that arrived before this point stops the expansion and leaves
						// currentPlaylist unchanged.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else {
							if (playlist == null) {
								playlist = null;
							} else {
								Resources resources = getResources();
								if (resources == null) {
									playlist = null;
								} else {
									// The new expander starts from the current playlist's id and
									// folder.
									playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
									if (playlistExpander == null) {
										playlist = null;
									} else {
										String[] filelist = resources.getStringArray(filesRes);
										String[] titlelist = resources.getStringArray(titlesRes);
										String[] descriptionlist = resources.getStringArray(descRes);
										String[] typelist = resources.getStringArray(typeRes);
										// The expander takes the current metadata before expand
										// receives the resource arrays.
										playlistExpander.source = playlist.source;
										playlistExpander.description = playlist.description;
										playlistExpander.author = playlist.author;
										playlistExpander.category = playlist.category;
										playlist = playlistExpander.expand(filelist, titlelist, descriptionlist, typelist)
										.build();
									}
								}
							}
						}
						// A cancel during expansion wins over a built result, and currentPlaylist
						// keeps the old playlist.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the expanded playlist before the
								// broadcast. Any requested save runs last on the same thread, so
								// its SAVED or error broadcast follows PLAYLIST_EXPANDED.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									Intent intent2 = new Intent();
									intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(intent2);
								}
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
				} else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again; a null current playlist ends as
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					final Playlist playlist = currentPlaylist;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
				}
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				if (Radio100526_PlaylistManager.ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
			// The cancel intent is still passed on to the superclass like any other intent.
			return super.onStartCommand(intent, flags, startId);
		}

}
