/*
 * Runs playlist work on the single IntentService worker thread: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences. That lets the static
 * getStatus, isLoading, isSaving and isExpanding report progress from any component. Each outcome
 * goes out as a local broadcast. A successful load or expansion replaces the static
 * currentPlaylist, which later EXPAND and SAVE intents read. Cancellation runs on the main thread
 * in onStartCommand and onDestroy, which reach the worker's loader and expander through volatile
 * fields.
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

public class Radio100507_PlaylistManager extends IntentService
{
	/**
	 * Base of every action string here; the shared-preferences file name is this prefix without
	 * its trailing dot, and getActionPrefix hands it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaindiana.Radio100507.PlaylistManager.";

	// Prefix of all Intent extras
	private static final String EXTRA_PREFIX = "com.ixlevan.usaindiana.PlaylistManager.extra.";

	// Private Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Private Intent extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for a loaded playlist in milliseconds; zero or a negative value turns off the age
	 * check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Broadcast Intent actions
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them; failures use ACTION_ERROR with EXTRA_STATUS, and a missing or stale file uses
	 * ACTION_PLAYLIST_NOT_LOADED.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Broadcast Intent extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Shared preferences object key and keys
	private static final String PLAYLISTMANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";

	// The local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by every instance and the static accessors; replaced on a successful load or
	 * expansion or by setCurrentPlaylist, and read by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Only changed through setStatus, which keeps the preferences copy in step; volatile because
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader during a load and also the wrapper used by savePlaylist; each request
	 * replaces it, and onStartCommand and onDestroy mark the current one cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a CANCEL intent and never cleared, so afterwards every LOAD with a filename in
	 * this instance ends as CANCELLED_LOADING, and every EXPAND with a current playlist as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Radio100507_PlaylistManager()
	{
		super("Radio100507_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; the max age of 0 overrides the 24-hour default
	 * that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Radio100507_PlaylistManager.class);

		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 loads the playlist regardless of its age
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadPlaylistIntent;
	}

	/**
	 * Returns null when the load is cancelled or stopped, stale, missing or fails with an IO
	 * error. The status is set for each case except cancel, where it keeps the value the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Create the playlist loader
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			final Context context = this; // AppCompatActivity, Service and Application are derived from Context
			
			try
			{
				// Taken before loading, so the age compares the file's timestamp with the moment
				// the request started, not when reading finished.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				
				// Load the playlist
				playlistFile.load(context, filename);
				
				// Skip the rest if the playlist loading process was cancelled or stopped
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// For example, with maxAgeMilliseconds 86400000 and a timestamp 90000000 ms
					// old, the age exceeds the limit and the result is STALE with a null playlist.
					final long playlistAge = currentTimeMilliseconds - playlistFile.timestamp;
					
					// A negative age, meaning a timestamp later than now, also counts as STALE,
					// but only when a limit is set; with a limit of 0 every loaded file is
					// accepted.
					if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Fetch the playlist
						playlist = playlistFile.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it has to be caught first for a
				// missing file to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, not an instance field, so it works without a running service and
	 * shows the last status written; returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);

		if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS))
		{
			// The stored text always comes from name() in saveStatus, so valueOf receives a
			// constant name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}

	/**
	 * Lets other code choose the playlist that later EXPAND and SAVE intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio100507_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, null filename or empty filename fails at once with ERROR_SAVING and an
		// error broadcast; nothing is written.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
		else
		{
			// SAVING is set before writing so that onDestroy, which skips the loader while SAVING,
			// leaves this save's playlistFile alone.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile != null)
			{
				try // to save the playlist file
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
			        e.printStackTrace();            
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
	    final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, getStatus on any thread
				// sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
	    final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status the caller set just before, which is how receivers
        // tell error kinds apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as both loading and saving here, while isExpanding matches EXPANDING
		// alone.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    //--------------------------------------------------------------------------
    // These methods run on the UI thread
    //--------------------------------------------------------------------------
    
    @Override
    public void onCreate()
    {
        // broadcastManager must be ready before onHandleIntent runs; onCreate precedes it, so the
        // broadcast paths use it without a null check.
        super.onCreate();
        
        // Instantiate the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy()
    {
    	// While SAVING, playlistFile wraps the playlist being written and is not marked cancelled;
    	// in any other status a pending or running loader is.
    	if (status != PlaylistStatus.SAVING)
    	{
            // Stop any playlist loading
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}

        // Stop any playlist expansion
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            // The expander is cancelled whatever the status.
            playlistBuilder.cancel();
        }
    	
        super.onDestroy();
    }

    //--------------------------------------------------------------------------
    // These methods and interfaces run on a worker thread
    //--------------------------------------------------------------------------
    
	@Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
                // LOADING is stored before the filename is checked, so status readers see that the
                // request has started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, (86400000)); // by default expire every 24 hours
				if ((filename == null) || ("".equals(filename)))
				{
				    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any of the three cancel signals wins over the result, even when loading
					// finished and AudioService already received the playlist; currentPlaylist
					// then stays unchanged.
					if (cancelled || 
						((playlistFile != null) && playlistFile.isCancelled()) ||
						((playlistBuilder != null) && playlistBuilder.isCancelled()))
					{
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
					else if (playlist != null)
					{
		                if (playlist != null)
		                {
		                    final Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // currentPlaylist is replaced before the broadcast goes out, so
		                    // receivers calling getCurrentPlaylist see the new playlist.
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }
					}
					else // playlist = null
					{
		                // Here the status is STALE, NOT_FOUND or ERROR_LOADING; receivers tell
		                // these apart by EXTRA_STATUS.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
			    setStatus(PlaylistStatus.EXPANDING);
			    
				final Playlist playlist = getCurrentPlaylist(); // Potential concurrency problem accessing static variable
				String playlistId = null;

				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
				    playlistId = playlist.id;					
				    
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only possible when the filename is not empty; with no filename
                    // extra the flag is used as given, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				    
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
					}
					else if (playlist != null)
					{
				        final Resources resources = getResources();
				        if (resources != null)
				        {
				            // A new expander per request replaces the field, so a CANCEL or
				            // onDestroy on the main thread cancels this one; it takes the id and
				            // folder from the current playlist.
				            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				            if (playlistBuilder != null)
				            {
				                final String[] files = resources.getStringArray(filesResId);
				                final String[] titles = resources.getStringArray(titlesResId);
				                final String[] descriptions = resources.getStringArray(descriptionsResId);

				                final String[] trackTypes = resources.getStringArray(trackTypesResId);
				                
				                // Copy the extra metadata from the original playlist
				                playlistBuilder.source = playlist.source;
				                playlistBuilder.description = playlist.description;
				                playlistBuilder.author = playlist.author;
				                playlistBuilder.category = playlist.category;

				                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
				            }
				        }
					}

					// Checked after building, so a cancel during expansion discards the result
					// even if build produced a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) 
					{
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService first, then currentPlaylist and the EXPANDED
                        // broadcast, then the optional save, which sends its own saved or error
                        // broadcast and moves the status to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
			
                        // Broadcast expanded playlist
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save playlist if requested (and expansion was finished)
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
					}
					else // (expandedPlaylist == null)
					{
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
					return;
				}
				
		        // Reached only when there is no current playlist, so the error broadcast carries
		        // no playlist id.
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if none was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
			    
				final Playlist playlist = getCurrentPlaylist(); // Potential concurrency problem accessing static variable
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here, the cancelled flag is set by onStartCommand
			}
		} // if (intent != null)
	} // onHandleIntent(Intent intent)

	  /**
	   * onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
	   * CANCEL reaches a load or expansion still running on the worker; super still queues the
	   * CANCEL intent itself, and onHandleIntent does nothing with it.
	   */
	  @Override
	    public int onStartCommand(Intent intent, int flags, int startId)
	    {
	        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
	        {
	        	cancelled = true;

	        	// Stop any playlist loading
	            if (playlistFile != null)
	            {
	                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            
	            // Stop any playlist expansion
	            if (playlistBuilder != null)
	            {
	                playlistBuilder.cancel();
	            }
	            
	            // stopSelf leads to onDestroy, which again cancels any pending or running loader
	            // or expander.
	            stopSelf();
	        }
	        return super.onStartCommand(intent, flags, startId);
	    }
}
