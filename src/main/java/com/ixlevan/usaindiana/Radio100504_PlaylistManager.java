/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through in-process LocalBroadcastManager broadcasts. The
 * current playlist lives in a static field shared with the rest of the process, so other code
 * reads it through getLoadedPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * setStatus records each job step both in an instance field and in private SharedPreferences, and
 * the static status queries read the SharedPreferences copy. A CANCEL intent is handled in
 * onStartCommand on the main thread, ahead of the queue. It sets volatile flags that the worker
 * checks after loading and after expanding.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100504_PlaylistManager
        extends IntentService
{

    //
    // Private Class Members
    //

    private static Playlist loadedPlaylist          = null;


    //
    // Private Instance Members
    //

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread; only a CANCEL intent sets cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Mirror of the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //
    // Public Constructors
    //

    public Radio100504_PlaylistManager()
    {
        super("Radio100504_PlaylistManager");
    }


    //
    // Package-Private Static Methods
    //

    static Intent createLoadIntent(Context context, String fileName)
    {
        // MAX_AGE_MILLISECS is 0, which loadPlaylist treats as no age limit, so a load started
        // this way never reports STALE; without the extra, onHandleIntent would default to one day
        // (86400000 ms).
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.LOAD", null, context, Radio100504_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Reads the persisted status rather than an instance field, so any component can query it; the
     * result is UNKNOWN until something has been stored. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = context.getSharedPreferences("com.ixlevan.usaindiana.Radio100504.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist directly; later SAVE and EXPAND jobs act on whatever was set
     * here.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio100504_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    //
    // Private Instance Methods
    //

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name, so each caller sets the error status
        // first. The file name and playlist id are added only when they are non-null.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Returns the parsed playlist only when the file loads and is fresh enough. Every other path
     * returns null and leaves the reason in status (ERROR_LOADING, NOT_FOUND or STALE); a
     * cancelled load keeps whatever status it had.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while the load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
        {
            return null;
        }

        long playlistAge   = 0;

        try
        {
            // now is taken before the file is read, so the time spent loading does not count
            // toward the age.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);

            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Age in ms. With the one-day default, a timestamp 3,600,000 ms old gives an age
            // within 86,400,000 and so FRESH, while one 90,000,000 ms old gives STALE; with
            // maxAgeMillis 0, any age is FRESH.
            playlistAge    = now - loader.timestamp;

            // A file dated in the future counts as stale when a maximum age is set
            if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
            {
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }

        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to be told apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A missing playlist or an empty or null file name fails at once with ERROR_SAVING and an
        // error broadcast carrying the file name, which may be null.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the loader field. While status is SAVING, onDestroy does not flag it cancelled,
        // so a save already under way is left to run when the service stops.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, fileName);
            // Status becomes SAVED before the PLAYLIST_SAVED broadcast, so receivers that call
            // getStatus see the final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }

        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    //
    // Private Instance Methods
    //

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs  = getSharedPreferences("com.ixlevan.usaindiana.Radio100504.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }


    //
    // Service Overrides
    //

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone. Otherwise a pending or running loader is marked
        // CANCELLED, and a pending or running expander is asked to cancel in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Resources   resources   = null;

        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding is true
            // for the whole job.
            setStatus(PlaylistStatus.LOADING);

            String fileName         = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is one day; createLoadIntent passes 0, meaning no
            // limit.
            long maxAgeMillisSecs   = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisSecs);

            // Checked after loadPlaylist returns, so a CANCEL that arrives during the load
            // overrides both success and failure and is reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before sending, so receivers that call
                    // getLoadedPlaylist get this playlist.
                    loadedPlaylist = playlist;

                    loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(loadIntent);
                }

                return;
            }

            // Reached when loadPlaylist returned null without a cancel. The STATUS extra carries
            // the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
            Intent loadIntent = new Intent();
            loadIntent.setAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
            loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(loadIntent);

        }

        else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND builds a new playlist from the current loadedPlaylist plus four string-array
            // resources whose ids come from the intent; without a base playlist the job ends with
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist           = loadedPlaylist;
            String   basePlaylistId         = null;
            Playlist expandedPlaylist       = null;
            int      filesResId             = 0;
            int      descriptionsResId      = 0;
            int      titlesResId            = 0;
            int      trackTypesResId        = 0;
            String   playlistFileName       = null;
            boolean  saveAfterExpanding     = false;

            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            basePlaylistId  = basePlaylist.id;

            // Each id defaults to 0 when absent and must name a string-array resource, because
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            filesResId          = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId         = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId   = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId     = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            playlistFileName    = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
            // A save needs the flag set and a file name other than the empty string. A null name
            // still sets saveAfterExpanding, and savePlaylist then ends the save with
            // ERROR_SAVING.
            saveAfterExpanding  = ("".equals(playlistFileName) == false && intent.getBooleanExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }

            if (basePlaylist == null || (resources = getResources()) == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }

            // Kept in the field so that a CANCEL or onDestroy can cancel it while expand runs.
            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);

            if (expander == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            String[] files          = resources.getStringArray(filesResId);
            String[] titles         = resources.getStringArray(titlesResId);
            String[] descriptions   = resources.getStringArray(descriptionsResId);
            String[] trackTypes     = resources.getStringArray(trackTypesResId);

            // The expander takes the base id and folder through its constructor and these four
            // metadata fields here, before expand and build run.
            expander.source    = basePlaylist.source;
            expander.description    = basePlaylist.description;
            expander.author     = basePlaylist.author;
            expander.category      = basePlaylist.category;

            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

            // A cancel during expand overrides the built result, which is then dropped without
            // being stored or broadcast.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                // Order matters here: AudioService receives the playlist first, then
                // loadedPlaylist is replaced and PLAYLIST_EXPANDED is sent, and only then does the
                // optional save run, whose SAVED or ERROR_SAVING status overwrites EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;

                    expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(expandIntent);
                }

                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, playlistFileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        }

        else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever loadedPlaylist holds at this moment; a null playlist or file name
            // ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME"));
        }

        else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.CANCEL".equals(action))
            {
                // This runs on the main thread before super queues the intent, so the flag reaches
                // a job already running in onHandleIntent; the queued CANCEL itself does nothing
                // there.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then also cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    //
    // Public Class Methods
    //

    public static String getPrefix()
    {
        // This is the prefix of the action and broadcast names only; extras use
        // "com.ixlevan.usaindiana.PlaylistManager.extra." instead.
        return ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.");
    }

}
