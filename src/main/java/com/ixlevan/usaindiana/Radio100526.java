/*
 * Runs the radio screen: it lists a playlist in a RecyclerView, plays it through a bound
 * AudioService, and keeps the play, pause and stop buttons, the track title and an elapsed-time
 * text in step with the service's local broadcasts. The playlist is either built at once from
 * resource arrays or, when expandable, loaded from and saved to a JSON file by
 * Radio100526_PlaylistManager, whose results come back as broadcasts and through its static
 * current-playlist slot. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them. audioService is null-checked on many paths because binding
 * completes later. A long press on a track opens a menu for track info, sharing, setting a phone
 * sound (gated by runtime permissions) and cache actions.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * track-menu listener for the PlaylistAdapter it creates. Row taps therefore reach playTrack, and
 * long-press menus reach onCreateTrackMenu and then onContextItemSelected.
 */
public class Radio100526 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Player type the audio service uses for this radio screen.
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Ids for showDialog. Id 3 is the indeterminate progress dialog, and its onPrepareDialog
     * starts the lookup that later opens id 2, the dialog that shows the collected track details.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 also tag the sound type. applySoundType switches on them and passes them to
     * requestPermissions, and onRequestPermissionsResult maps each to a RingtoneManager type. They
     * must stay distinct from each other and from 50, the result code for the write-settings
     * screen.
     */
    private static final int REQUEST_CODE_RINGTONE_WRITE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND_WRITE = 2;
    private static final int REQUEST_CODE_ALARM_SOUND_WRITE = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours. It is the maximum age passed when loading the saved playlist
     * file, except in onCreate, which passes 0 when a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Holds the last non -1 background color from the toolbar swatch, which is also painted onto
     * the controls layout.
     */
    private int toolbarColor;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate. The receivers, playTrack and the service connection call getAdapter on it
     * directly, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily. onStop clears trackTitleView and seekBar so the next start
     * finds them again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Holds the last text passed to setTrackTitle. It is saved in the instance state, and it is
     * compared with the no-track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles replies from the playlist manager started by loadPlaylistFile, expandPlaylist and
     * savePlaylist. A loaded or expanded playlist replaces the field and goes to the service and
     * adapter. A missing file triggers expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is taken before the field is replaced, so it compares the
            // service with the old playlist. A service with no playlist at all counts as a match
            // here.
            if ("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The loaded copy's modes are overwritten: repeat always becomes OFF, and shuffle
                // comes from the current playlist, else the service, else SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager leaves its result in a static slot. If the slot is null there is
                // nothing to apply and this branch does nothing.
                Playlist playlistWithTitles = Radio100526_PlaylistManager.getCurrentPlaylist();
                if (playlistWithTitles != null) {
                    playlist = playlistWithTitles;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters. syncServicePlaylist hands the new list to the service while
                    // carrying over its current track, the adapter then rebinds to it, and only
                    // then is it written back to the file through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // Uses the match computed before the field changed, so a service that was on
                    // the old copy of this playlist is moved onto the new one and tagged as radio.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // Refreshes the time and buttons. If the service sits paused on this playlist,
                    // the elapsed time starts blinking again.
                    syncPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays
                // instead; that request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but no save is requested here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist playlistWithTitles = Radio100526_PlaylistManager.getCurrentPlaylist();
                if (playlistWithTitles != null) {
                    playlist = playlistWithTitles;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner always comes
                // down once an expansion reports back.
                stopRefreshProgress();
            }
            else if ("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException on an unknown name. ERROR_EXPANDING is the only status
                // that gets a reaction: the spinner stops.
                String statusString = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus) {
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
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service's playlist is the one shown here, so playback started from another screen never
     * changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds a PlaybackState name; valueOf throws on null or on an
                // unknown name. The player type extra is read with a default of 0.
                String stateString = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading. The title shows the service's now-playing text and
                    // the pause button appears. Blinking stops with the time left visible, and the
                    // seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // syncPlaybackState reschedules the one-second progressUpdater. Blinking stops
                    // so the running time stays visible.
                    case Playing:
                        syncPlaybackState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The play button returns and the elapsed time blinks until playback resumes,
                    // stops, or onStop ends the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // onStop nulls seekBar, so it is looked up again before the reset. The title
                    // is blanked unless it already shows the no-track string, which keeps that
                    // message on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Runs after every state change, not only the listed ones, and redraws all rows
                // from the adapter's playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0, so a missing extra shows "0:00". When onStop
                    // has cleared the seek bar, only the time text is updated.
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the no-track string. Non-empty text is
                // replaced by "" while the service is stopped, unless the title already shows the
                // no-track string; this matches the Stopped case above.
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when a service is bound, a local playlist exists, and isSamePlaylist accepts the
     * service's playlist. Unlike the receivers' inline check, a null service playlist is not
     * treated as a match here; it is handed to isSamePlaylist as it is.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Set when Playlist.isExpandable reports that the resource arrays need expanding. In that case
     * the playlist goes through the manager's JSON file and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once
     * auto-play has been attempted.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed once, either by
     * refreshPlaylistAdapter or by the service connection, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built, and also null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh item existed; onCreateOptionsMenu
     * replays the request.
     */
    private boolean progressPending;

    /**
     * Reread from PodcastPreferences at every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Assigned by serviceConnection and cleared in onDestroy. Binding finishes asynchronously, so
     * code that can run before the connection checks this field for null.
     */
    private AudioService audioService;
    /**
     * Assigned by cacheServiceConnection. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding stops a second bindService while one is still in flight. serviceBound turns
     * true on connection. onStop resets both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean audioCacheBound;

    /**
     * The list shown in the adapter and handed to the service. It is replaced by manager results,
     * and by the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * Set true when a non-configuration instance is retained, and false again at every onPause.
     */
    private boolean retainingInstance;
    /**
     * One toast is reused so repeated messages replace each other.
     */
    private Toast toast = null;

    /**
     * Initial values that applyThemeColor overwrites at the end of onCreate.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Display rotation recorded in onCreate, or -1 before that.
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder cacheStatusListener;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio100526.CacheSyncTask cacheTask;
    /**
     * Visibility phase of the elapsed-time blink, flipped on every blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the constructing thread, the main thread, so runnables posted
     * here can safely touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * These flags gate the context-menu entries and the handlers for them. The three sound options
     * start false, and sharing starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Remember which sound type and track a permission or settings round trip belongs to. -1 means
     * none, and every cancel or decline path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The track whose info is being fetched. It is saved across recreation so that the restored
     * progress dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Both the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * URL of the last live stream whose lookup failed with code -1 or -3; isNewTrackInfo compares
     * against it to skip a repeat lookup. Declared volatile so a write from a listener is seen by
     * later reads on any thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog. A null or empty value hides the matching heading, divider and
     * text. All of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen. Its OK button and its cancel both clear
     * the flag.
     */
    boolean showingTrackInfo;

    private static boolean enabled = true;

    @Override
    protected void setContentView() {
        // The base activity calls this hook to install the shared audio layout, whose controls
        // stub onCreate then fills.
        setContentView(R.layout.audio_main);
    }

    /**
     * Station id resolved once in onCreate, with -1 meaning not yet resolved. It is used for the
     * fallback share text.
     */
    int defaultTitleResId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Feeds the base class analytics with the localized activity title.
        return getString(R.string.Radio100526_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event": "Radio" lowercased, plus "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker, tagged "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, and restores saved state. It then picks how to
        // get the playlist: wait for a running manager job, load the saved file, or build it
        // directly from resources.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100526_activity_title);

        // Replaces the controls stub with the radio layout. NO_ID keeps the inflated root's own
        // id, and if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, then gets this activity as its click
        // listener. A button missing from the layout is simply skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; -1 marks that it is not yet resolved.
        if (defaultTitleResId == -1)
            defaultTitleResId = StationNames.getStationId(this);

        Intent intent = null;
        boolean pendingTrackInfo = false;
        boolean fromNotification = false;

        // Restores the dialog and header state. A saved pending track means an info lookup was
        // interrupted; together with a showing dialog, that forces a maximum age of 0 in the load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored title at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a first launch: not after recreation, and not when opened from
        // the notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. The spinner is shown only for expansion.
        if (Radio100526_PlaylistManager.isLoadingOrExpanding(this)) {
            // On recreation, playlistExpandable and refreshNeeded were already restored from the
            // bundle, so they are recomputed only on a first launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100526_track_types, R.array.Radio100526_track_files);
                if (playlistExpandable)
                    refreshNeeded = true;
            }
            if (Radio100526_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            // Expandable lists are loaded from Radio100526_playlist.json. The manager answers with
            // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver answers by
            // expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100526_track_types, R.array.Radio100526_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 hours normally; 0 when a track-info dialog must be restored.
                long maxAgeMilliseconds = (showingTrackInfo || pendingTrackInfo) ? 0L :
                        PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylistFile(maxAgeMilliseconds);
            }
            else {
                // Non-expandable lists are built right away from the four resource arrays under a
                // fixed key. Neither playlist nor service is set yet, so resolveShuffleMode gives
                // SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100526/radio_playlist_26";
                expander = expander.withResources(this, R.array.Radio100526_track_files,
                        R.array.Radio100526_track_titles, R.array.Radio100526_track_descriptions,
                        R.array.Radio100526_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Creates the adapter. Auto-play waits for the service connection, because
                // audioService is still null here.
                refreshPlaylistAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the contentAdLayout container; onDelayedAdLoad repeats this
        // later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only recorded; lastRotation stays -1 if there is no default display.
            int currentRotation = display.getRotation();
            lastRotation = currentRotation;
        }

        // -1 tells applyThemeColor to take the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is forced to always show with its icon, or removed. Refresh is kept only when
        // refreshNeeded, and a spinner requested before the menu existed starts now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the third argument to the base class's three-argument menu hook.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Binds to AudioService with the START action and the radio player type, then registers
        // three local receivers. Each receiver field is checked first, so a second onStart without
        // an onStop does not register twice.
        super.onStart();

        // The player type preference is reread on every start.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // A bind still in flight blocks a second bindService call.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls at once in case the service is already connected.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. Then
        // it cancels the cache task, unbinds, unregisters all three receivers, stops the blink and
        // progress updates, and drops cached views.
        super.onStop();

        if (playlistExpandable && !Radio100526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the blink with the time visible and removes pending progressUpdater runs before the
        // views are dropped.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The views are looked up again later by setTrackTitle, syncPlaybackState and the Stopped
        // case.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // Only for expandable lists. A manager status of EXPANDED reruns expansion, SAVED reloads
        // the file with the 24-hour limit, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100526_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For the info dialog it fills the title and shows each optional
        // section only when its text is non-empty. For the progress dialog it starts the lookup
        // for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // trackInfoView exists only after onCreateDialog has inflated it.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoText = trackInfoTitle;
                        // A null or empty title becomes the track_has_no_title text.
                        if (infoText == null || infoText.length() <= 0) {
                            infoText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(infoText);
                    }

                    // Artist, album, year, stream status and description all follow one pattern:
                    // the heading, divider and text are shown together or hidden together.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The stream-status section holds the online, listener and bitrate lines that
                    // showTrackInfo builds for live streams.
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, returning the
                            // description to where it was before recreation. It is applied only
                            // when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask, unless the URL is null or matches the last
                // failed lookup; then only the item's own title and description are shown. Other
                // tracks read their tags from an asset file descriptor or a remote URI.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.LookupListener trackInfo2Listener =
                                    new StreamInfoTask.LookupListener() {

                                        @Override
                                        public void onResult(TrackInfo2 result) {
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Only codes -1 and -3 record the URL, so the next
                                            // request for that stream skips the network and shows
                                            // the plain info.
                                            if (code == -3 || code == -1) {
                                                lastTrackInfoHtml = url;
                                            }
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfo2Listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        // Clears the pending state and swaps the progress dialog for the info
                        // dialog. A null result yields empty artist, album and year, so those
                        // sections hide.
                        TrackInfoCallback trackInfoListener =
                                new TrackInfoCallback() {

                                    @Override
                                    public void onTrackInfo(TrackInfo result) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        if (result != null) {
                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoYear = result.year;
                                        }
                                        else {
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                };

                        // The asset path is the playlist folder plus "/" plus the track uri, or
                        // the bare uri when the folder is null or empty. With no playlist, the
                        // fixed folder is used. Example: folder "Radio100526/radio_playlist_26"
                        // and uri "a.mp3" give "Radio100526/radio_playlist_26/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Radio100526/radio_playlist_26";

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // The dialog is removed by a posted runnable rather than inline,
                                // so the removal runs after the current showDialog call returns; a
                                // toast names the track.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio100526.this, getString(R.string.cannot_get_info_for_selected_track, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, nothing is looked up: the progress dialog is removed
                    // after this prepare completes and a generic toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Radio100526.this, getString(R.string.cannot_get_info_for_selected_track), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once. The info dialog keeps trackInfoView for later prepares, and
        // both of its dismiss paths clear showingTrackInfo. Cancelling the progress dialog cancels
        // the running lookup.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio100526.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is still running; otherwise the dialog simply
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Any other id goes to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private boolean isNewTrackInfo(String html) {
        // True only for a non-null URL that differs from lastTrackInfoHtml, so a null URL never
        // starts a stream lookup.
        if (html != null) {
            if (!html.equals(lastTrackInfoHtml)) {
                return true;
            }
        }
        return false;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Called with a stream lookup result, or with TrackInfo2.empty() for a repeated URL. It
        // clears the pending state at once, then on the main thread builds the title and status
        // text and opens the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // A null result, or one that is the same reference TrackInfo2.empty() returns,
                    // shows only the item title with no status text.
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else {
                        // The title is the item title, a blank line, then the song title; with
                        // title "Station" and song "Song" it reads Station, empty line, Song. An
                        // empty song title leaves only the item title.
                        String titleSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + titleSeparator + titleSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value picks the online label. The five lines are joined
                        // with the platform line separator in this order: status, current and
                        // unique listeners, peak, maximum, bitrate.
                        String onlineStatusPrefix = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersPrefix = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersPrefix = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersPrefix = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRatePrefix = getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastText = onlineStatusPrefix + titleSeparator + currentListenersPrefix + titleSeparator + peakListenersPrefix + titleSeparator +
                                maxListenersPrefix + titleSeparator + bitRatePrefix;
                    }

                    // For streams only the title, status and description are filled; artist, album
                    // and year are emptied so their sections hide.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void applyThemeColor(int lightCompareColor) {
        // -1 means derive the color from the toolbar theme's primary color; if that theme
        // attribute is unset, the previous themeColor stays. Any other value is used as given.
        if (lightCompareColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                lightCompareColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                themeColor = lightCompareColor;
            }
        }
        else {
            themeColor = lightCompareColor;
        }

        // The accent color defaults to the main color and is replaced by the theme's accent when a
        // toolbar theme exists.
        themeAccentColor = themeColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        // The chosen color tints the play, pause and stop icons and colors the title and time
        // texts. Each view is skipped if the layout lacks it.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background leaves the controls' color alone. The foreground color is passed on as
        // is, so -1 there makes applyThemeColor fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition can put the list back
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, handled stays false and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                // Priority order: the service's now-playing text, plus the stream URI when the
                // current item is remote; else the local current track's label; else the station
                // name. Example: now-playing "Song" with a remote uri U gives the listening_to
                // text for "Song", then a space, then U.
                String titleText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        String source = nowPlaying.uri;
                        if (nowPlaying.isRemote()) {
                            if (titleText.length() > 0) {
                                titleText += " ";
                            }
                            titleText += source;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        titleText = buildTrackLabel(currentItem);
                    }
                }
                // Reached when no usable text was found, including when the service has a track
                // but neither a real title nor a remote item.
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to,
                            StationNames.getName(this, defaultTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);
                handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the base class also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent as a service intent, so the service handles it like
                    // its own stop command.
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio100526.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void syncPlaybackState() {
        // Does nothing unless the bound service plays this playlist. The title is set only when no
        // title view is cached, as after onStop. A position of -1 shows "0:00". While playing, any
        // pending progressUpdater run is removed before a new one is posted 1000 ms out.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to both the local playlist and the service's, then stores its name
        // under PLAYLIST_MODE in the shared audio preferences with a synchronous commit. A toast
        // appears only for non-empty text.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its own setter, and the name is stored under
        // REPEAT_MODE in the same preferences.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // If the service holds a list that is not equal to the field playlist, the current
            // track carries over only when that list is the same playlist as the new one. A
            // different playlist returns early, and the service keeps what it has.
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the old list's index 4 holds the item the service is playing, so 4
                    // is reused. If index 4 held another item, or the index was -1, the playing
                    // item is searched in the new list by object and then by uri, for instance
                    // found at 2.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is invalid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list copies the service's playback state whenever the service had a
                // playlist, equal or not.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action: 1 to 3 for sound
        // types, 4 share, 6 info, 11 to 19 cache and playback. onCreateTrackMenu here adds only
        // groups 1, 2, 3, 4 and 6.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound first needs write-settings access. Without it,
                    // requestWriteSettings keeps the type and index for onActivityResult.
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            applySoundType(REQUEST_CODE_RINGTONE_WRITE, index);
                        else
                            requestWriteSettings(REQUEST_CODE_RINGTONE_WRITE, index);
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings())
                            applySoundType(REQUEST_CODE_NOTIFICATION_SOUND_WRITE, index);
                        else
                            requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND_WRITE, index);
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings())
                            applySoundType(REQUEST_CODE_ALARM_SOUND_WRITE, index);
                        else
                            requestWriteSettings(REQUEST_CODE_ALARM_SOUND_WRITE, index);
                    }
                    break;
                case 4:
                    // Shares the chosen row's label, falling back to the station name. A missing
                    // playlist or item shows an error toast and shares nothing.
                    if (canShare) {
                        Intent intent = null;
                        String titleText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                titleText = buildTrackLabel(audioItem);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to,
                                            StationNames.getName(this, defaultTitleResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                pendingTrackItem = audioItem;
                                // showDialog triggers onPrepareDialog, which starts the lookup for
                                // the item stored just before.
                                showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case 11:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        // Extras do not make PendingIntents distinct, so a fresh
                                        // request code per call keeps one track's PLAY intent from
                                        // being reused for another.
                                        int id = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String trackTitle = audioItem.title;
                                        Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                                        if (currentPlaylist != null) {
                                            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio100526_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            intent.putExtra("com.ixlevan.usaindiana.extra.TITLE", trackTitle);
                                        }
                                        Intent loadIntent = Radio100526_PlaylistManager.createLoadIntent(this,
                                                "Radio100526_playlist.json");
                                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, id, intent, 0);
                                        if (autoPlayIntent != null) {
                                            // Uses the bound cache service directly when there is
                                            // one; otherwise it starts the service with a DOWNLOAD
                                            // intent carrying the same uri and autoplay data.
                                            if (audioCacheService != null)
                                                audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                            else {
                                                Intent serviceIntent = new Intent(
                                                        "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                startService(serviceIntent);
                                            }
                                            analyticsEventName();
                                            getActivityTitleForAnalytics();
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        if (audioCacheService == null) {
                                            Intent serviceIntent = new Intent(
                                                    "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                        }
                                        else
                                            audioCacheService.downloadFileDefault(audioItem.uri);
                                    }
                                }
                            }
                        }
                        break;
                    }
                case 13:
                    {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    }
                case 14:
                case 15:
                    {
                        playTrack(index);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    {
                        boolean currentTrack = false;
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index))
                                        currentTrack = true;
                                }
                            }
                            if (currentTrack) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                case 17:
                    {
                        if (audioService != null) {
                            boolean currentTrack = false;
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index))
                                        currentTrack = true;
                                }
                            }
                            if (currentTrack) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                case 18:
                    {
                        if (audioService != null && playlist != null) {
                            boolean deleteFile = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoPlay(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null)
                                    audioCacheService.setCacheSize(playlist.getUri(index), 0);
                                deleteFile = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setCacheSize(playlist.getUri(index), 0);
                                    deleteFile = true;
                                }
                            }
                            if (deleteFile) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                case 19:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent(
                                            "com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                }
                                else
                                    audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                        break;
                    }
                default:
                    // Unknown groups, and an item id of -1 below, go to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so the answer is true; from API 23
        // Settings.System.canWrite decides.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWriteSettings = false;
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio. A missing TelephonyManager is
        // treated as having telephony.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        // Stores the type and index, then asks for confirmation. OK opens the system
        // write-settings screen for this package with result code 50; Cancel or dismissal drops
        // the pending values.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onDialogClickListener, onCancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the sound type that applySoundType passed to requestPermissions, and a
        // grant sets that sound for pendingTrackIndex. The pending values reset afterwards for
        // every code, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_WRITE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND_WRITE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND_WRITE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if access is now granted and both pending values are set,
        // the flow resumes at applySoundType, which checks storage permission next.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applySoundType(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener onDialogClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, onDialogClickListener)
                .setNegativeButton(android.R.string.cancel, onDialogClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private void applySoundType(int soundType, int trackIndex) {
        // Second gate, storage permission. If it is missing, the user either sees an explanation
        // first, whose OK requests the permission, or the permission is requested directly; either
        // way the answer comes to onRequestPermissionsResult. If it is granted, the sound is set
        // now and the pending values clear.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100526.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onDialogClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case REQUEST_CODE_RINGTONE_WRITE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND_WRITE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND_WRITE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTimeText(String timeText) {
        // The view is found lazily, because onStop may have dropped other cached views and the
        // layout may lack this one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when playing and the service's playlist is this one; otherwise play
        // shows. When both buttons exist, exactly one is visible.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio when setting a ringtone. Then it starts SetRingtoneService with the item,
        // the playlist folder and the type; its results are broadcast back to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's static current playlist with a fresh list that gets no resource
        // arrays; their ids travel as extras. It then asks the manager to expand and save to the
        // JSON file, and starts the spinner that PLAYLIST_EXPANDED or ERROR stops.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100526_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100526/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100526_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100526_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100526_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100526_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100526_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100526_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static slot, so it is set before the service
        // is started.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.SAVE", null,
                this, Radio100526_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100526_playlist.json");
        Radio100526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call or swaps its playlist, then restores the scroll
        // position. With a service and a playlist, it runs a pending auto-play of the requested
        // track or track 0, but only if the service is stopped or paused on another playlist.
        if (recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100526);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(0);
                autoPlayOnStart = false;
            }

            // Cleared whenever a service and playlist are present, so auto-play is tried at most
            // once.
            autoPlayOnStart = false;
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            // Hands this playlist to the service and plays its current index; index 0 is sent when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as intents and need it to be bound.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, it handles previous itself. Otherwise only the
            // local current index moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous, with the local list advanced as a MANUAL step.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            String toastText = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastText);
        }
        else if (id == R.id.indicator_repeat) {
            String toastText = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(repeatMode, toastText);
        }
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Takes the local playlist's mode first, then the service's, then SEQUENTIAL. A playlist
        // whose mode is null yields null.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file for the shuffle and repeat modes, separate from this activity's
        // own preferences used for the scroll position.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Reads this activity's private preferences; with no stored value, the list scrolls to
        // position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, and it is stored as 0. The playback state name and
        // current index are written alongside.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so restoreListPosition has a recent value.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Scroll Y is captured only while the info dialog shows; otherwise the key is absent, and
        // onCreate then reads the default 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container once the base class signals a delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that reconciles cache records with the files and playback. A pinned item
     * loses its pin when caching is off or its file is gone. A downloaded item gets pinned if its
     * file exists, else it is reset to NONE. A queued item downloads when auto-download is on.
     * Rows other than the current one lose PLAYING and STREAMING. The current row is marked
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

        /**
         * Must be assigned before execute, since doInBackground dereferences it at once.
         */
        Radio100526 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean reloadList = false;
            // Without a playlist or a cache service, the pass changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // isSameAs matches no row.
                    AudioItem nowPlaying = (isPlayingThisPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per row, so a cancel stops the pass at the next item.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isCacheItemAvailable(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A pinned record stays pinned only while caching is on and its
                                // named file exists in the cache directory.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(
                                                    cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setCacheItemFlag(filePath, false);
                                        reloadList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCacheFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCacheItemFlag(filePath, true);
                                        }
                                        else
                                            activity.audioCacheService.setCacheItemStatus(
                                                    filePath, CacheItem.CacheState.NONE);
                                        reloadList = true;
                                    }
                                }
                                // The state comes from the record fetched above, before any change
                                // made by the checks just run.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFileDefault(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setCacheItemStatus(
                                                filePath, CacheItem.CacheState.STOPPED);
                                        reloadList = true;
                                    }
                                }
                            }
                            // Marks the row the service is playing; a stopped service leaves it
                            // unmarked.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(
                                                filePath, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheItemStatus(
                                                filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    reloadList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(
                                            filePath, CacheItem.CacheState.PAUSED);
                                    reloadList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.audioCacheService.isCacheItemAvailable(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(
                                                    cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setCacheItemFlag(filePath, false);
                                        reloadList = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCacheFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCacheItemFlag(filePath, true);
                                        }
                                        else
                                            activity.audioCacheService.setCacheItemStatus(
                                                    filePath, CacheItem.CacheState.NONE);
                                        reloadList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return reloadList;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean refreshList) {
            // Redraws the rows only when the pass changed something and was not cancelled.
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view's visibility and blinkOn. blinkOn starts false, so the
            // first tick after launch hides the time.
            if (timeCurrentView != null) {
                if (Radio100526.this.blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                Radio100526.this.blinkOn = !Radio100526.this.blinkOn;
            }
        }
    });

    private void startRefreshProgress() {
        // Expands the refresh item's action view as a spinner. If the menu is not built yet, the
        // request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        // Always clears the pending flag, even when no menu exists yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the service from the binder's reference, refreshes the controls, and resumes
            // blinking if the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            syncPlaybackState();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // An empty service receives this playlist. If the service holds the same playlist, its
            // instance is adopted so both share one state. A different playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }

                // Computed after adopting the playlist, so a service paused on this same playlist
                // is not restarted. Example: stopped means auto-play; paused on another list means
                // auto-play; paused here means none.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops, so onStop then skips unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at audio_cache.dat and calls startLoaderForMerge with this
            // screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100526_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheStatusListener = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time from the service position once a second, and stops
            // rescheduling itself once playback stops. A position of -1 shows "0:00" and sets the
            // progress to -1, which SeekBar clamps to 0.
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setTimeText(TimeFormatter.format(playPosition));
                    }
                    else {
                        seekBar.setProgress(playPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar, the time text alone is updated and the next run is
                    // posted on the time view.
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        setTimeText(TimeFormatter.format(playPosition));
                    }
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Item ids are the row position and group ids the actions dispatched by
        // onContextItemSelected. The info entry is added only for a real item. Each sound entry
        // depends on its flag, and the ringtone entry also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (canSetNotification)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (canSetAlarm)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (canShare)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    void showToast(String text) {
        // Reusing one toast makes quick repeated messages replace the text instead of queueing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        // The manager answers through PlaylistManagerReceiver with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the age limit is passed through unchanged.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100526.PlaylistManager.action.LOAD", null,
                Radio100526.this, Radio100526_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100526_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private String buildTrackLabel(AudioItem audioItem) {
        // Builds the title, then non-empty artist, album and year in parentheses joined by ", ",
        // then a space and the uri for remote items; with no title, the uri alone. Example: title
        // "Song", artist "A", year "1999", no album gives "Song (A, 1999)". The result is wrapped
        // in the listening_to text.
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                boolean shareUri = audioItem.isRemote();
                if (shareUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                result = title;
            }
            else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        String trackInfo = getString(R.string.listening_to, result);

        return trackInfo;
    }

    private void playTrack(int position) {
        // Sets the local current index. Only if the adapter has an item at that position and a
        // service exists does it hand over the playlist and send PLAY with the index. Clearing
        // trackTitleView lets syncPlaybackState rewrite the title. If the service is no longer
        // bound, it rebinds with the PLAY intent.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncPlaybackState();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the MEDIA_MOUNTED value "mounted", so read-only media does not count.
        return "mounted".equals(Environment.getExternalStorageState());
    }
}
