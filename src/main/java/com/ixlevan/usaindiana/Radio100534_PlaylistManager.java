/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. onHandleIntent dispatches each action
 * and records progress through setStatus, which keeps the status both in a field and in private
 * shared preferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts. The last loaded or expanded playlist sits in a static field
 * shared across the process; EXPAND and SAVE work on it, so a LOAD or a setLoadedPlaylist call
 * must come first. CANCEL is handled in onStartCommand on the calling thread, so it can flag a job
 * the worker is already running.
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

public class Radio100534_PlaylistManager extends IntentService
{
    /**
     * Loader for the current load or save. It is replaced on every load and save, and
     * onStartCommand and onDestroy read it from other threads to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Expander for the current EXPAND request, kept so a cancel arriving on another thread can
     * stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and only ever set to true in this class, so each later request
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Playlist shared by every instance in the process: set after a successful load or expansion,
     * and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Latest status of this instance; broadcastError and the not-loaded broadcast send this value,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio100534_PlaylistManager()
    {
        super("Radio100534_PlaylistManager");
    }


    /**
     * Create an intent to load a playlist file in the background.
     * @param context   The current context
     * @param filename  The filename of the playlist to load.
     * @return          The intent to be called with startService()
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent ret = new Intent("com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.LOAD", null,
                                context, Radio100534_PlaylistManager.class);
        ret.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent accepts a file of any age; without this extra, onHandleIntent would apply
        // its one-day default.
        ret.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }


    /**
     * Returns the playlist, or null when the file is stale, missing, failed or cancelled. Every
     * outcome except cancellation sets a status here; cancellation leaves the status unchanged,
     * and onHandleIntent detects it through fileStore.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist ret = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if(this.fileStore != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                if(!this.fileStore.isCancelled()
                   && !this.fileStore.hasFailed())
                {
                    long fileAge = now - this.fileStore.timestamp;
                    // With maxAge 86400000 (one day) and a file stamped two days before now,
                    // fileAge is 172800000, which exceeds maxAge, so the status becomes STALE and
                    // null is returned. A timestamp after now gives a negative age and is treated
                    // the same way.
                    if( (maxAge > 0L)
                        && ((fileAge < 0) || (fileAge > maxAge)) )
                    {
                        // file is dated in the future or is older than the maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        ret = this.fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
                else if(this.fileStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf)
            {
                // A missing file is reported as NOT_FOUND rather than the ERROR_LOADING used for
                // other I/O errors; this catch must stay before the IOException one because
                // FileNotFoundException is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }


    /**
     * Read the last stored status from the shared preferences. This status will be
     * PlaylistStatus.LOADING if the loadPlaylist() method, for example, is running.
     * @param context   The calling context
     * @return          The loaded status, or PlaylistStatus.UNKNOWN if none found.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // Same preferences file and key as saveStatus, so any component with a context sees the
        // worker's latest status.
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaindiana.Radio100534.PlaylistManager", Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }


    /**
     * Prefix string of the intent actions.
     * @return The prefix string.
     */
    public static String getActionPrefix()
    {
        return "com.ixlevan.usaindiana.Radio100534.PlaylistManager.";
    }


    /**
     * Lets other code install a playlist that EXPAND and SAVE will then use without a prior LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        Radio100534_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an I/O error sets ERROR_SAVING and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if( (playlist == null)
            || (filename == null)
            || "".equals(filename) )
        {
            // error - nothing to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // fileStore now holds a saving loader, and onDestroy skips cancelling it while the
            // status is SAVING.
            this.fileStore = new Playlist.PlaylistLoader(playlist);
            if(this.fileStore == null)
                return;
            try
            {
                this.fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * All state changes pass through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String statusTag, PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.ixlevan.usaindiana.Radio100534.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(statusTag, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and readStatus elsewhere sees it.
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status with whichever of filename and playlist id are known; callers pass
     * null for the one they do not have.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    /**
     * These checks read the persisted status, not the field, so they work from any context without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return( (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING) );
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return( (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING) );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result is reported through this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A load is cancelled here only when the status is not SAVING, so a save in progress with
        // this loader is not interrupted; any pending or running expansion is always cancelled.
        if( (this.status != PlaylistStatus.SAVING)
            && (this.fileStore != null)
            && (this.fileStore.isPending()
                || this.fileStore.isRunning()) )
        {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( (this.expander != null)
            && (this.expander.isPending()
                || this.expander.isRunning()) )
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        // CANCEL also arrives here after onStartCommand has acted on it, and is ignored.
        final String action = intent.getAction();
        if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAge = intent.getLongExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist;

            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if( (filename == null)
                || "".equals(filename) )
            {
                // error - nothing to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);
            // Checked after the load returns, because loadPlaylist leaves the status unchanged on
            // cancel. The cancelled flag wins even over a loaded playlist; each null check binds
            // to its && pair before the || terms.
            if( this.cancelled
                || (this.fileStore != null)
                   && this.fileStore.isCancelled()
                || (this.expander != null)
                   && this.expander.isCancelled() )
            {
                // loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getLoadedPlaylist get the new one.
                        Radio100534_PlaylistManager.loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Sent when loadPlaylist returned null without a cancel; the STATUS extra,
                    // such as STALE or NOT_FOUND, tells receivers why.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", filename);

                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
        }
        else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on the playlist left by the last LOAD, EXPAND or setLoadedPlaylist; if there
            // is none, the request fails with ERROR_EXPANDING and an error broadcast that carries
            // no ids.
            Playlist playlist = Radio100534_PlaylistManager.loadedPlaylist;
            if(playlist != null)
            {
                Resources resources;
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;

                // All four ids must name string-array resources, since each is passed to
                // getStringArray; the default 0 names no resource.
                int filesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename still passes this test and
                // then fails in savePlaylist with ERROR_SAVING.
                boolean shouldSaveAfterExpanding = (!"".equals(filename))
                        && (intent.getBooleanExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Checked before expansion, so a cancel that has already arrived skips the work.
                if(this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null)
                {
                    resources = getResources();
                    if(resources != null)
                    {
                        // The expander starts from the playlist's id and folder and copies its
                        // descriptive fields, so the expanded playlist keeps them.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if(this.expander != null)
                        {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            this.expander.description = playlist.description;
                            this.expander.source = playlist.source;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander
                                   .expand(tracks, titles, descs, types)
                                   .build();
                        }
                    }
                }

                // A cancel during expand shows up here through the expander, which both CANCEL and
                // onDestroy stop.
                if( (this.expander != null)
                    && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service of the change to the loaded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with loading, the static playlist is replaced before receivers
                            // are told.
                            Radio100534_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker after the expanded broadcast, so
                        // listeners get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if(shouldSaveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if( "com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.SAVE".equals(action) )
        {
            // SAVING is set before savePlaylist checks its arguments, so an invalid request shows
            // SAVING briefly before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME");
            savePlaylist(Radio100534_PlaylistManager.loadedPlaylist, filename);
        }
        else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is acted on here, before super queues it, because onHandleIntent handles
            // intents one by one on the worker and would reach it only after the current job
            // ended.
            if( "com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.CANCEL".equals(action) )
            {
                this.cancelled = true;

                if(this.fileStore != null)
                    this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(this.expander != null)
                    this.expander.cancel();
                // After stopSelf, onDestroy cancels the loader and the expander if they are still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
