/*
 * Radio station screen that lists the station's tracks and drives playback through a bound
 * AudioService. A separate playlist manager service loads, expands and saves the playlist, and
 * each service reports back through local broadcasts. onCreate inflates the controls and restores
 * saved state, then either asks the manager for a stored playlist or builds a fixed one from
 * resource arrays. onStart binds the audio service and registers the receivers, and onStop saves,
 * unbinds and unregisters them. The playlist field is the shared state: it is handed to the
 * service, shown by the adapter and replaced whenever the manager delivers a new list. Auto-play
 * of a requested track runs once both the service connection and the playlist are present,
 * whichever arrives last.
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

/**
 * Activity for one radio station: it renders the playlist in a RecyclerView, forwards play, pause
 * and stop to AudioService as start-service intents, and serves the per-track context menu (info,
 * share, cache and system-sound actions). It also follows the service's state, position and title
 * broadcasts to keep the controls current.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class Radio100530 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;

    /**
     *  Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Context menu groups.
    // The item id is the track index, which starts at 0 in the Playlist.
    private static final int MENU_GROUP_INFO = 6;
    // Context menu group ids. Each menu entry is added with the group as groupId and the track
    // position as itemId, so onContextItemSelected reads the action from getGroupId() and the
    // track from getItemId(). Groups 11, 12, 13, 15 and 19 are matched there as bare literals.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    // Stream control groups, matched in onContextItemSelected. Groups 14 and 15 share the same
    // play branch. Pause, stop and clear act on the player only when the chosen row is the current
    // index of the playlist the service is using.
    private static final int MENU_GROUP_STREAM_PLAY = 14;
    private static final int MENU_GROUP_STREAM_PAUSE = 16;
    private static final int MENU_GROUP_STREAM_STOP = 17;
    private static final int MENU_GROUP_STREAM_CLEAR = 18;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    // Shown first while a lookup runs. onPrepareDialog starts the lookup, and its result removes
    // this dialog and shows DIALOG_TRACK_INFO in its place.
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes.
    private static final int REQUEST_SAVE_RINGTONE = 1;
    // The values 1 to 3 serve both as save categories and as runtime-permission request codes.
    // requestStoragePermission and onRequestPermissionsResult each map them to the RingtoneManager
    // ringtone, notification and alarm types.
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    // Request code for startActivityForResult when opening the system write-settings screen. It is
    // kept apart from 1 to 3 so onActivityResult and onRequestPermissionsResult cannot confuse the
    // two flows.
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /** Maximum age of a stored playlist before it is reloaded. */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /** Name resource id for station fallback (when there is no title). */
    int fallbackNameResId = -1;

    // Requesting write settings permission.
    private int pendingPermissionCode = -1;
    // -1 means no pending request. The code holds the save category and the index holds the track
    // position.
    private int pendingTrackIndex = -1;

    /** Type of player we're using. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast handler for showing messages. */
    private Toast toast = null;

    /** Colors of toolbar to use for color theme. */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    // Toolbar swatch colour received in onToolbarSwatchReady and painted behind the media
    // controls. It is only assigned when the swatch is not -1.
    private int swatchColor;

    // Service binding state.
    private boolean serviceBound = false;
    // Set as soon as bindService is called, so a second onStart does not bind again while the
    // first connection is still pending. It stays true after the connection arrives and is cleared
    // together with serviceBound in onStop.
    private boolean serviceBinding = false;

    // Ringtone/notification sound options.
    private boolean ringtoneEnabled = false;
    // Gates for the track context menu entries in onCreateTrackMenu. With the values set here,
    // that menu offers track info and share, and the ringtone, notification and alarm entries are
    // left out.
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /** Blinker state. */
    private boolean timeBlinkVisible = false;

    // UI elements.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Time label, looked up lazily by setTimeText. The blinker, the progress updater and
    // stopBlinking each check it for null, because it stays null until the first time text is set.
    private TextView currentTimeView;
    private TextView trackTitleView;
    // Last title text passed to setTrackTitle, kept even when the title view is missing. It is
    // saved in the instance state, and the Stopped and now-playing branches of the receiver
    // compare it with the no_track string.
    private String statusText;
    // Looked up only in resetSeekPosition and cleared in onStop. While it is null, progress
    // updates fall back to writing the time label alone.
    private SeekBar seekBar;

    /** Displayed track information. */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it while the
    // dialog is showing, onPrepareDialog reapplies it after the description is set, and every
    // fresh lookup resets it to 0.
    int trackScrollY;

    /** Audio service. */
    private AudioService audioService;

    /** Audio cache service. */
    private AudioCacheService audioCacheService;
    // Set and cleared by audioCacheServiceConnection. When audioCacheService is null, the cache
    // actions fall back to sending intents to AudioCacheService.
    private boolean cacheServiceBound;
    private ServiceHolder pendingTask;

    /** Track info task. */
    AudioItem trackInfoItem;
    // Lookup currently running for trackInfoItem. It is stored before execute so the progress
    // dialog's cancel listener and onDestroy can cancel it, and each result path sets it back to
    // null.
    TrackInfoTask trackInfoTask;

    /** Broadcast receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for set ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Broadcast receiver for playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** AsyncTask to synchronize the cache status. */
    private CacheSyncTask cacheSyncTask;

    /** Playlist. */
    private Playlist playlist;

    /** Handler for posting UI updates. */
    private final Handler handler = new Handler();

    // Configuration state.
    private int displayRotation = -1;
    // Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    private boolean retainingInstance;

    // Auto-play state.
    private boolean autoPlayPending;        // setup/resume
    // Track index from the launching intent, with -1 meaning none. autoPlayPending is true only on
    // a fresh launch that did not come from a notification. onServiceConnected and
    // refreshPlaylistAdapter both consume these flags, and only once the service and the playlist
    // are both present.
    private int autoPlayTrack = -1;         // from intent

    // RecyclerView for the track list.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Options for RecyclerView items.
    private boolean playlistExpandable;

    // Options menu.
    private MenuItem refreshMenuItem;
    // Set when startRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
    // replays the animation from this flag, and the flag is saved so the request survives
    // recreation.
    private boolean startProgressWhenReady;
    // Whether the options menu keeps the refresh item. It is true only for an expandable playlist,
    // and it is saved across recreation.
    private boolean needRefreshAction;

    // Track info dialog.
    boolean showingTrackInfo;
    // Content view inflated once in onCreateDialog. onPrepareDialog fills it for each showing, and
    // onSaveInstanceState reads its scroll position.
    private View trackInfoView;
    // Uri of the last stream whose info lookup failed with code -1 or -3. isNewTrackInfoHtml
    // compares each requested stream against it, so a repeated request for that stream shows empty
    // info straight away instead of querying again.
    volatile String lastTrackHtml;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100530_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from a resource array on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker, passing this activity and the string "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Blinker controller. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when timeBlinkVisible is true and hides it when false,
            // then flips the flag. Starting from false, the first tick hides the label, the second
            // shows it, and so on. Blinking is stopped in stopBlinking, which leaves the label
            // visible.
            if (currentTimeView != null)
            {
                // Change visibility of position label.
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Handles progress bar updating.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While the service reference exists, each run shows the elapsed position and, if
            // still playing, posts itself again after 1000 ms. A paused or stopped service ends
            // the chain. When no seek bar was looked up, the updates are posted on the time label
            // instead.
            if (audioService != null) {
                if (seekBar != null) {
                    // Update time elapsed.
                    int elapsedValue = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the label then reads
                    // "0:00" instead of a formatted time.
                    if (elapsedValue != -1) {
                        seekBar.setProgress(elapsedValue);
                        setTimeText(TimeFormatter.format(elapsedValue));
                    } else {
                        seekBar.setProgress(elapsedValue);
                        setTimeText("0:00");
                    }
                    // The next update is queued only while playing. updatePlaybackUi removes
                    // pending callbacks before posting again, so a single chain runs at a time.
                    if (audioService.isPlaying()) {
                        // 1 second updates.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // No progress indicator... just update time elapsed.
                int elapsedValue = audioService.getPosition();
                if (elapsedValue != -1) {
                    setTimeText(TimeFormatter.format(elapsedValue));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // 1 second updates.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Initialize activity.
     * @param savedInstanceState Previous instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Chain to base class.
        super.onCreate(savedInstanceState);

        // Get local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        setToolbarTitle(R.string.Radio100530_activity_title);

        // Inflate the media controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById finds the stub only before inflation, because inflating replaces it. A
        // recreated view tree therefore gets the controls layout inflated again here.
        if (stub != null)
        {
            // Set layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) as the inflated id, the inflated root keeps the id set in the
            // radio_controls layout instead of taking the stub's id.
            stub.setInflatedId(-1);

            // Inflate layout. If it is null we failed for some reason, so
            // just hide the container.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when still null, and each one routes its clicks to onClick,
        // which dispatches on the view id. A layout without a button leaves that field null
        // without failing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Layout manager for the RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get fallback track name resource id.
        if (fallbackNameResId == -1)
            fallbackNameResId = StationNames.getStationId(this);

        // Restore instance state.
        boolean trackInfoPending;
        // trackInfoPending becomes true if the info dialog was showing or a lookup item was saved.
        // It is used below to ask loadPlaylist for a max age of 0, so the stored playlist is
        // reused while info is pending.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Reads lastTrackHtml back from the key written in onSaveInstanceState.
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved lookup item means the progress dialog was up. The managed dialog is shown
            // again on restore, and onPrepareDialog restarts the lookup for this item.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes the restored text into the title view and assigns statusText
            // the same value again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Check for external requests to start playback.
        Intent intent = getIntent();
        boolean fromNotification;
        // Example: a normal first launch gives autoPlayPending true. A launch with
        // fromNotification true, or any recreation with saved state, gives false, so
        // already-running playback is not restarted.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        else
        {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either requested from storage (expandable) or
        // built here (static). When it is already loading or expanding, its broadcast will deliver
        // the list, so only the refresh flags and the spinner are set up.
        if (!Radio100530_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100530_track_types,
                    R.array.Radio100530_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // While track info is shown or requested, a max age of 0
                // means the existing playlist is shown, if available.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                // The max age is either 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. The
                // manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
                // PlaylistManagerReceiver handles.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Static playlist, no loading needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100530/radio_playlist_30";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio100530_track_files,
                        R.array.Radio100530_track_titles,
                        R.array.Radio100530_track_descriptions,
                        R.array.Radio100530_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist is still null and the service is not yet bound, because
                // binding happens in onStart. getPlaylistMode therefore resolves to SEQUENTIAL
                // unless a reference survived from earlier.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // This creates the adapter. Its auto-play step is skipped while audioService is
                // null, so a pending auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }

        }
        else
        {
            // The flags are recomputed only on a fresh start. After recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100530_track_types,
                        R.array.Radio100530_track_files);
            }
            // The menu usually does not exist yet, so this records startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation later.
            if (Radio100530_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Make sure colors get applied.
        applyToolbarColors(-1);
    }

    /**
     * Activity is being restarted.
     */
    @Override
    protected void onRestart() {
        // Chain to base class.
        super.onRestart();

        // Only expandable playlists are re-checked on restart. EXPANDED triggers a new expansion,
        // and SAVED triggers a load with the one-day max age. Any other status leaves the current
        // list in place.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Restart playlist expansion/refresh.
            PlaylistStatus status = Radio100530_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Create options menu.
     * @param menu The options menu.
     * @return Return true so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Create share button for action bar that opens share dialog.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuEnabled true, the share item is pinned to the action bar with the share
        // icon. Otherwise it is removed so it cannot be selected.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Create the refresh menu option.
        if (needRefreshAction)
        {
            // Kept so startRefreshProgress and stopRefreshProgress can expand and collapse its
            // action view. A start requested before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            // With no refresh item, later animation requests only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Create track info dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The activity caches managed dialogs, so this runs once per id and onPrepareDialog
            // fills the view for each showing. OK and cancel both clear showingTrackInfo, so a
            // later recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                // Create a simple dialog of the track info.
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
                        this);
                trackInfoBuilder
                        .setTitle(R.string.track_info_dialog_title);
                // Inflated with a null parent because the dialog supplies the container. The view
                // is kept in trackInfoView for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Create progress dialog.
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds a fresh one. If no task is set, cancelling
                // leaves the fields untouched.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepare dialog for display (including when displayed a second time).
     *
     * @param id The ID of the dialog.
     * @param d  The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // Must call superclass.
        super.onPrepareDialog(id, d);

        // Initialize track information dialog.
        if (id == DIALOG_TRACK_INFO) {
            // Five sections (artist, album, year, status text, description) follow one rule: the
            // heading, the divider line and the text are shown when the value is non-empty and set
            // to GONE otherwise. For example, an empty trackYear hides the whole year block. Each
            // view is null-checked because the layout may omit any of them.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    String displayText = (trackTitle != null
                            && trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(displayText);
                }
                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. Scrolling before layout would have no content height to scroll
                        // within.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup is chosen by item kind: live streams use StreamInfoTask on the uri,
            // assets use AssetInfoTask on an opened file descriptor, and any other item uses
            // RemoteInfoTask on the uri. Each path stores its task in trackInfoTask and ends by
            // replacing the progress dialog with the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Only request stream information if it is new.
                    if (isNewTrackInfoHtml(item.uri)) {
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the uri. Any other error code leaves
                                // lastTrackHtml unchanged, so the next request for that stream
                                // queries again.
                                if (code == -3 || code == -1)
                                    lastTrackHtml = url;
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Shared callback for the asset and remote lookups. It clears the task state,
                // drops the progress dialog and fills the fields, using empty strings for artist,
                // album and year when info is null. The status-text field is left empty for
                // non-stream items.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackTitle = item.title;
                        trackArtist = info != null ? info.artist : "";
                        trackAlbum = info != null ? info.album : "";
                        trackYear = info != null ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        // Asset paths are folder + "/" + uri. With no playlist the folder falls
                        // back to the static key, so an item uri of track.mp3 opens
                        // Radio100530/radio_playlist_30/track.mp3.
                        String folderName = playlist != null ? playlist.folder : "Radio100530/radio_playlist_30";
                        // A null or empty folder opens the uri as given, relative to the assets
                        // root.
                        if (folderName != null && !"".equals(folderName))
                            fileName = folderName + "/" + fileName;
                        AssetFileDescriptor assetFileDescriptor = getAssets()
                                .openFd(fileName);
                        assetTask.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        // On a missing asset the info dialog still opens with only the item's title
                        // and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            // The fallback is posted, so the progress dialog is removed after the
                            // current showDialog call returns, not from inside its own prepare
                            // step.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackTitle = item.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Items that are neither live streams nor assets are looked up by uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // No item, for example after a cancel or a restore without a saved item, so the empty
            // progress dialog is closed on the next loop pass and a toast reports that no track
            // info could be got.
            if (handler != null)
            {
                // Posted for the same reason as the asset fallback: the dialog being prepared is
                // removed after showDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio100530.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** Prepare options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle clicks on the media controls. */
    @Override
    public void onClick(View v) {
        // Get view.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the service this activity's playlist first, so the play action
                // applies to it. It then starts the current index, or 0 when there is no playlist,
                // with player type 3, the value this class uses for every service request.
                if (audioService != null)
                {
                    // Send to service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Send to service.
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Send to service.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist, the skip is forwarded as the service's
                // previous action. Otherwise only the local current index moves, and the list is
                // redrawn so the highlight follows.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    // The same local-only handling applies to next, which advances with reason
                    // MANUAL.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                // Send to service.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle on/off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the toggle alternates
                // between the two modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Change mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF. With no
                // playlist the current mode is taken as OFF, so the first tap sets ONE_TRACK on
                // the service only.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle option menu events.
     * @param item Selected option.
     * @return Return true to stop processing, false to pass it on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Initialize local variables.
        boolean itemSelected = true;
        int id = item.getItemId();

        // Handle item selection.
        if (id == R.id.share)
        {
            // Default to plain text with just the title.
            String shareText = "";
            // Share text is built in order. First comes the service's now-playing text, skipped
            // when empty or equal to no_track; a remote current item then appends its uri after a
            // space. Without a service track, the playlist's current item is used through
            // buildTrackLabel. The station name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to,
                            title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                shareText = buildTrackLabel(playlist
                        .getCurrentItem());
            }
            if (shareText.length() == 0)
            {
                // No track name or uri.
                String name = StationNames.getName(this, fallbackNameResId);
                shareText = getString(R.string.listening_to, name);
            }

            // Share using Intent.ACTION_SEND.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        }
        else if (id == R.id.goto_current_track)
        {
            // Only reports no_current_track; the list is not scrolled.
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
        }
        else if (id == R.id.refresh)
        {
            // Save current position and update playlist.
            saveListState();
            // saveListState runs first so that restoreListScrollPosition can return to the same
            // row when the expanded playlist arrives through refreshPlaylistAdapter.
            requestPlaylistExpansion();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService
                        .getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // Turn on, then let the base class see the item too.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false after changing the mode also lets the base class handle the same
            // item.
            itemSelected = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // Turn off, then let the base class see the item too.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemSelected = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Turn off.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                itemSelected = false;
        }
        else if (id == R.id.repeat_mode_single)
        {
            // Turn on repeat one track.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                itemSelected = false;
        }
        else if (id == R.id.repeat_mode_all)
        {
            // Turn on repeat all tracks.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                itemSelected = false;
        }
        else
        {
            itemSelected = false;
        }

        // Call base class if no action was taken, and return true if we
        // handled the selection.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        // Start playing the clicked track.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Info also needs a non-null item, and the
        // ringtone entry additionally needs telephony, checked through hasPhoneService.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhoneService())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get position of clicked item.
        int id = item.getItemId();

        // If an invalid item was clicked (typically the title), return.
        if (id == -1)
            return super.onContextItemSelected(item);

        // Respond to menu selection.
        int category = item.getGroupId();
        // Any group other than info is handled in the switch. Groups not matched there go to the
        // base class, and every handled group returns true.
        if (category != MENU_GROUP_INFO)
        {
            switch (category)
            {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Saving a sound takes two gates in order. If writing system settings is
                        // already allowed, the flow goes straight to the storage-permission step.
                        // Otherwise the write-settings screen is offered first, and
                        // onActivityResult continues to the storage step with the same category
                        // and position.
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SAVE_RINGTONE, id);
                        else
                            requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, id);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SAVE_NOTIFICATION, id);
                        else
                            requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, id);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SAVE_ALARM, id);
                        else
                            requestWriteSettingsPermission(REQUEST_SAVE_ALARM, id);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        // An empty buildTrackLabel result is replaced by listening_to with the
                        // station name. A missing item or playlist shows an error toast and shares
                        // nothing.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String label = buildTrackLabel(audioItem);
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to,
                                        StationNames.getName(this, fallbackNameResId)) : label;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Download-then-play is not run for live streams or non-downloadable items. The
                // play request is wrapped as a PendingIntent for the cache service to fire after
                // the download, carrying the track index, playlist id, manager prefix, title and a
                // PendingIntent to reload the saved playlist.
                case 11:
                    // Download the track, then play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep each PendingIntent
                            // separate. With an equal intent and the same code,
                            // PendingIntent.getService would return the existing one instead of a
                            // new one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100530_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio100530_PlaylistManager.createLoadIntent(this,
                                    "Radio100530_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only, with AUTOPLAY false. The same live-stream and
                            // downloadable checks apply.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFileDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it the selection is still
                // reported as handled and nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case MENU_GROUP_STREAM_PLAY:
                case 15:
                    // Start playing this track.
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_STREAM_PAUSE:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current index. The service's auto-play is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService
                                .getPauseAction(), null, this, audioService
                                .getClass()));
                    }
                    break;
                case MENU_GROUP_STREAM_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService
                                .getStopAction(), null, this, audioService
                                .getClass()));
                    }
                    break;
                case MENU_GROUP_STREAM_CLEAR:
                    if (audioService != null && playlist != null) {
                        // If the chosen row is the service's current track, the player is released
                        // and its cache size reset to 0. Otherwise only the cache size is reset,
                        // and only if the cache service is bound. The list is redrawn only when
                        // something was changed.
                        boolean hasSameFolder = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean controllable = hasSameFolder && playlist.isCurrentIndex(id);
                        boolean doRefreshAdapter = false;
                        if (controllable) {
                            // Clear the current item.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist
                                        .getUri(id), 0);
                            }
                            doRefreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist
                                    .getUri(id), 0);
                            doRefreshAdapter = true;
                        }

                        // Refresh audio adapter if items were altered.
                        if (doRefreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        // Deletes the cached file through the bound cache service or, without one,
                        // through a DELETE intent.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            // Show track information dialog.
            if (playlist != null)
            {
                // Only the item is stored here. onPrepareDialog for the progress dialog starts the
                // lookup and later swaps in the info dialog.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }

        return true;
    }

    /** Activity is being paused. */
    @Override
    public void onPause() {
        // Chain to base class.
        super.onPause();

        // Saves the first fully visible row and the playlist's playback state and index, so
        // restoreListScrollPosition can return to the row when the list is rebuilt.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Start activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service.
        if (!serviceBound && !serviceBinding)
        {
            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // later syncs the UI, exchanges playlists and runs any pending auto-play.
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver.
        if (audioServiceReceiver == null)
        {
            // Register for broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            // All three receivers are registered with LocalBroadcastManager, so only broadcasts
            // sent inside this app's process reach them. Each receiver is created only when its
            // field is null, and onStop unregisters it and sets the field back to null.
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create set ringtone service receiver.
        if (setRingtoneReceiver == null)
        {
            // Register for broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Playlist manager broadcasts.
        if (playlistManagerReceiver == null)
        {
            // Register for broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // The manager's result actions. LOADED and EXPANDED replace the playlist, NOT_LOADED
            // triggers an expansion, and ERROR may stop the refresh spinner.
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update track position.
        updatePlaybackUi();
    }

    /**
     * Stop activity.
     */
    @Override
    public void onStop() {
        // Chain to base class.
        super.onStop();

        // Save in-progress playlist.
        if (playlistExpandable && !Radio100530_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel tasks.
        if (cacheSyncTask != null)
        {
            // Cancels a running cache sync so it stops touching cache state after the activity is
            // stopped. The field is cleared so the task is not reused.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service.
        if (serviceBound)
        {
            // serviceBinding is also cleared so the next onStart binds again. The audioService
            // reference itself is kept until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receiver.
        if (audioServiceReceiver != null)
        {
            // Each field is set to null after unregistering, because onStart re-registers a
            // receiver only when its field is null.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone broadcast receiver.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // stopBlinking leaves the time label visible. Any queued progress update posted on the
        // label is removed so the chain stops while the activity is not visible.
        stopBlinking();
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clear reference to widgets.
        trackTitleView = null;
        // The title view and seek bar are looked up again by setTrackTitle and resetSeekPosition
        // once they are needed.
        seekBar = null;

        // Stop refresh animation.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchHeaderColor) {
        // -1 means no swatch. In that case the controls keep their background and
        // applyToolbarColors receives the header colour as given.
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        // A header colour of -1 makes applyToolbarColors fall back to the theme's primary colour.
        applyToolbarColors(swatchHeaderColor);
    }

    /**
     * Save instance state.
     *
     * @param outState Previous instance state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Chain to base class.
        super.onSaveInstanceState(outState);

        // Save track info dialog state.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // Keys match the reads in onCreate. A missing key simply restores null or false there.
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing. Otherwise the key is
        // not written, and onCreate restores 0 by default.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sview = trackInfoView.findViewById(R.id.scrollview);
            if (sview != null)
            {
                trackScrollY = sview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Inform refresh button whether refreshing is in progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Remember if we need a refresh option.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Remember if playlist is expandable.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignore.
    }

    /**
     * Retain instance across configuration changes.
     * @return Object returned by the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restore saved state.
     * @param savedInstanceState Bundle saved in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Resume the activity. */
    @Override
    public void onResume() {
        super.onResume();
    }

    /** Deallocate reference objects. */
    @Override
    public void onDestroy()
    {
        // Cancel track info task.
        if (trackInfoTask != null)
        {
            // Cancelling the lookup stops its result from trying to show dialogs on a destroyed
            // activity. The item is dropped as well.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Drops the service reference. Unbinding has already happened in onStop.
        audioService = null;

        // Chain to base class.
        super.onDestroy();
    }

    /**
     * Activity result handler.
     *
     * @param requestCode Request code passed to startActivityForResult.
     * @param resultCode  Result code set by activity.
     * @param data        Intent passed back to caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen returns no useful result code, so canWriteSettings is checked
        // again. If writing is now allowed, the saved category and position continue to the
        // storage-permission step; otherwise both pending values are cleared.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Chain to base classes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the save category (1–3) set by requestStoragePermission. The track
        // position comes from pendingTrackIndex.
        switch (requestCode)
        {
            case REQUEST_SAVE_RINGTONE:
                // A grant value of 0 is PackageManager.PERMISSION_GRANTED. An empty grantResults
                // array, as for an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, so a later result cannot
        // reuse a stale track position.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Set system sound.
     * @param trackIndex Index of the track to use.
     * @param category Sound category (alarm, notification, or ringtone).
     */
    private void setSystemSound(int trackIndex, int category) {
        // Checks run in this order: external storage mounted, playlist present, index valid, item
        // not a live stream, and, for ringtones only, telephony present. The first failing check
        // shows its toast and nothing is saved.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(category)), Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist != null)
        {
            AudioItem audioItem = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                // Check for streams.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(category)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService()
                        && category == RingtoneManager.TYPE_RINGTONE) {
                    // Example: on a device without telephony a ringtone request is refused here,
                    // while notification and alarm sounds continue to the service.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Start service to set the sound.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    // The service receives the item, the playlist folder (used to locate asset
                    // files) and the RingtoneManager type. Its results come back as local
                    // broadcasts to SetRingtoneReceiver.
                    intent.putExtra(
                            "com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra(
                            "com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE",
                            category);
                    startService(intent);
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so consecutive messages such as quick shuffle or repeat
            // toggles replace its text instead of creating a new toast each time.
            if (toast == null)
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply toolbar colors to the activity.
     * @param toolbarSwatchColor Color to apply, or -1 to use the theme.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        int themeResId;

        // For -1 the primary colour is read from the toolbar theme attribute. If that attribute
        // resolves to 0, themeColor keeps its previous value.
        if (toolbarSwatchColor == -1)
        {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            themeColor = toolbarSwatchColor;
        }

        // The accent defaults to themeColor and is replaced by the theme's accent colour when the
        // toolbar theme resolves.
        accentColor = themeColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        // Apply to play button.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        // Apply to pause button.
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        // Set color for title text.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        // And time text.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        // Apply to stop button.
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the text for the current time label.
     * @param text Text string to use (typically the current time).
     */
    private void setTimeText(String text)
    {
        // The label is looked up lazily because onStop does not keep it and the stub inflation
        // decides whether it exists at all.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Service connection for audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBarBinder) {
            // Get service reference.
            ServiceBinder binder = (ServiceBinder) serviceBarBinder;
            // The binder exposes the service through serviceReference. serviceBound is set here,
            // while serviceBinding stays true until onStop.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI.
            updatePlaybackUi();

            // Blink the time while the service is paused.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A service that is paused on this playlist gets the blinking time label, matching
                // the Paused branch of AudioServiceReceiver.
                if (blinker != null)
                    blinker.start();
            }

            // If the playlist is not the one being used by the audio service,
            // give the audio service our playlist.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list with the same identity, this
                // activity adopts the service's object so both work on one shared instance, and
                // the adapter switches to it. If the service's list is null or empty, it receives
                // this activity's list. A different non-empty list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update adapter to use the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start playing a track requested by the intent, or the
                // first track on a fresh start.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same station keeps its position.
                // The intent's track takes precedence over playing track 0, and both requests are
                // cleared whether or not playback started.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Service connection for audio cache service.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBarBinder) {
            // Get service reference.
            ServiceBinder binder = (ServiceBinder) serviceBarBinder;
            // After connecting, the cache service is given its current data file name and asked to
            // start a merge loader for this station's cache file.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100530_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops pendingTask.
            cacheServiceBound = false;

            // Clear task.
            pendingTask = null;
        }
    };

    /**
     * Update UI to match the audio service.
     */
    private void updatePlaybackUi() {
        // Nothing is updated unless the service is on this playlist, so another station's playback
        // never drives these controls.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is written only when trackTitleView is null, which is the case after
                // onStop or after playTrack cleared it. Otherwise the NOW_PLAYING_TEXT_CHANGED
                // broadcast keeps it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter
                        .format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Pending callbacks are removed before posting, so only one update chain runs.
                    // Without this, each call would add another chain and the label would update
                    // more than once per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // updatePlayPauseVisibility checks isPlaybackActive again, so the pause button shows
            // only for playback on this playlist.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /** Stop blinking and show the time label. */
    private void stopBlinking() {
        // Showing needs the time label. It is made visible once the blinker stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Blink the time label. */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /** Reset the seek bar and time label. */
    private void resetSeekPosition() {
        // The seek bar is looked up here if onStop cleared it. Both the bar and the label are
        // reset to zero.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Receiver for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore broadcasts for other playlists.
            String action = intent.getAction();
            // Every action is ignored unless the service is on this playlist, including position,
            // title and error updates.
            if (!isPlaybackActive())
                return;

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra(
                        "com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState constant
                // for valueOf to map it.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While preparing, the pause button shows, the time stays steady and the
                    // position is zeroed. The title is taken from the service's now-playing text.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the time code steadily until play starts.
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        // Clear seek position.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped shows the play button and shows the time steadily, and blanks the title
                    // unless it currently reads the no_track text.
                    case Stopped: {
                        resetSeekPosition();
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // Clear the now playing text unless it is "no track".
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    // updatePlaybackUi restarts the one-second progress chain and refreshes the
                    // title and time.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts blinking the time label, and the
                    // progress chain stops because isPlaying is false.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Update the list to move selection bar.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so the highlighted row and its
                // state follow the player.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra defaults to 0 when absent, so the label then reads the
                // formatted value for 0.
                if (seekBar != null)
                {
                    // Update time elapsed.
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                // No progress indicator... just update time elapsed.
                int elapsedValue = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(elapsedValue));
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update "Now Playing:" text.
                String titleText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes no_track. While the service is stopped, any
                // other title is blanked unless the label already shows no_track, which matches
                // the title the Stopped branch leaves behind.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't display the title text while stopped.
                    titleText = "";
                }

                // Update UI.
                setTrackTitle(titleText);
                return;
            }
            // TRACK_CHANGED is accepted by the filter but has no handling here. ERROR puts the
            // message in the title line when the message is present.
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
            {
                String titleText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (titleText != null) {
                    setTrackTitle(titleText);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Give the audio service the new playlist if it has none
                // or is using this playlist.
                boolean force = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // force is computed before the playlist is replaced, so it compares the service's
                // list with the previous one. Repeat resets to OFF while shuffle carries over from
                // the playlist being replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the loaded playlist.
                Playlist newPlaylist = Radio100530_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncAudioService keeps the service on its current track in the new list.
                    // refreshPlaylistAdapter then shows the list and may auto-play, and
                    // savePlaylist writes it back through the manager.
                    syncAudioService(playlist);

                    // Update UI.
                    refreshPlaylistAdapter();

                    // Save playlist immediately.
                    savePlaylist();

                    // When the service had no playlist or was using the old one, it receives the
                    // new object directly.
                    if (force) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Fix playback indicator.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist must be expanded.
                requestPlaylistExpansion();
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like LOADED, except the list is not saved here, because
                // requestPlaylistExpansion asks the manager to save after expanding.
                boolean force = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist.
                Playlist newPlaylist = Radio100530_PlaylistManager
                        .getCurrentPlaylist();
                // A null result leaves the current playlist in place, but the spinner is still
                // stopped below.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioService(playlist);

                    // Update UI.
                    refreshPlaylistAdapter();

                    if (force) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop animation regardless of result.
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no handling. For ERROR only the ERROR_EXPANDING status is acted
            // on, and it stops the refresh spinner. The STATUS extra must name a PlaylistStatus
            // constant.
            if (!"com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaindiana.Radio100530.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the track that
     * the service is currently on selected.
     * @param playlist The playlist.
     */
    private void syncAudioService(Playlist playlist) {
        // Callers pass the playlist field after assigning it, so the parameter and this.playlist
        // refer to the same list in the shown code.
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service's list equals the new one, only the playback state is copied. A list
            // with a different identity returns early and is never handed to the service.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                // Find the service's current track in the new playlist.
                int audioIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the item at that index still matches the
                // service's current item. Otherwise the item is searched for in the new list,
                // first by item and then by uri. Example: if a refresh moved the playing track
                // from row 3 to row 5, the new list's current index becomes 5.
                if (audioIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        audioIndex = playlist.indexOf(item);
                        if (audioIndex == -1)
                            audioIndex = playlist.indexOf(item.uri);
                    }
                    else
                        audioIndex = -1;
                }
                // An index of -1, or one past the end, leaves the new list's current index
                // unchanged.
                if (playlist.isValidIndex(audioIndex))
                    playlist.setCurrentIndex(audioIndex);
            }
            playlist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the service had no playlist or had the same one.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Refresh list adapter.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as both the click and the track-menu
        // listener. Later calls only swap its playlist, keeping the RecyclerView's adapter
        // instance.
        if (recyclerView == null)
            return;

        // Update track list.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio100530));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list scrolls back to the row saved by saveListState, or to the top if none was
        // saved.
        restoreListScrollPosition();

        // Start playing on load if requested.
        if (playlist != null && audioService != null) {
            boolean autoplayValid = false;
            // This mirrors the auto-play rule in onServiceConnected for the case where the
            // playlist arrives after the connection. A requested track is consumed even when the
            // service is busy, so it does not start later by surprise.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A pending auto-play is consumed whether or not playTrack runs. It starts only if
                // the service is stopped or is paused on another playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoplayValid = true;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoplayValid = true;
            }
            // autoPlayPending is cleared only when one of the two branches ran. Without a service
            // or playlist it stays set for the next chance.
            if (autoplayValid)
                autoPlayPending = false;
        }
    }

    /**
     * Return the playlist shuffle mode.
     * @return The playlist mode (shuffle on/off)
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The current playlist's mode is used first, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Get the preferences object for the client.
     * @return SharedPreferences object for this client.
     */
    private SharedPreferences getAudioPreferences() {
        // A private preferences file shared by name, separate from the activity-only file used for
        // the list position.
        return getSharedPreferences(
                "com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set the shuffle mode and store it in the preferences.
     * @param mode New mode.
     * @param description Message to show, or null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        // Both the activity's list and the service's list receive the mode. These can be the same
        // object after onServiceConnected adopts the service's list. The mode name is stored
        // synchronously with commit.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * Set the repeat mode and store it in the preferences.
     * @param mode New mode.
     * @param description Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // The service receives the mode through its setter, and the local list's field is set
        // directly. The choice is stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    private boolean isPlaybackActive() {
        // True only when the service reference and the playlist both exist and share an identity.
        // This gates the broadcast receiver, the play/pause buttons and prev/next forwarding.
        boolean active = audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    private void playTrack(int trackIndex) {
        // Set the current index.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Send to service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so before the adapter exists nothing is sent to
        // the service, although the current index has already moved.
        AudioItem audioItem = adapter != null
                ? adapter.getItem(trackIndex) : null;
        // The service gets this playlist and the index, and its auto-play flag is turned off. The
        // title view reference is dropped so updatePlaybackUi rewrites the title.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear track title so it gets reset.
            trackTitleView = null;

            // Bind audio service.
            if (!serviceBound) {
                // When not yet bound, the same play intent is used for binding. The connection
                // callback then updates the UI instead of the call below.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update UI.
            updatePlaybackUi();
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.SAVE",
                null, this, Radio100530_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100530_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent, so it is set before the SAVE request is started.
        Radio100530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when the title view cannot be found, so saved state and the
        // receiver checks see the latest text.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Get title for sound type.
     * @param category Category constant.
     * @return String (or throws an exception).
     */
    private String getSoundTypeLabel(int category) {
        // Only the three RingtoneManager types used by setSystemSound have labels, and any other
        // value throws IllegalArgumentException.
        int messageId;
        switch (category)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + category);
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
        }
        return getString(messageId);
    }

    // Task state is cleared at once. All dialog and field work is posted to the handler, which was
    // created with the activity on its main thread, so the UI is touched from that thread.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Pass the value to the handler to update the UI.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Initialize track information.
                    String parsedShoutcast;
                    // info is compared with TrackInfo2.empty() by reference. A null or empty
                    // result gives the plain item title and an empty status text.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineEndings = System.getProperty("line.separator");
                        String infoDescription = info.getSongTitle();
                        // Example: an item titled Station whose info has song title Now Playing
                        // gives Station, a blank line, then Now Playing. An empty song title
                        // leaves just Station.
                        trackTitle = infoDescription.length() > 0 ? item.title
                                + lineEndings + lineEndings + infoDescription
                                : item.title;
                        // The status text is built one line each: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        parsedShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineEndings
                                + getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + lineEndings
                                + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners)
                                + lineEndings
                                + getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + lineEndings
                                + getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    }
                    else
                    {
                        // Empty track info.
                        trackTitle = item.title;
                        parsedShoutcast = "";
                    }
                    trackShoutcast = parsedShoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String htmlSource) {
        // A null uri counts as not new, so a stream item with no uri is never looked up.
        boolean differs = htmlSource != null && !htmlSource.equals(lastTrackHtml);
        return differs;
    }

    /**
     * Check whether a cached file exists.
     * @param path Path of the cached file.
     * @return True if the file exists.
     */
    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for an empty path. Otherwise the cache service
        // maps the name to a file path, which is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // The playing flag counts only for this playlist, so exactly one of play and pause is
        // visible. For example, playback of another station leaves the play button visible here.
        playing = playing && isPlaybackActive();

        // Update visibility of buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Create a "listening to" label for a track item.
     * @param audioItem The item.
     * @return The label.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        // Example: title T, album A, no artist, year 1999 gives T (A, 1999). A remote item then
        // appends a space and its uri. With no title the label is just the uri, and the whole
        // label is wrapped in the listening_to string.
        String label = "";
        if (audioItem != null)
        {
            // Use the title.
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The local named genre holds the item's year.
                String genre = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The parentheses are added only when at least one part is present, and the parts
                // are joined by ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasGenre)
                {
                    // Append (album, artist, genre) for the parts present.
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasGenre)
                        {
                            title += ", ";
                            title += genre;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasGenre)
                        {
                            title += ", ";
                            title += genre;
                        }
                    }
                    else
                    {
                        title += genre;
                    }
                    title += ")";
                }

                // Tack track URI on end if appropriate.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
                label = title;
            }
            else
            {
                // No title, so just show the URI.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    label = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /** Task to update cache status. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it from a background thread.
         */
        Radio100530 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parms)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get caching preferences.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                // Both preference flags are read once per run, so changing them mid-run affects
                // the next run.
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the audio service present, the loop reconciles each cached item: pins
                    // and downloaded states against the files on disk, queued downloads when
                    // auto-download is on, stale playing states, and the current track's live
                    // state. isCancelled is checked before each item.
                    boolean samePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;
                        boolean playing = item.isSameAs(currentItem);

                        if (activity.audioCacheService
                                .isCacheItemAvailable(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(audioUri);
                            // A pinned item keeps its pin only while caching is enabled and its
                            // file exists. Otherwise the pin is cleared.
                            if (cacheItem.pinned) {
                                // Clear the keep flag if the file is gone.
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService
                                            .setCacheItemFlag(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // Make sure file is actually present.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService
                                            .setCacheItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService
                                            .setCacheItemStatus(audioUri,
                                                    CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // cacheStatus is the state read before the updates above, so a
                            // DOWNLOADED item reset to NONE in this pass is not treated as queued
                            // or playing.
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // A queued item starts downloading only when auto-download is on, and
                            // never for live streams or non-downloadable items.
                            if (autoDownload
                                    && cacheStatus == CacheItem.CacheState.QUEUED) {
                                // Start queued download.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService
                                            .downloadFileDefault(item.uri);
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !playing)) {
                                // No longer the current item, so stop it.
                                activity.audioCacheService
                                        .setCacheItemStatus(audioUri,
                                                CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Synchronize current item status.
                        if (samePlaylist && playing) {
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService
                                            .setCacheItemStatus(audioUri,
                                                    CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService
                                            .setCacheItemStatus(audioUri,
                                                    CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setCacheItemStatus(audioUri,
                                                CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run, and each item
                    // that has a cache entry and is not skipped counts as a change.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;

                        if (activity.audioCacheService
                                .isCacheItemAvailable(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(audioUri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService
                                        .setCacheItemFlag(audioUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService
                                            .setCacheItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService
                                            .setCacheItemStatus(audioUri,
                                                    CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. The list is redrawn only if
            // something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Records the save category and track position, then asks the user to open the write-settings
    // screen. The position is stored in pendingTrackIndex.
    private void requestWriteSettingsPermission(final int category, int position)
    {
        // The category and position are stored before the dialog opens, so onActivityResult can
        // continue the same request after the settings screen returns.
        pendingPermissionCode = category;
        pendingTrackIndex = position;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    // The settings screen opens for this package, and its return is handled in
                    // onActivityResult with code 50.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request WRITE_SETTINGS.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(i, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    // Cancel and any other button both discard the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Don't activate.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Don't activate.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    // OK and Cancel share one click listener, which tells them apart by the which argument.
    // Dismissing the dialog goes to the cancel listener.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted()
    {
        // Saving a system sound requires external storage in the MEDIA_MOUNTED state, and
        // setSystemSound refuses otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Start the refresh menu item animation. */
    private void startRefreshProgress() {
        // The action view is expanded only once the menu item exists. Earlier calls are recorded
        // in startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Save request for when the menu is created.
            startProgressWhenReady = true;
        }
    }

    /** Stop menu item animation. */
    private void stopRefreshProgress() {
        // Also clears any deferred start, so a menu created later does not start the animation.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Scroll the list to the last saved position.
     */
    private void restoreListScrollPosition() {
        // getPreferences(0) opens this activity's private preferences. A missing listIndex gives
        // 0, the top of the list.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState() {
        // Get the index of the top list item.
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            // Save it in the preferences.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state name and current index are stored alongside
                    // the list position.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState
                                        .name());
                        editor.putInt("currentTrack",
                                playlist
                                        .getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void requestStoragePermission(final int category, int position)
    {
        // Request storage permission if required.
        pendingPermissionCode = category;
        pendingTrackIndex = position;
        // A value other than 0 (PERMISSION_GRANTED) means storage permission is still missing, and
        // the request takes the asynchronous path, finishing in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != 0)
        {
            // When a rationale is due, the explanation dialog runs first. Its OK button requests
            // the permission using pendingPermissionCode as the request code, so the result maps
            // back to the same category.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request storage permission.
                                ActivityCompat.requestPermissions(
                                        Radio100530.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't activate.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't activate.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }

            // No explanation needed, so request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    category);
            return;
        }

        // Permission already granted.
        switch (category)
        {
            // With permission already held, the sound is set at once and the pending values are
            // cleared right after.
            case REQUEST_SAVE_RINGTONE:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear requests.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    // Asks the manager to load the saved JSON playlist if it is no older than the given age. The
    // reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long expireMillisecs)
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.LOAD",
                null, this, Radio100530_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100530_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireMillisecs);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Not an issue on pre-Android M devices.
        boolean hasPermission = true;
        // From API 23 (M), changing system sounds needs the separately granted write-settings
        // permission, which Settings.System.canWrite reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        return hasPermission;
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void requestPlaylistExpansion() {
        // Ask the playlist manager to expand and save the playlist.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100530.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio100530_PlaylistManager.class);
        // The manager's current-playlist slot gets a placeholder playlist with this activity's key
        // and modes. The intent carries the resource ids the manager expands from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100530/radio_playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100530_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100530_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100530_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100530_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100530_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100530_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
        startRefreshProgress();
    }

    private boolean hasPhoneService() {
        // Devices without telephony report PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having telephony, so ringtone actions stay
        // available in that case.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
