/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time:
 * onHandleIntent loads a playlist file, expands the current playlist from string-array resources,
 * or saves it. Each step is recorded both in the volatile status field and as an enum name in
 * private SharedPreferences, so the static query methods can read progress from any context
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. Loaded and expanded playlists are also stored in the static currentPlaylist
 * and handed to AudioService. A CANCEL intent is acted on in onStartCommand, before queuing, by
 * flagging the loader and expander that the running job checks.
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

public class Radio100510_PlaylistManager
extends IntentService
{
	public Radio100510_PlaylistManager()
    {
        super("Radio100510_PlaylistManager");
    }
    
    /**
     * Shared by all instances and by callers in the package. Only a successful load or expansion
     * replaces it, and expansion and saving take it as their input.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist = pl;
    }
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Preference file whose only key is STATUS, rewritten on every setStatus; getPrefix builds a
     * key prefix from this name.
     */
    static final String PREFS_NAME = "com.ixlevan.usaindiana.Radio100510.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.ERROR";
    

    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last state any instance saved even after the
     * service has stopped. It returns UNKNOWN when the file or key is absent; valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) 
        {
        	String statusString = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		pmStatus = PlaylistStatus.valueOf(statusString);
        }
        return pmStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Status of this instance, used for the KEY_STATUS extra of broadcasts and by onDestroy;
     * volatile because onDestroy runs on the main thread while onHandleIntent changes it on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the job moves
				// on; its boolean result is ignored.
				editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(PREFS_KEY_STATUS, newStatus);
    }
    
    /**
     * Returns PREFS_NAME followed by a single dot.
     */
    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    static final String KEY_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    static final String KEY_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID";
    static final String KEY_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String KEY_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String KEY_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
    public static final String KEY_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String KEY_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String KEY_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String KEY_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";
    
    /**
     * Builds an explicit LOAD intent; a max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio100510_PlaylistManager.class);
    	loadIntent.putExtra(KEY_FILENAME, filename);
	    loadIntent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
	    return loadIntent;
    }

    /**
     * Replaced at the start of each load, save or expand, and kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset within an instance, so every later LOAD, and
     * every later EXPAND that has a current playlist, reports cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Writes pl to filename through a PlaylistLoader wrapping it, then sets SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
    	boolean isValid = true;
	    if (pl == null || filename == null || "".equals(filename))
	    {
	      	isValid = false;
	    }
	    else
	    {
	   	    setStatus(PlaylistStatus.SAVING);
		    loader = new PlaylistLoader(pl);
		    if (loader == null)
		    {
		    	return;
		    }
		    
		    try
			{
				// If save throws, SAVED is never set and the catch falls through to the error
				// branch below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra(KEY_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
		    	isValid = false;
			}
	    }
	    if (! isValid)
	    {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
    }
    
    /**
     * Sends the current status name, so callers must set the failure status before calling;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(KEY_STATUS, status.name());
    	if (filename != null)
    	{
    		broadcastIntent.putExtra(KEY_FILENAME, filename);
    	}
    	if (playlistID != null)
    	{
    		broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistID);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. For cancelled
     * loads the status is left as the caller set it, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
    	Playlist pl = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
	        try
	        {
	        	// now is taken before load runs, so the age is measured from when loading began;
	        	// for example, with a timestamp 90,000,000 ms before now and a one-day limit of
	        	// 86,400,000 ms, the age exceeds the limit and the result is STALE.
	        	long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed())
                {
        	    	long millisecs = now - loader.timestamp;
	                // A zero or negative max age skips the check entirely, and a timestamp later
	                // than now gives a negative age, which also counts as stale.
	                if (maxAgeMilliseconds > 0 && (millisecs < 0 || millisecs > maxAgeMilliseconds))
	                {
			 			setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	    		    	// Only a fresh load builds the playlist and passes it to AudioService; a
	    		    	// stale result leaves pl null.
	    		    	pl = loader.getPlaylist(this);
			 			setStatus(PlaylistStatus.FRESH);
			 			
			 			AudioService.onPlaylistLoaded(pl);
	                }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch (FileNotFoundException fne)
			{
			 	// FileNotFoundException is caught before IOException, its superclass, so a missing
			 	// file gets NOT_FOUND rather than ERROR_LOADING.
			 	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return pl;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once per instance. Every broadcast in this class goes through it, so only
        // receivers registered with LocalBroadcastManager in this app see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	// LOADING is stored before validation, so status queries see it while the load
	        	// runs.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(KEY_FILENAME);
	        	boolean isValid = true;
	        	// Without the extra, a file older than one day (86,400,000 ms) is treated as
	        	// stale; createLoadIntent passes 0 instead.
	        	long maxAgeMilliseconds = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
		    	if (filename == null || "".equals(filename))
		        {
		    		isValid = false;
		        }
		    	else
		    	{
		    		Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
		    		// Cancellation is checked after the load returns, so a cancelled job reports
		    		// CANCELLED_LOADING even if a playlist was read.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		    		{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
		    		}
		    		else if (pl != null)
	    			{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// reading it see the new playlist.
						currentPlaylist = pl;
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	    			}
		    		else
	    			{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status
						// name.
						broadcastIntent.putExtra(KEY_STATUS, status.name());
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	    			}
		    	}
		    	if (! isValid)
		        {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		        broadcastError(filename, null);
		        }
		    }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	// Expansion always starts from currentPlaylist; with none set, it ends as
	        	// ERROR_EXPANDING with neither filename nor id in the broadcast.
	        	setStatus(PlaylistStatus.EXPANDING);

	        	Playlist expandedPL = null;

	        	int filesResID = 0;
	        	int titlesResID = 0;
	        	int descriptionsResID = 0;
	        	int trackTypesResID = 0;

	        	Playlist pl = currentPlaylist;
        	    if (pl != null)
        	    {
        	    	String playlistID = pl.id;
	        	    // The four extras are resource ids of string arrays read below; each defaults
	        	    // to 0.
	        	    filesResID = intent.getIntExtra(KEY_FILES_RES_ID, 0);
	        	    titlesResID = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
	        	    descriptionsResID = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
	        	    trackTypesResID = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);

	    	    	boolean saveAfterExpanding = false;
	    	    	String filename = intent.getStringExtra(Radio100510_PlaylistManager.KEY_FILENAME);
	    	    	// An empty filename turns saving off regardless of KEY_SAVE_AFTER_EXPANDING.
	    	    	if (! "".equals(filename))
	    	    	{
	    	    		saveAfterExpanding = intent.getBooleanExtra(Radio100510_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, false);
	    	    	}
	    	    	
	    	    	// A cancel that arrived before this point ends the job here, reporting the id
	    	    	// of the unexpanded playlist.
	    	    	if (cancelled)
	    	    	{
	    	    		expandedPL = null;
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, pl.id);
        				return;
	    	    	}
	    	    	else if (pl != null)
	    	    	{
    	    			Resources resources = getResources();
			        	if (resources != null)
			        	{
			        		// The expander gets the id and folder, and the source, description,
			        		// author and category fields are copied over, so the expanded playlist
			        		// keeps them.
			        		expander = new PlaylistExpander(pl.id, pl.folder);
            				if (expander != null)
            				{
			        		    String[] files = resources.getStringArray(filesResID);
			        		    String[] titles = resources.getStringArray(titlesResID);
			        		    String[] descriptions = resources.getStringArray(descriptionsResID);
			        		    String[] trackTypes = resources.getStringArray(trackTypesResID);
            	    		    expander.source = pl.source;
			        	    	expander.description = pl.description;
			        	    	expander.author = pl.author;
			        	    	expander.category = pl.category;
			        	    	// expand takes the four resource arrays, and build yields the new
			        	    	// playlist that replaces the current one on success.
			        	    	expandedPL = expander.expand(files, titles, descriptions, trackTypes).build(); 
            				}
			        		else
			        		{
			        			expandedPL = null;
			        		}
            			}
	        	    }
    				// A cancel during expand takes precedence over any playlist expand may still
    				// have built.
    				if (expander != null && expander.isCancelled())
    				{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistID);
    				}
    				else if (expandedPL != null)
    				{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
	    				// AudioService is told before currentPlaylist is swapped and before the
	    				// broadcast is sent.
	    				AudioService.onPlaylistExpanded(expandedPL);

	    				if (expandedPL != null)
	    				{
	    		        	Intent broadcastIntent = new Intent();
	    		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = expandedPL;
	    		        	broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPL.id);
	    		        	broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    				
	        	    	if (saveAfterExpanding)
	        	    	{
	        	    		// Saving runs on the same worker after EXPANDED has been broadcast and
	        	    		// moves the status on to SAVED or ERROR_SAVING.
	        	    		savePlaylist(expandedPL, filename);
	        	    	}
    				}
    				else
    				{
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistID);
    				}
		        }
        	    else
        	    {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        	    }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// Saves whatever currentPlaylist holds; with none, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(Radio100510_PlaylistManager.KEY_FILENAME);
	          	savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs when the intent is delivered, before the superclass queues it, so a cancel reaches
        // a job that is still running on the worker.
        if (intent != null)
        {
        	String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// The loader is cancelled by setting its state directly and the expander through
	        	// cancel(); the running job sees both through their isCancelled checks.
	        	cancelled = true;
	        	if (loader != null)
	        	{
	        		loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	            // Stopping the service quits its worker looper, so intents still queued behind the
	            // current job are dropped.
	            stopSelf();
	        }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// While saving, the loader is left alone so a write in progress is not cut off; otherwise
    	// a running or pending loader is cancelled. A running or pending expander is cancelled in
    	// every case.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (loader != null && (loader.isRunning() || loader.isPending()))
        	{
        		loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
}
