/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * Radio100518_PlaylistManager, started as a service, loads, expands and saves the playlist and
 * answers with local broadcasts. The playlist, audioService and cacheService fields are shared by
 * the lifecycle methods, three BroadcastReceiver inner classes and two ServiceConnection objects,
 * and several paths reconcile the activity's playlist with the one the audio service holds.
 * onCreate builds the playlist or asks the manager for it, and onStart binds the audio service and
 * registers the receivers. The connection callback or the PLAYLIST_LOADED handler may then start
 * auto-play, and onStop saves, unbinds and unregisters. Track context-menu actions, the transport
 * buttons and the options menu each become service intents or playlist changes, and ringtone
 * actions first pass through write-settings and storage permission prompts.
 */
package com.ixlevan.usaindiana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio100518
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{

    private static boolean enabledByDefault =
        true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * The control views are looked up lazily: a null field makes the next user call findViewById
     * again. onStop sets trackTitleView and seekBar back to null, so they are found afresh
     * afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Starting value only. onCreate calls applyColorTheme(-1), which replaces it with the toolbar
     * theme's primary color when that theme attribute resolves, and onToolbarSwatchReady can later
     * replace it with an action color.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    int stationId = -1;
    /**
     * Last toolbar color other than -1 passed to onToolbarSwatchReady, used as the background of
     * the music controls.
     */
    private int swatchColor;

    /**
     * Visibility that the blink runnable gives the time view on its next run; the runnable inverts
     * it after each use.
     */
    private boolean tickerVisible = false;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission prompt; -1 in either means nothing is pending. startRingtoneAction and
     * requestWriteSettingsPermission set them, and the result callbacks and dialog listeners reset
     * them to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Gates for the ringtone-style and share entries of the track menu and for the matching
     * actions in onContextItemSelected. With the starting values here, share is the one of these
     * four that is offered.
     */
    private boolean alarmAllowed = false;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is in flight;
     * playerBound becomes true in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh entry;
     * showRefreshItem falls back to refreshPending while it is null.
     */
    private MenuItem refreshItem;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean notificationAllowed = false;
    /**
     * refreshPending remembers a request to show the refresh progress that was made before
     * refreshItem existed; refreshAvailable decides whether the refresh entry stays in the menu.
     * Both are saved and restored with the instance state.
     */
    private boolean refreshPending;
    private boolean refreshAvailable;
    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected and refreshPlaylistAdapter to see both a playlist and a bound service
     * consumes it, starting track 0 when the auto-play rules allow.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes through the manager service (load, expand, save) instead of being
     * built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binders in the connection callbacks; null until connected, and onDestroy
     * drops audioService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Updated by cacheConnection's callbacks.
     */
    private ServiceHolder cacheBinder;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * These fields feed the track-info dialog (id 2) in onPrepareDialog. They are written into the
     * saved state and read back in onCreate, so an open dialog shows the same text after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so that it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Lookup currently running for the track-info dialog; cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog(3) reads it to choose the lookup, and a
     * non-null value is saved so that a restored activity treats the lookup as pending.
     */
    AudioItem pendingItem;
    /**
     * Last stream URL whose info lookup failed with code -3 or -1; hasNewBadHtml compares against
     * it so the same URL is not fetched again. Being volatile, a write made on a listener thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AUTOPLAY_EXTRA; -1 means none. It takes precedence
     * over autoPlayPending and is reset to -1 once it has been acted on with both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A menu item id of -1 carries no playlist position, so such items go straight to the
     * superclass. Known groups return true whether or not their action ran; unknown groups fall
     * through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int which;
        int groupId = item.getGroupId();
        which = item.getItemId();
        AudioItem selectedItem;
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId)
        {
            // Context menu items carry the action in the group id and the playlist position in the
            // item id, as onCreateTrackMenu adds them. Groups 1 to 3 set a ringtone,
            // notification or alarm sound. Without write-settings permission the user is asked
            // first, and the action resumes from onActivityResult.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        startRingtoneAction(1, which);
                    else
                        requestWriteSettingsPermission(1, which);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        startRingtoneAction(2, which);
                    else
                        requestWriteSettingsPermission(2, which);
                }

                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        startRingtoneAction(3, which);
                    else
                        requestWriteSettingsPermission(3, which);
                }

                break;

            // Shares text about the long-pressed track, not about what is playing. An empty text
            // falls back to the station name looked up with stationId.
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    String shareText;

                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(which);
                        if (selectedItem != null)
                        {
                            shareText = buildNowPlayingText(selectedItem);

                            if (shareText.length() == 0)
                            {
                                String name = StationNames.getName(this, stationId);
                                shareText = getString(R.string.listening_to, name);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }

                break;

            // Download-then-play, only for downloadable items that are not live streams. The
            // AudioService play intent is wrapped in a PendingIntent handed to the cache service;
            // it carries the position, player type, playlist id, the manager's action prefix, the
            // title when non-empty, and a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(which);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                    {
                        // IdGenerator gives each PendingIntent a new request code. PendingIntent
                        // matching ignores extras, so reusing a code with flags 0 would return an
                        // earlier PendingIntent still holding its old track index.
                        int playRequest = IdGenerator.next();

                        Playlist savedPlaylist = playlist;
                        String savedTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null,
                            this, AudioService.class);

                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                        if (savedPlaylist != null)
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", savedPlaylist.id);

                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100518_PlaylistManager.getActionPrefix());

                        if ((savedTitle != null) && (!savedTitle.isEmpty()))
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", savedTitle);

                        Intent loadIntent = Radio100518_PlaylistManager.buildLoadIntent(
                            this, PLAYLIST_FILE_NAME);

                        // The audio service cannot start activities, so the playlist is reloaded through a service.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, playRequest, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // Download the file and play it once the download has finished
                            if (cacheService != null)
                                cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            else
                            {
                                // Without a bound cache service, the same download-and-play
                                // request goes to AudioCacheService as a DOWNLOAD intent carrying
                                // the URI, AUTOPLAY true and the play PendingIntent.
                                Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Download only, with the same eligibility test as group 11; the request is sent with
            // AUTOPLAY false, or passed to downloadFileDefault when the cache service is bound.
            case 12:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(which);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                    {
                        Intent downloadIntent;
                        if (cacheService == null)
                        {
                            downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.downloadFileDefault(selectedItem.uri);
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    selectedItem = playlist.getItem(which);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }

                break;

            // Groups 14 and 15 both start playback at the selected position through playTrack.
            case 14:
            case 15:
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing applies only when the audio service holds this playlist and the selected
            // position is its current index; otherwise the selection is ignored. Auto-play is
            // switched off before the pause action is sent.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(which)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            // Same conditions as pause, but sends the service's stop action.
            case 17:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(which)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // When the selected track is the one the service is on, its player is released before
            // the cache size for that URI is set to 0; for any other track only the size is reset,
            // which needs the cache service. The list is redrawn whenever either change was made.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean canPlay =
                        (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(which));

                    boolean needNotify = false;

                    if (canPlay)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (cacheService != null)
                            cacheService.setCacheSize(playlist.getUri(which), 0);

                        needNotify = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setCacheSize(playlist.getUri(which), 0);
                        needNotify = true;
                    }

                    if (needNotify)
                    {
                        RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null)
                            theAdapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the cached file for the selected URI, directly when the cache service is
            // bound or through a DELETE intent to AudioCacheService otherwise.
            case 19:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(which);
                    if (selectedItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCacheFile(selectedItem.uri);
                    }
                }

                break;

            // Only records the item and opens the progress dialog; onPrepareDialog(3) then starts
            // the lookup that suits the item.
            case 6:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(which);
                    if (selectedItem != null)
                    {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * Wires the controls and the list, restores saved track-info and menu state, reads the
     * auto-play request from the launching intent, and then either builds the playlist from
     * resources or asks the manager service for it. The audio service is bound later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean fromNotification;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100518_activity_title);

        // Put the radio controls into the "music_controls" stub.
        ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
        if (layout != null)
        {
            int innerId = R.layout.radio_controls;
            layout.setLayoutResource(innerId);
            // NO_ID keeps the id that the inflated layout declares on its own root, instead of
            // giving that root the stub's inflated id.
            layout.setInflatedId(View.NO_ID);
            View contentView = layout.inflate();
            if (contentView == null)
                layout.setVisibility(View.GONE);
        }

        // The three transport buttons send clicks to onClick; a button missing from the layout
        // stays null and is looked up again by updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayouts of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; it is replaced by StationNames.getStationId. The value is later
        // passed to StationNames.getName for share texts.
        if (stationId == -1)
            stationId = StationNames.getStationId(this);

        // A restored pendingItem means a lookup was interrupted, so trackInfoPending is set even
        // when the dialog itself was not showing; that can later choose a load age of 0 instead of
        // one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
            fromNotification = intent.getBooleanExtra(FROMNOTIFICAION_EXTRA, false);
        }
        else
            fromNotification = false;

        // Example: a first launch whose intent lacks fromNotification gives true; a launch from
        // the notification, or any recreation with saved state, gives false.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // While the manager is loading or expanding, no new request is started here; the activity
        // waits for the manager's broadcast.
        if (!Radio100518_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio100518_track_types,
                R.array.Radio100518_track_files);

            if (playlistExpandable)
            {
                refreshAvailable = true;

                // 86400000 ms is one day, the age limit for the saved file when no track info is
                // shown or pending; with the track-info dialog shown or pending, 0 is passed
                // instead.
                if ((!showingTrackInfo) && (!trackInfoPending))
                    loadPlaylist(86400000L);
                else
                    loadPlaylist(0L);
            }
            else
            {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays, with repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.key = "Radio100518/radio_playlist_18";
                expander = expander.withResources(this,
                    R.array.Radio100518_track_files,
                    R.array.Radio100518_track_titles,
                    R.array.Radio100518_track_descriptions,
                    R.array.Radio100518_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With saved state, the restored playlistExpandable and refreshAvailable are kept;
            // only a fresh start recomputes them. If the manager is expanding, the refresh
            // progress is requested, which waits for the menu when needed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100518_track_types,
                    R.array.Radio100518_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio100518_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager =
            (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorTheme take the color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * The share entry is pinned to the action bar with its icon, or removed when shareMenuVisible
     * is false. The refresh entry survives only while refreshAvailable, and is kept in refreshItem
     * so that a refresh requested earlier through refreshPending can be shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshAvailable)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The settings screen's result code
     * is not consulted; the permission is checked again, and the pending ringtone action resumes
     * when it is now held and both pending values are set, or is dropped when it is not.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingTrack != -1))
                        startRingtoneAction(pendingType, pendingTrack);
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The parameter toolbarColor hides the field of the same name; -1 means no swatch and leaves
     * the control background as it was. The action color goes on to applyColorTheme, where -1
     * falls back to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int actionColor)
    {
        if (toolbarColor != -1)
        {
            swatchColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyColorTheme(actionColor);
    }

    /**
     * Chooses toolbarColor (theme primary for -1, else actionColor) and derives toolbarTextColor
     * from the theme's accent. The play, pause and stop icons and the title and time text are all
     * tinted with toolbarColor.
     */
    private void applyColorTheme(int actionColor)
    {
        if (actionColor == -1) {
            int toolbarTypeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTypeAttributeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTypeAttributeId));
            }
        }
        else
            toolbarColor = actionColor;

        toolbarTextColor = toolbarColor;
        int toolbarTypeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTypeAttributeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarTypeAttributeId),
                toolbarColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Both close paths
     * of dialog 2 clear showingTrackInfo, so a recreated activity does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so that onPrepareDialog can fill the rows and onSaveInstanceState can read
                // the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  showingTrackInfo = false;
                              }
                          }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                              public void onCancel(DialogInterface dialog)
                              {
                                  showingTrackInfo = false;
                              }
                          }).
                    create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds it afresh and onPrepareDialog runs the lookup again. With no task
                // running, the cancel leaves pendingItem as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       public void onCancel(DialogInterface dialog)
                                                       {
                                                           if (infoTask != null)
                                                           {
                                                               infoTask.cancel(true);
                                                               infoTask = null;
                                                               pendingItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels a running info lookup and drops the item and service references before the
     * superclass tears the activity down.
     */
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share uses the service when it has a track: its now-playing text, unless empty or the
     * no_track placeholder, followed by the URI of a remote item. Otherwise it uses the playlist's
     * current item, and empty text falls back to the station name. Example: text "Song" and a
     * remote URI give the listening_to text for "Song", then a space and the URI.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
                String trackInfo = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0) &&
                        (!titleText.equals(getString(R.string.no_track))))
                    {
                        trackInfo = getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (trackInfo.length() > 0)
                            trackInfo += " ";

                        trackInfo += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());

                String shareText = trackInfo;
                if (shareText.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
                    shareText = trackInfo;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so that refreshPlaylistAdapter can return
                // the list there once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass still receives these
            // items after the mode is set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // Repeat entries count as handled only when a playlist exists; without one they go to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Request codes 1 to 3 are the ringtone types that startRingtoneAction passes; on a grant the
     * sound is set for pendingTrack. The pending values are cleared afterwards for every request
     * code, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Dialog 2 is filled from the info fields: each optional section (artist, album, year, stream
     * status, description) shows its heading, rule and text when the value is non-empty and hides
     * all three otherwise, and an empty title shows track_has_no_title. Dialog 3 starts the lookup
     * for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                View dialogView = trackInfoView;
                if ((showingTrackInfo) && (dialogView != null))
                {
                    TextView tv = (TextView)dialogView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        String title;
                        if ((infoTitle != null) && (infoTitle.length() > 0))
                            title = infoTitle;
                        else
                            title = getString(R.string.track_has_no_title);

                        tv.setText(title);
                    }

                    View artistHeading =  dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading =  dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading =  dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading =  dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =  dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)dialogView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout has measured the
                            // description text just set.
                            final ScrollView sv =
                                (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                sv.post(new Runnable() {
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // pendingItem is set by the track-info menu action or restored from saved state. A
                // null item leaves nothing to fetch, so the progress dialog is closed again and a
                // toast reports that no track info could be got. The removal is posted so it runs
                // after this preparation returns.
                final AudioItem errorItem = pendingItem;
                if (errorItem != null)
                {
                    // Live streams go to StreamInfoTask unless their URL is null or is the one
                    // that last failed; then the empty info is shown without a network request.
                    if (errorItem.type.isLiveStream())
                    {
                        if (hasNewBadHtml(errorItem.uri))
                        {
                            pendingItem = errorItem;
                            StreamInfoTask.LookupListener infoListener = new StreamInfoTask.LookupListener()
                            {
                                public void onResult(TrackInfo2 info)
                                {
                                    showTrackInfo(errorItem, info);
                                }

                                // Codes -3 and -1 mark the URL as bad, so the next request for it
                                // takes the shortcut above.
                                public void onError(String url, int code)
                                {
                                    if ((code == -3) || (code == -1))
                                        lastBadHtml = url;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            infoTask = task;
                            task.execute(errorItem.uri);
                        }
                        else
                            showTrackInfo(errorItem, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingItem = errorItem;
                        // The callback closes the progress dialog and shows dialog 2 with the
                        // item's own title and description, and artist, album and year from the
                        // info, or empty when the info is null. The stream section is set empty so
                        // its rows are hidden.
                        TrackInfoCallback infoListener = new TrackInfoCallback()
                        {
                            public void onTrackInfo(TrackInfo info)
                            {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                infoTitle = errorItem.title;
                                infoArtist = (info != null) ? info.artist : "";
                                infoAlbum = (info != null) ? info.album : "";
                                infoYear = (info != null) ? info.year : "";
                                infoShoutcast = "";
                                infoDescription = errorItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset tracks are read through a file descriptor opened from the app's
                        // assets; other tracks are looked up by URI.
                        if (errorItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            try
                            {
                                // The playlist may keep its tracks in an asset folder
                                String assetPath = errorItem.uri;
                                // Without a playlist the folder defaults to the same key the
                                // playlist is built with.
                                String playlistAssetPath = (playlist != null) ? playlist.folder : "Radio100518/radio_playlist_18";

                                // Example: folder "tracks" and uri "song.mp3" open
                                // "tracks/song.mp3". A null or empty folder opens the uri as it
                                // is.
                                if ((playlistAssetPath != null) && (!"".equals(playlistAssetPath)))
                                    assetPath = playlistAssetPath + "/" + assetPath;

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task is dropped and the
                                // empty info is shown; the dialog change is posted so it runs
                                // after onPrepareDialog returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(errorItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            infoTask = task;
                            task.execute(errorItem.uri);
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio100518.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                break;

            default:
                break;
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's stored status: EXPANDED
     * starts a new expansion, SAVED reloads the file with a one-day age limit, and any other
     * status does nothing beyond the ad refresh.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio100518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise it is left out and onCreate restores 0. pendingItem is
     * written only when non-null.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Play hands this playlist to the service and plays its current index, 0 without a playlist.
     * Previous and next go to the service when it holds this playlist, and otherwise only move the
     * local selection and redraw the list. The shuffle indicator toggles the mode and the repeat
     * indicator cycles it.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                String toastMsg;
                Playlist.ShuffleMode playMode = getPlaylistMode();
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    playMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(playMode, toastMsg);
            }
            else if (viewId == R.id.indicator_repeat)
            {
                String toastMsg;
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                // becomes OFF, each with its toast; no playlist counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMsg);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMsg);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMsg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the audio service if it is not running, and the connection arrives
     * later in playerConnection. Each receiver is registered only while its field is null, so a
     * repeated onStart does not register twice; onStop unregisters and nulls them. The closing
     * syncPlayerState does nothing until the service is connected.
     */
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ((!playerBound) && (!bindRequested))
        {
            bindRequested = true;

            Intent bindIntent = new Intent("com.ixlevan.usaindiana.audio.action.START",
                null, Radio100518.this, AudioService.class);
            bindIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds the audio service, unregisters the receivers, stops the blink, removes
     * progress updates posted on the time view and collapses the refresh progress.
     */
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio100518_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTicker();
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing trackTitleView makes the next syncPlayerState write the title again, since it
        // only does so while the field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Layout set as this activity's content view.
     */
    protected void setContentView()
    {
        int superId = R.layout.audio_main;
        setContentView(superId);
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            isPodcast();
        }
    }// end class

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, merge it with the service's playlist and redraw the
     * list; LOADED also saves it and resyncs the controls. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingThisPlaylist = true;
                // Computed against the old playlist before it is replaced. A service whose
                // playlist is null counts as playing this playlist; only a null service or a
                // different non-null playlist gives false.
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                    (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode playerLaunchRepeat = getDefaultRepeatMode();
                // getPlaylistMode still reads the old playlist here, so the shuffle mode already
                // in use carries over to the loaded one.
                Playlist.ShuffleMode playerLaunchShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio100518_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playerLaunchRepeat;
                    playlist.shuffleMode = playerLaunchShuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isVideo();
                    isProgressShown();
                    syncPlayerState();

                    // A service paused on this playlist starts the time blink again.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startTicker();
                    }

                    isPodcast();
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved file is replaced by rebuilding the playlist from
                // resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                    (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode playerLaunchRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode playerLaunchShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio100518_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playerLaunchRepeat;
                    playlist.shuffleMode = playerLaunchShuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                }

                // The refresh progress is collapsed even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if ("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action needed
            }
            else if ("com.ixlevan.usaindiana.Radio100518.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra has to name a PlaylistStatus constant; Enum.valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }// end class

    /**
     * Mirrors the audio service's broadcasts in the controls, and drops every broadcast while no
     * service is bound or it holds a different playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state)
                {
                    // Preparing shows the pause button at once and sets the seek bar and time back
                    // to 0 for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTicker();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // After a stop a real title is blanked, while the no_track placeholder stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTicker();

                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing calls syncPlayerState, which schedules the once-a-second progress
                    // updates while the service reports playing.
                    case Playing:
                        isVideo();
                        isProgressShown();
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopTicker();
                        break;

                    // Paused brings back the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTicker();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null)
                    theAdapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
            {
                int pos;

                if (seekBar != null)
                {
                    pos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setTimeText(time);
                }
                else
                {
                    isProgressShown();
                    pos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(pos);
                    setTimeText(time);
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingShown();
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped and a real title is on screen is replaced
                // by "", so the title stays blank after a stop.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action))
            {
                // Not used
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }// end class

    /**
     * Scans the playlist and:
     * <ul>
     * <li>detects cached items whose cache files have disappeared</li>
     * <li>detects currently playing item, makes sure it's marked as "playing"</li>
     * <li>depending on the preferences, restarts any downloads of queued items</li>
     * <li>finds items marked as "playing" that aren't and sets them to "stopped".</li>
     * </ul>
     * If any item has a cache status change, the list views are reloaded.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * The task reads the playlist and both services through this reference, so it has to be
         * set before execute; doInBackground dereferences it directly.
         */
        Radio100518 owner;

        /**
         * Runs on a background thread and returns whether any cache entry changed, which
         * onPostExecute uses to redraw the list. With the audio service bound it also reconciles
         * play states; without it only missing cache files are handled. Both loops stop early once
         * the task is cancelled.
         */
        protected Boolean doInBackground(Object[] objects)
        {
            boolean modified = false;

            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean restartDownloads = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem audioItem = (isPlayingThisPlaylist) ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);

                            if (owner.cacheService.isCacheItemAvailable(fromUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                boolean hasCacheFile = false;

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise the pin is removed.
                                if (cacheItem.pinned)
                                {
                                    // Flag may need to be reset
                                    hasCacheFile = ((keepCache) && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));

                                    if (!hasCacheFile)
                                    {
                                        owner.cacheService.setCacheItemFlag(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // File is missing or needs to be reset
                                    hasCacheFile = ((keepCache) && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));

                                    if (hasCacheFile)
                                        owner.cacheService.setCacheItemFlag(fromUri, true);
                                    else
                                        owner.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    modified = true;
                                }

                                // state comes from the cacheItem fetched before the updates above,
                                // so an entry just reset to NONE is still judged by its earlier
                                // state here.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((restartDownloads) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                        owner.cacheService.downloadFileDefault(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Is playing, but audio service does not agree
                                    if ((!isPlayingThisPlaylist) || (!isCurrentItem))
                                    {
                                        owner.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            CacheItem.CacheState state;
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service's state, and modified is set each time, so the list
                            // redraws on every scan while something plays. A current item that is
                            // neither playing nor paused keeps its state.
                            if ((isPlayingThisPlaylist) && (isCurrentItem))
                            {
                                AudioCacheService cacheService;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                        cacheService.setCacheItemStatus(fromUri, state);
                                        modified = true;
                                    }
                                    else
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                        cacheService.setCacheItemStatus(fromUri, state);
                                        modified = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cacheService = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    cacheService.setCacheItemStatus(fromUri, state);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else // catch any cache files that have disappeared
                {
                    // Without the audio service only the pin and DOWNLOADED checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (owner.cacheService.isCacheItemAvailable(fromUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                boolean hasCacheFile = false;
                                if (cacheItem.pinned)
                                {
                                    // Flag may need to be reset
                                    hasCacheFile = ((keepCache) && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));

                                    if (!hasCacheFile)
                                    {
                                        owner.cacheService.setCacheItemFlag(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // File is missing or needs to be reset
                                    hasCacheFile = ((keepCache) && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));

                                    if (hasCacheFile)
                                        owner.cacheService.setCacheItemFlag(fromUri, true);
                                    else
                                        owner.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            return Boolean.valueOf(modified);
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list alone.
         */
        protected void onPostExecute(Boolean modified)
        {
            if (!isCancelled())
            {
                if ((modified) && (owner.recyclerView != null))
                {
                    RecyclerView.Adapter theAdapter = owner.recyclerView.getAdapter();
                    if (theAdapter != null)
                        theAdapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled()
        {
        }
    }// end class

    /**
     * On connect, the cache service gets "audio_cache.dat" as its current file and
     * "Radio100518_cache.dat" for startLoaderForMerge. On disconnect only cacheBound and
     * cacheBinder are cleared; cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100518_cache.dat");
            isPodcast();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
            isPodcast();
        }
    };

    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            // Takes the service from the binder's serviceReference, updates the controls and
            // blinks the time if the service is paused on this playlist. It then reconciles the
            // two playlists and handles any pending auto-play.
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                playerBound = true;

                isProgressShown();
                syncPlayerState();

                if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                {
                    startTicker();
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds a non-empty playlist that is this one, the activity
                    // adopts the service's instance, which keeps the service's current index and
                    // state, and gives it to the adapter. A null or empty service playlist is
                    // replaced by this one. A different non-empty playlist is left as it is.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isPodcast());
                            isPodcast();

                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isPodcast());
                    }

                    isPodcast();

                    // Auto-play is allowed when the service is stopped, or paused on another
                    // playlist. Example: launched with AutoPlayTrack 2 while the service is paused
                    // on this same playlist, nothing starts, yet the request is cleared. An
                    // explicit track wins over autoPlayPending, which starts track 0.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Only playerBound is reset; audioService and bindRequested keep their values until
            // onDestroy or onStop change them.
            public void onServiceDisconnected(ComponentName className)
            {
                playerBound = false;
            }
        }; // end playerConnection

    // Makes the current time blink while playback is paused.
    private BlinkTimer tickerHelper =
        new BlinkTimer(new Runnable()
    {
        // Each run applies tickerVisible and then inverts it, so the time view alternates between
        // visible and invisible; without a time view nothing changes.
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                if (tickerVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                tickerVisible = !tickerVisible;
            }
        }
    }); // end tickerHelper

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException. Callers pass the TYPE_ constants chosen in startRingtoneAction.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Builds the share line for one item. Example: title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)"; with isRemote, the URI follows after a space. Without a title
     * the URI alone is used, and a null item gives empty text. The result always goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    nowPlayingText = audioItem.uri;
            }
        }

        String eventText = getString(R.string.listening_to, nowPlayingText);
        return eventText;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the position. The track-info entry needs an item at that position, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed)
            {
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100518_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Example: "Radio" lower-cased and joined gives "radio_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_" + "event";
    }

    // Fixed player settings of this activity.
    private static boolean isProgressShown()
    {
        return true;
    }

    private static boolean isPodcast()
    {
        return false;
    }

    private static boolean isVideo()
    {
        return false;
    }

    private static boolean isNowPlayingShown()
    {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Runs only while the service holds this playlist. The title is written only when
     * trackTitleView is null, a position of -1 shows "0:00", and a playing service gets
     * progressUpdater scheduled after one second, with any pending copy removed first so two
     * update loops do not run.
     */
    private void syncPlayerState()
    {
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int pos = audioService.getPosition();
                String time = "0:00";

                if (pos != -1)
                    time = TimeFormatter.format(pos);

                setTimeText(time);
                boolean playing = audioService.isPlaying();

                if ((playing) && (currentTimeView != null))
                {
                    long delayMillis = 1000L;
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, delayMillis);
                }
            }
            else
                setTimeText("0:00");

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Finds the time view on first use; without one the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not. It posts
     * on the seek bar when that is present and on the time view otherwise; a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater =
        new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                int pos;
                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(Radio100518.this.progressUpdater, 1000L);
                }
                else
                {
                    isProgressShown();
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    }
                    else
                        setTimeText("0:00");

                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        currentTimeView.postDelayed(Radio100518.this.progressUpdater,
                            1000L);
                    }
                }
            }
        }
    }; // end progressUpdater

    /**
     * statusText is set before the view check, so the text survives in the saved state even when
     * the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The playlist itself is not put in the intent: it is handed to the manager through
     * setLoadedPlaylist before the SAVE action starts, with only the file name as an extra.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.SAVE",
            null, this, Radio100518_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio100518_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registers an empty playlist with this activity's key and modes as the manager's loaded
     * playlist, then sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING
     * set. The result arrives later as a PLAYLIST_EXPANDED broadcast, and the refresh progress
     * shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio100518_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100518/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist emptyPlaylist = expander.build();
        Radio100518_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100518_track_files);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100518_track_titles);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100518_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100518_track_types);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The playlist's current index moves even when nothing can be played. The item comes from the
     * adapter, so without an adapter or a service nothing starts. A service not yet bound is bound
     * with the same intent; otherwise the controls are synced at once, and clearing trackTitleView
     * makes that sync rewrite the title.
     */
    private void playTrack(int fromIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(fromIndex);

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            trackItem = adapter.getItem(fromIndex);

        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            startIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", fromIndex);
            startService(startIntent);
            trackTitleView = null;

            if (!playerBound)
            {
                bindRequested = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                syncPlayerState();
        }
    }

    /**
     * Can be called from lookup callbacks; the task and item are released at once, and the swap
     * from progress dialog to info dialog is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info)
    {
        String shoutcastText;
        // Info that is null or is the TrackInfo2.empty() object counts as no server data. The
        // title then stays the item title and the server section is empty, so its rows are hidden.
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune"; an empty song title leaves "Station".
            infoTitle = (info.getSongTitle().length() > 0) ?
                audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            // Five lines joined by the platform line separator: online status (online 0
            // means offline), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                .append(getString((info.online != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            infoTitle = audioItem.title;
            shoutcastText = "";
        }

        infoShoutcast = shoutcastText;
        // Stream info sets no artist, album or year, so those rows are hidden in onPrepareDialog.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL gives false, and
     * while no failure is recorded any non-null URL gives true.
     */
    private boolean hasNewBadHtml(String url)
    {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Same test as the one written out in CacheSyncTask: a bound cache service, a non-empty file
     * name and an existing file at the service's path for it.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            (new File(cacheService.getCacheFilePath(fileName)).exists());
    }

    // Brings the newly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist differs from the current one but is the same logical
        // playlist, the current index carries over: the service's own index if it still points at
        // the service's current item, else that item's position in the new playlist, found by item
        // and then by URI. Example: service index 3 holding its current item keeps 3. A different
        // logical playlist returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied so the new list shows the same state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startTicker()
    {
        if (tickerHelper != null)
            tickerHelper.start();
    }

    /**
     * Leaves the time view visible, so a blink stopped halfway does not hide the time.
     */
    private void stopTicker()
    {
        if ((tickerHelper != null) && (currentTimeView != null))
        {
            tickerHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on first use, then sets it and the time text back to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Saves the list position and current PlayerState to SharedPreferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) means no row is fully visible and is stored as 0. The playback
            // state and current index go in as well, under "playerState" and "currentTrack", and
            // commit writes them synchronously.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visiblePosition == RecyclerView.NO_POSITION)
                visiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the list to the saved position.
     */
    private void restoreListPosition()
    {
        // Reads the index that saveListPosition wrote, 0 when none; refreshPlaylistAdapter calls
        // it whenever it installs or swaps the playlist.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        SharedPreferences preferences =
            getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Sets the mode on this playlist and on the service's (which may be the same object) and
     * stores its name under PLAYLIST_MODE. The toast shows only for a non-empty message, so the
     * menu entries, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playMode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = playMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = playMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_EXTRA, playMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode comes from this playlist, then from the service, and is SEQUENTIAL when neither
        // exists; the stored preference is not read here.
        Playlist.ShuffleMode playMode = null;
        if (playMode == null)
        {
            if (playlist != null)
                playMode = playlist.shuffleMode;
            else if (audioService != null)
                playMode = audioService.getShuffleMode();
            else
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Same pattern for repeat: the service, the playlist and the REPEAT_MODE preference all get
     * the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_EXTRA, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; the play
     * button shows in every other case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && (isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * Despite its name it does not look at the playback state: true whenever both exist and the
     * service's playlist is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisPlaylist =
            (audioService != null)
            && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()));

        return isThisPlaylist;
    }

    /**
     * With the menu item present its action view is expanded now; otherwise refreshPending asks
     * onCreateOptionsMenu to do it when the menu is built.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Also clears refreshPending, so a request not yet shown is dropped.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    private static boolean isStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is returned the device
     * is treated as having one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyManager != null))
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no write-settings permission to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Both buttons use one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the action and position, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult; Cancel, dismissal
     * or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber)
    {
        pendingType = requestCode;
        pendingTrack = trackNumber;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener askListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialing)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(message, askListener, cancelListener);
    }

    /**
     * Without storage permission the pending values stay set and the request goes out with
     * ringtoneType as its request code, so onRequestPermissionsResult can match cases 1 to 3; a
     * rationale dialog comes first when the system asks for one. With permission, 1 maps to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and the pending values are
     * cleared.
     */
    private void startRingtoneAction(int ringtoneType, int trackNumber)
    {
        pendingType = ringtoneType;
        pendingTrack = trackNumber;

        if ((PackageManager.PERMISSION_GRANTED !=
            ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener askListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100518.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialing)
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    };

                showConfirmDialog(message, askListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }

            return;
        }

        switch (ringtoneType)
        {
            case 1:
                setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the playlist or item is
     * missing, when the item is a live stream, or when a ringtone is asked for on a device without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int pos, int ringtoneType)
    {
        String typeName;
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos))
                    audioItem = playlist.getItem(pos);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        typeName = getRingtoneTypeName(ringtoneType);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent downloadIntent = new Intent(this,
                            SetRingtoneService.class);
                        downloadIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        downloadIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        downloadIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(downloadIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            typeName = getRingtoneTypeName(ringtoneType);
            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this
     * activity expand the playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.ixlevan.usaindiana.Radio100518.PlaylistManager.action.LOAD",
            null, this, Radio100518_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With a bound service it applies the same auto-play rules as onServiceConnected, so
     * the first of the two to see both a playlist and a service starts the requested track.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist,
                R.layout.audio_list_row_radio100518);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (autoPlayTrack >= 0)
                {
                    boolean isSameList = playlist.isSamePlaylist(serviceList);
                    boolean startPlaying = audioService.isStopped();

                    if (!startPlaying)
                        startPlaying = (audioService.isPaused()) && (!isSameList);

                    if (startPlaying)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean isSameList = playlist.isSamePlaylist(serviceList);
                    boolean startPlaying = audioService.isStopped();

                    if (!startPlaying)
                        startPlaying = (audioService.isPaused()) && (!isSameList);

                    if (startPlaying)
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * File name shared by loading, saving, expanding and the reload PendingIntent built for
     * download-then-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio100518_playlist.json";
    /**
     * Launch-intent extras read in onCreate; a missing AutoPlayTrack reads as -1.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
    private static final String FROMNOTIFICAION_EXTRA = "fromNotification";
    /**
     * Keys in getPlayerPreferences under which the repeat and shuffle mode names are stored.
     */
    private static final String REPEAT_MODE_EXTRA = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_EXTRA = "PLAYLIST_MODE";
}
