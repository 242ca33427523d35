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
import com.ixlevan.usaindiana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Outcomes go out as local broadcasts, and the status is also persisted to shared preferences so
 * other components can read it through getStatus.
 */
public class Radio100532_PlaylistManager extends IntentService {

    /**
     * Key under which the status name is stored in the PREFERENCES_NAME preferences.
     */
    public final static String STATUS = "STATUS";

    public static final String actionPrefix = "com.ixlevan.usaindiana.Radio100532.PlaylistManager."; //$NON-NLS-1$
    public static final String BROADCAST_PREFIX = actionPrefix + "broadcast."; //$NON-NLS-1$

    // Name of the shared preferences that hold the status.
    public static final String PREFERENCES_NAME = "com.ixlevan.usaindiana.Radio100532.PlaylistManager"; //$NON-NLS-1$

    public final static String ACTION_LOAD = actionPrefix + "action.LOAD"; //$NON-NLS-1$
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    public final static String ACTION_EXPAND = actionPrefix + "action.EXPAND"; //$NON-NLS-1$
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$

    public final static String ACTION_SAVE = actionPrefix + "action.SAVE"; //$NON-NLS-1$
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$

    /**
     * Cancel is acted on in onStartCommand, on the main thread, so it can interrupt a request that
     * is already running.
     */
    public final static String ACTION_CANCEL = actionPrefix + "action.CANCEL"; //$NON-NLS-1$

    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$

    public final static String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    public final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    public final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public final static String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    public final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance between requests; expand and save
     * read it rather than taking a playlist in the intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio100532_PlaylistManager() {
        super("Radio100532_PlaylistManager"); //$NON-NLS-1$
    }

    // Creates an intent that will load the playlist.
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(Radio100532_PlaylistManager.ACTION_LOAD, null, context,
                Radio100532_PlaylistManager.class);
        intent.putExtra(Radio100532_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(Radio100532_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
     * Attempts to load the playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null when the load fails, is cancelled, is stale or throws; only the cancelled
        // path leaves the status for onHandleIntent to set.
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // Taken before loading, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // Failed loads are marked ERROR_LOADING; cancelled loads leave the status as is and
            // onHandleIntent reports them afterwards.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.hasFailed() || loader.isCancelled()) return playlist;

            long age = now - loader.timestamp;
            // A negative age, meaning a timestamp in the future, also counts as stale. Example:
            // with maxAge 86400000 (24 h) and a file stamped 25 h ago, age is 90000000, so the
            // status becomes STALE and null is returned.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service gets the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } //endif (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))

        } //endtry
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } //endcatch FileNotFoundException
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } //endcatch IOException

        return playlist;

    } //endmethod loadPlaylist(String, long)

    /**
     * Reads the last status written by setStatus from shared preferences, so it works while the
     * service is not running. It returns UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        } //endif (preferences != null) && preferences.contains(STATUS)

        return status;

    } //endmethod getStatus(ContextWrapper)

    /*
     * Obtains the action prefix of the play list manager.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    } //endmethod getActionPrefix()

    /*
     * Sets the current play list.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    } //endmethod setCurrentPlaylist(Playlist)

    /*
     * Saves the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING, as does an IOException.
        if ((playlist != null) && (fileName != null) && !("".equals(fileName))) {
            // While the status is SAVING, onDestroy does not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a previous load on this instance.
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returns early so a successful save does not fall through to the error path.
                return;

            } //endtry
            catch (IOException ioe) {
                ioe.printStackTrace();
            } //endcatch IOException

        } //endif (playlist != null) && (fileName != null) && !("".equals(fileName))

        // The status must be set before broadcastError, which copies the current status into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    } //endmethod savePlaylist(Playlist, String)

    // Sets the status to the indicated value and updates the shared preferences.
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because the broadcast helpers read it, not the preferences.
        this.status = status;
        putStatus(STATUS, status);
    } //endmethod setStatus(PlaylistStatus)

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);

    } //endmethod broadcastPlaylistSaved(String)

    // Puts a string value into the shared preferences.
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            } //endif editor != null

        } //endif preferences != null

    } //endmethod putStatus(String, PlaylistStatus)

    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers set the error status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);

    } //endmethod broadcastError(String, String)

    /*
     * Obtains the  playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } //endmethod getCurrentPlaylist()

    /*
     * Obtains a value that indicates whether the app is expanding the play list.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    } //endmethod isExpanding(ContextWrapper)

    /*
     * Obtains a value that indicates whether the app is either loading or expanding the
     * play list.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    } //endmethod isLoadingOrExpanding(ContextWrapper)

    /*
     * Obtains a value that indicates whether the app is either saving or expanding the
     * play list.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    } //endmethod isSavingOrExpanding(ContextWrapper)
    /*
     * Here we initialize the object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } //endmethod onCreate()

    /**
     * IntentService stops itself once its queue is empty, so work is usually still pending or
     * running here only when stopSelf came from a cancel.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) 
            && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;

        } //endif (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())

        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();

        } //endif (builder != null) && (builder.isPending() || builder.isRunning())

        super.onDestroy();

    } //endmethod onDestroy()

    /*
     * Handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation so that isLoadingOrExpanding reports true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than 86400000 ms (24 hours) are treated as stale. The
            // value 0 accepts any age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;

            } //endif (fileName == null) || "".equals(fileName)

            Playlist playlist = loadPlaylist(fileName, maxAge);

            // Any of these overwrites the status set by loadPlaylist with CANCELLED_LOADING.
            // builder is whatever the last expand request on this instance left.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;

            } //endif cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);

                } //endif playlist != null

            } //endif playlist != null
            else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);

            } //endif playlist != null
        } //endif ACTION_LOAD.equals(action)
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is copied to a local so the rest of this request works on one playlist
            // even if currentPlaylist is replaced meanwhile.
            Playlist actualPlaylist = currentPlaylist;

            if (actualPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            } //endif actualPlaylist == null

            String playlistId = actualPlaylist.id;
    
            Playlist expandedPlaylist = null;
            // All four resource ids are required. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name disables the save. A null name still passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, actualPlaylist.id);
                return;

            } //endif cancelled
            else if (actualPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current id and tracks; the descriptive fields
                    // are copied onto it below.
                    builder = new PlaylistExpander(actualPlaylist.id, actualPlaylist.folder);
                    if (builder != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        PlaylistExpander expander = builder;
                        expander.source = actualPlaylist.source;
                        expander.author = actualPlaylist.author;
                        expander.description = actualPlaylist.description;
                        expander.category = actualPlaylist.category;
                        expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();

                    } //endif builder != null

                } //endif resources != null

            } //endif actualPlaylist != null

            // A cancel from onStartCommand calls builder.cancel() while expand runs, so this is
            // checked only after expand returns.
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } //endif (builder != null) && builder.isCancelled()

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast so receivers read the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);

                } //endif expandedPlaylist != null

                // The save runs after EXPANDED has been broadcast and reports its own SAVED or
                // ERROR outcome.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
            } //endif playlist != null
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } //endif playlist != null
        } //endif action == ACTION_EXPAND
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds when this request is handled; a null playlist
            // ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } //endif action == ACTION_SAVE
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        } //endif ACTION_CANCEL.equals(action)

    } //endmethod onHandleIntent(Intent)

    /**
     * This runs on the main thread as each start request arrives, before it is queued. Cancel
     * therefore takes effect on the request in progress instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                } //endif loader != null

                if (builder != null) {
                    builder.cancel();
                } //endif builder != null

                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();

            } //endif ACTION_CANCEL.equals(action)

        } //endif intent != null

        // super must still be called: it queues the intent for onHandleIntent, including CANCEL,
        // which does nothing there.
        return super.onStartCommand(intent, flags, startId);

    } //endmethod onStartCommand(Intent, int, int)

} //endclass Radio100532_PlaylistManager
