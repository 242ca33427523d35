/*
 * Runs a radio screen: a list of playlist tracks above play, pause and stop controls, with
 * playback carried out by a bound audio service that this activity drives with intents. The
 * playlist is either built here from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist manager service that answers with local broadcasts. onStart binds the
 * services and registers the receivers, and onStop undoes both. The receivers change title, time,
 * buttons and rows only while this activity's playlist is the one the service holds. A pending
 * autoplay request is consumed by whichever of the service connection or the adapter refresh first
 * has both a playlist and a service.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so row taps and buttons all lead into playTrack, onClick and
 * onContextItemSelected.
 */
public class Radio100531 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means not looked up yet; onCreate fills it from StationNames, and both share actions use
     * it to name the station when they have no track text.
     */
    int stationId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 in both means no sound request is waiting. They carry the context-menu group (1 ringtone,
     * 2 notification, 3 alarm) and the track across the write-settings screen and the storage
     * permission prompt, and every path that ends a request resets both to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * The playlist shown in the list; it can be swapped for the service's own instance when both
     * describe the same playlist, so later changes made through either one reach the other.
     */
    private Playlist playlist;
    private int swatchColor;

    private Toast toast = null;
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;

    private ServiceHolder cacheHandle;
    /**
     * Set only by cacheConnection; while it is null, download and delete requests go to
     * AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private AudioService audioService;
    /**
     * serviceStarting marks a bind that was requested but has not connected yet, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, serviceStarting = false;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * The three sound flags start false, so onCreateTrackMenu adds no ringtone, notification or
     * alarm entries and onContextItemSelected skips those groups; sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it chooses
     * between loading through the manager and building the playlist in onCreate, and decides
     * whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh creation that was not launched from the notification; it is cleared
     * once autoplay has been considered.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    /**
     * refreshItem is the toolbar refresh entry while the menu has one. refreshAnimating records a
     * spinner request made before that item existed, and refreshNeeded decides whether the menu
     * keeps the refresh entry at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating, refreshNeeded;
    /**
     * True while the track info dialog is open; it is saved so the dialog contents survive
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * These views are looked up lazily; onStop sets progressBar and trackTitleView back to null so
     * they are found again later.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible
     * while a track is paused.
     */
    private boolean timeBlinkOn = false;

    /**
     * Each tick shows or hides the time according to timeBlinkOn and then flips the flag. Every
     * place that stops the blink also forces the view VISIBLE, since stopping can leave it on the
     * hidden phase.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * trackInfoTask is the running lookup, cancelled from the progress dialog or onDestroy. The
     * trackInfo strings are what dialog 2 shows. lastTrackInfoUrl holds a stream URL whose lookup
     * failed, so it is not looked up again. pendingItem is the item whose info is being fetched.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    volatile String lastTrackInfoUrl;
    AudioItem pendingItem;

    // Handler used to execute code on the UI thread
    private final Handler handler = new Handler();

    // Rotation of the display when the activity was created
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * precedence over autoPlayOnStart and is reset after one use.
     */
    private int autoPlayTrackIndex = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on each bind. The playlists are then reconciled: a service with no playlist, or an
        // empty one, is given this playlist with autoplay off. A service that already holds the
        // same playlist lends its instance to this activity and the adapter, so the list shows the
        // service's current track and state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // updatePlaybackState does nothing unless this playlist is already the service's, so
            // on a first bind it has no effect until the playlist is handed over below.
            updatePlaybackState();
            // A paused track blinks its time.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkScheduler != null) blinkScheduler.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the same player type value that onStart puts in the bind intent;
                    // autoplay is switched off so the service does not start playing on its own.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Computed after the handover above. Autoplay may start only when the service is
                // stopped, or paused on some other playlist, so autoplay here does not replace a
                // track that is playing or paused on this playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over autoPlayOnStart. Both requests are dropped
                // after this one chance even when canAutoPlay is false, so a later rebind will not
                // start playback.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");

            // Load cache items if needed
            cacheService.startLoaderForMerge("Radio100531_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheHandle is cleared together with the flag, but cacheService stays referenced, so
            // calls guarded only by cacheService != null still go to the old instance.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Registered in onStart for the two SetRingtoneService actions; both are accepted but change
     * nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five audio service actions. Every broadcast is dropped unless this
     * activity's playlist is the one the service holds, so playback started from another screen
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio100531.this.isPlayingPlaylist()) return;

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service has to send one
                // of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing stops the pause blink and keeps the time steadily visible.
                    case Playing: {
                        updatePlaybackState();
                        updatePlayButtons(true);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused keeps the shown time but blinks it, and brings back the play button.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkScheduler != null) blinkScheduler.start();
                        break;
                    }

                    case Stopped: {
                        // onStop drops the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        // A stop rewinds the display to 0:00 and shows it steadily.
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows real text; a no_track message
                        // stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Shows the service's now-playing text right away and the pause button,
                    // because updatePlayButtons(true) reports playing for this playlist before any
                    // sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // Show 0:00 for the current time
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                }
                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // progressBar can be null after onStop until a Stopped state looks it up again;
                // the time text is updated either way.
                if (progressBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty text becomes the no_track string. A non-empty text that
                // arrives while the service is Stopped becomes "" if the title currently holds
                // real text, so a stopped player does not keep showing a track name.
                String statusText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((Radio100531.this.statusText != null && !Radio100531.this.statusText.equals(getString(R.string.no_track)))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to an expansion, and EXPANDED or an expansion error ends the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist counts as the same and therefore receives
                // the new one.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is forced to OFF on every load, while the shuffle order is read by
                // getPlaylistOrder before the swap, so the order of the playlist being replaced
                // carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist servicePlaylist = Radio100531_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The current track and playback state are copied from the service before the
                    // adapter redraws, and the result is saved back through the manager.
                    setCurrentPlaylistItem(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) blinkScheduler.start();
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built again from the resource
                // arrays through an expansion.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist servicePlaylist = Radio100531_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistItem(playlist);
                    refreshPlaylistAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string it does not know; only ERROR_EXPANDING
                    // leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is this playlist; every screen update
     * driven by the service is gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The order is taken from this activity's playlist, then from the bound service, then
     * SEQUENTIAL. Example: with no playlist yet and no service bound, a playlist built in onCreate
     * starts in SEQUENTIAL order.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Example: "Radio" lower-cased gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100531_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was supplied, so the controls keep their background; the theme
     * colors are applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorOnAccent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorOnAccent);
    }

    /**
     * colorOnAccent of -1 means none was given, so the accent falls back to the toolbar theme's
     * primary color; if that theme attribute is missing as well, accentColor keeps its previous
     * value. The accent tints the play, pause and stop icons with SRC_IN, which keeps each icon's
     * shape but fills it with that color, and colors the title and time text.
     */
    private void applyThemeColors(int colorOnAccent) {
        int resId;

        // If the color is invalid, get it from the toolbar theme, if it's defined
        if (colorOnAccent == -1) {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            accentColor = colorOnAccent;
        }

        // toolbarTextColor starts as the accent and becomes the theme's accent color when the
        // toolbar theme resolves, with accentColor passed as the fallback.
        toolbarTextColor = accentColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same container that onCreate fills, after the base class has
     * done its delayed work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any playlist reaches the adapter, and saved
     * state is read before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100531_activity_title);

        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(ViewStub.NO_ID);

            // Inflate the view
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when only its rows
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Set when saved state shows an open or pending track info dialog; it makes the playlist
        // load below ask for age 0 instead of the 24-hour limit.
        boolean isChangingConfigurations = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            isChangingConfigurations = (showingTrackInfo || pendingItem != null);

            // The saved title is shown again at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean loadFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            loadFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh creation; a recreated activity, which has saved
        // state, or one opened from the notification leaves current playback alone.
        autoPlayOnStart = (savedInstanceState == null && !loadFromNotification);

        // When the manager is already loading or expanding, no second load is started and the
        // activity waits for its broadcast; otherwise it chooses between a manager load and a
        // local build.
        if (!Radio100531_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the playlist manager; others are built here
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100531_track_types, R.array.Radio100531_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the stored playlist; with
                // the track info dialog open or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !isChangingConfigurations ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with repeat OFF and the current shuffle order, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100531/radio_playlist_31";
                expander = expander.withResources(this, R.array.Radio100531_track_files, R.array.Radio100531_track_titles, R.array.Radio100531_track_descriptions, R.array.Radio100531_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start works out expandability again; after recreation the saved flags
            // are kept. A running expansion restarts the spinner, which waits for the menu item if
            // it does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100531_track_types, R.array.Radio100531_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio100531_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Always want media volume for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation; when no display is returned, lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * 50 is the request code of the write-settings screen opened by
     * requestWriteSettingsPermission. If the user granted the setting there and a request is still
     * pending, it moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down what onStart set up, so the activity stops reacting to service broadcasts while
     * it is not visible; cached views are cleared so they are looked up again afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save is not queued
        // behind that work.
        if (playlistExpandable && !Radio100531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing serviceStarting as well lets the next onStart bind again.
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time is made visible so a blink does not leave it hidden, and pending progress
        // updates posted on this view are removed.
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Set back to null so updatePlaybackState copies the title from the service after the next
        // bind.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Binding is skipped while a bind is active or still in progress, and each receiver is
     * registered only if onStop has cleared it, so repeated starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Bind to the audio service
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, Radio100531.this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries player
            // type 3, the same value this activity writes into the service elsewhere.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");

            // Specifies the recipient to be notified of the above actions
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.ixlevan.usaindiana.Radio100531.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // Refreshes right away from a service that is still bound; on a new bind the connection
        // callback does the refresh instead.
        updatePlaybackState();
    }

    /**
     * Cancels a running track info lookup and forgets its item before the service reference is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and current track; onPause runs before any stop or
     * recreation, so the position survives both.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * The item id carries the track index (see onCreateTrackMenu) and the group id selects
     * the action. Groups 1–3 also serve as permission request codes, and other groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackMenu; an id of -1 sends the item to
        // the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 pass two gates: the system write-settings permission first, then
                // the storage permission in checkRingtonePermission, with the group number kept as
                // the request code.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) checkRingtonePermission(1, trackIndex);
                        else requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) checkRingtonePermission(2, trackIndex);
                        else requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) checkRingtonePermission(3, trackIndex);
                        else requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                }
                case 4: {
                    // Shares the track's formatted now-playing text as plain text; with no item or
                    // no playlist a toast is shown and nothing is shared.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = formatNowPlaying(audioItem);
                                String extraText = msg.length() == 0 ?
                                        getString(R.string.listening_to,
                                                StationNames.getName(Radio100531.this, stationId)) : msg;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The item is parked in pendingItem and progress dialog 3 is shown;
                // onPrepareDialog for that dialog starts the lookup for the parked item.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent and handed to the cache download, either directly or inside a
                // DOWNLOAD start intent when the cache service is not bound. Live streams and
                // items that cannot be downloaded are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator. With
                            // flag 0, getService returns an existing PendingIntent whose intent
                            // matches, and extras do not count toward the match, so a shared code
                            // would reuse an earlier track's extras.
                            int playIntentId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                    null, Radio100531.this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100531_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }
                            // A load intent for the stored playlist file is attached as a
                            // PendingIntent alongside the play request, for the receiving service
                            // to use.
                            Intent refreshIntent = Radio100531_PlaylistManager.createLoadIntent(this,
                                    "Radio100531_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(Radio100531.this,
                                    playIntentId, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: no play intent is built, and the start-intent path sends AUTOPLAY
                // false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.downloadFileDefault(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling works only through a bound cache service; when it is not bound,
                    // nothing is done.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the playing track the player is released first and then the cache size is
                // set to zero; for other tracks only the size is zeroed, and only with a bound
                // cache service. The list redraws only when something was changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isDeleted = false;

                        // Stop the track first if it is the one being played
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            }
                            isDeleted = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            isDeleted = true;
                        }

                        if (isDeleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cache file directly when the cache service is bound, otherwise
                // through a DELETE start intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class; every handled group returns true even when
                // its action was disabled or skipped.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is about to show. For dialog 2 it fills the track info view,
     * and for dialog 3 it starts the lookup whose result replaces the progress dialog with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // trackInfoView comes from onCreateDialog(2); its fields are filled only while
                // showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View dashes = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text only when it is
                    // non-empty; otherwise all three are GONE so no empty section appears. Album,
                    // year, stream status and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    dashes = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    dashes = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dashes = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    dashes = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new text has not been laid out
                                // yet, and ScrollView clamps scrollTo to its current content
                                // height, which could cut the saved offset short.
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
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (dashes != null) {
                            dashes.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Looks up the item parked in pendingItem; when there is none, the progress dialog
            // closes with a toast.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream URL whose earlier lookup failed is not queried again; its
                        // dialog shows only the item's own fields, through TrackInfo2.empty().
                        if (isNewTrackInfoUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 streamStatus) {
                                    showTrackInfo(audioItem, streamStatus);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // For the two error codes tested, the URL is remembered so the
                                    // next request for the same stream skips the network lookup.
                                    if (code == -3 || code == -1) {
                                        lastTrackInfoUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            // trackInfoTask is set before execute, so cancelling the progress
                            // dialog can reach the running task.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        // File tracks take artist, album and year from the lookup result, or empty
                        // strings when it is null, then swap the progress dialog for dialog 2.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened under the playlist folder, or under the fixed folder
                        // name when there is no playlist. Example: folder
                        // "Radio100531/radio_playlist_31" and uri "a.mp3" open
                        // "Radio100531/radio_playlist_31/a.mp3"; a null or empty folder leaves the
                        // uri unchanged.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : "Radio100531/radio_playlist_31";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    url = audioFolder + "/" + url;
                                }
                                assetInfoTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // A missing asset clears the lookup state; removing the progress
                                // dialog and showing the error are posted, so they run after
                                // onPrepareDialog has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_could_not_open_resource, audioItem.uri);
                                            new android.support.v7.app.AlertDialog.Builder(Radio100531.this)
                                                    .setMessage(msg)
                                                    .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI.
                            RemoteInfoTask fileInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Nothing to look up, so close the progress dialog and say so
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio100531.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is built around trackInfoView, which is kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo, so
     * the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }

            // The progress dialog is indeterminate; cancelling it cancels the lookup and removes
            // the dialog, so the next request builds a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * False for a null URL or for the URL recorded after a failed lookup; any other URL counts as
     * new.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return (url != null && !url.equals(lastTrackInfoUrl));
    }

    /**
     * Called from the stream lookup's result and from the skip path; the dialog swap is posted to
     * the handler made on the activity's thread. Stream details become five lines, online state,
     * current and unique listeners, peak, maximum and bitrate, joined by the platform line
     * separator.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 streamStatus) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Listener details are built only for a status other than
                    // TrackInfo2.empty(). With a song title, the title reads the item title, two
                    // line breaks, then the song, for example "Station\n\nSong".
                    if (streamStatus != null && streamStatus != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = streamStatus.getSongTitle().length() > 0 ?
                                audioItem.title + newLine + newLine + streamStatus.getSongTitle() : audioItem.title;
                        trackInfoShoutcast =
                                getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, streamStatus.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The share entry is forced into the toolbar with its icon when enabled, and removed
     * otherwise. The refresh entry exists only while refreshNeeded, and keeping it in refreshItem
     * lets a spinner that was requested before the menu existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result stays false for the shuffle entries and for unknown ids, so those also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The list position is saved before expanding again, because the new playlist goes
            // through refreshPlaylistAdapter, which restores that saved position.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio100531.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // Prefers the service's track: the listening_to text of its now-playing text, with the
            // item URI appended for remote items. Without a service track the playlist's current
            // item is formatted, and with neither the station name is used.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = formatNowPlaying(audioItem);
                }

                String extraText = msg.length() == 0 ?
                        getString(R.string.listening_to,
                                StationNames.getName(Radio100531.this, stationId)) : msg;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // The shuffle entries change the order without a toast.
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stores everything onCreate reads back: the pending lookup item, the failed URL, the dialog
     * contents and scroll offset, the refresh flags, expandability and the title text. The scroll
     * offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from stopped with an expandable playlist: an EXPANDED manager status starts a new
     * expansion, a SAVED status reloads the file with the 24-hour (86400000 ms) age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * configChanging is set here when the activity is retained across a configuration change and
     * reset in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Radio100531.this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // If there is a music player active, tell it to go to the previous track.
                    // Otherwise, go back to the previous item in the playlist.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        // Without active playback only the selection moves; nothing starts
                        // playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio100531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    // If there is a music player active, tell it to go to the next track.
                    // Otherwise, go ahead to the next item in the playlist.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, Radio100531.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio100531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode newOrder = getPlaylistOrder();
                    if (newOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                        newOrder = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistOrder(newOrder, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistOrder(newOrder, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
                // the cycle starts from OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat: {
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type, that telephony is present; the first
     * failed check shows its own toast. SetRingtoneService does the work and receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Radio100531.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio100531.this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Radio100531.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Radio100531.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio100531.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio100531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Radio100531.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request and track are kept in fields because the write-settings screen returns through
     * onActivityResult(50) with no data of its own. The negative button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this
                                // application.
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second gate after write settings. Without storage permission it shows a rationale when the
     * platform asks for one, or requests directly, with the group number as request code so
     * onRequestPermissionsResult can map it back. With the permission already granted it sets the
     * sound at once and clears the pending request.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio100531.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        else {
            // Example: group 2 for track 5 becomes setRingtone(5, TYPE_NOTIFICATION).
            switch (pendingRequestCode) {
                case 1: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the context-menu groups; the sound is set only when the first
     * result is PERMISSION_GRANTED, so an empty grantResults does nothing. The pending request is
     * cleared after every result, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Any type other than the three RingtoneManager types throws, so callers have to pass one of
     * them.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The same click listener serves OK and cancel, and tells them apart by its which argument; in
     * both callers only BUTTON_POSITIVE moves on.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * expandActionView shows the item's action view in place of its icon; refreshAnimating then
     * becomes false because no start is waiting.
     */
    private void startRefreshAnimation() {
        // If the menu item isn't available yet, start the animation once it is
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * refreshAnimating is cleared even without a menu item, so a spinner requested earlier will
     * not start when the menu is created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     * Example: a Wi-Fi-only tablet reporting PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        else {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * isPlaying is combined with isPlayingPlaylist, so playback started on another screen still
     * shows the play button here. Once both views exist, exactly one of play and pause is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only when the service holds this playlist. The title is copied from the service only
     * while trackTitleView is null, which onStop and playTrack arrange. While playing,
     * progressUpdater is scheduled one second out; removing it first keeps a single pending copy.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText mirrors the title so onSaveInstanceState and the Stopped handling see what is
     * shown, even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Runs while a track is playing to update the progress of the SeekBar.
    private Runnable progressUpdater = new Runnable() {
        // Schedules itself again every 1000 ms only while the service reports playing, so it ends
        // by itself after a pause or stop. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        progressBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily and cached; it stays null until the controls have been
     * inflated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)", and
     * a remote item adds a space and its URI. With no title the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                else {
                    msg = title;
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index moves even when the adapter has no item at that index; in that
     * case nothing is sent to the service. With a service, the playlist is handed over, autoplay
     * is turned off and a play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio100531.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackState copy the title
            // from the service.
            trackTitleView = null;

            // If the connection was lost, the play intent doubles as the bind intent so the
            // controls reconnect.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Reads the first fully visible row saved by savePlaylistPosition from this activity's private
     * preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        // Restore the state of the list
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * that is saved as 0. The playback state and current track are saved alongside when a playlist
     * exists, and commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;

            // Save the list state
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The age reaches the manager as MAX_AGE_MILLISECS; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100531.PlaylistManager.action.LOAD",
                null, Radio100531.this, Radio100531_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100531_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100531.PlaylistManager.action.SAVE",
                null, Radio100531.this, Radio100531_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100531_playlist.json");
        Radio100531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes to the manager a playlist built with key, order and owner but without the resource
     * arrays, and passes the four array ids in the intent, asking for a save after expanding. The
     * manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner starts immediately.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100531.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100531_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100531/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio100531_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100531_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100531_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100531_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100531_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100531_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. With both a playlist and a service it consumes the autoplay request the same way
     * onServiceConnected does, so whichever of the two first has both in place decides autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Radio100531.this, Radio100531.this, Radio100531.this,
                    playlist, R.layout.audio_list_row_radio100531);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service isStopped, or is paused on a different
                // playlist. The flags are consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Carries the service's current track and playback state over to the newly loaded playlist
    private void setCurrentPlaylistItem(Playlist playlist) {
        // Returns early, leaving the service's playlist untouched, when the service holds an
        // unrelated playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's playlist has no current index, or that index no longer
                    // points at the item being played, the played item is searched for in the new
                    // playlist by item and then by URI; when it is not found the index stays -1,
                    // which isValidIndex rejects.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // index step was skipped.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistOrder and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks the cache entry of each playlist item against the files on disk and against the
     * service's playback, in the background, and returns whether any entry changed. The activity
     * field has to be set before execute, since every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100531 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean isDataChanged = false;

            // Without both a playlist and a cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean isConnected = CachePrefs.isNetworkAvailable();
                boolean isMediaPresent;

                // Update from a playlist and cache data in the service
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentUri = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // See if the cache info is consistent with the playlist
                                if (cacheItem.pinned) {
                                    // isMediaPresent is true only when cacheEnabled is set and the
                                    // cache file exists. A pinned entry without it is unpinned.
                                    isMediaPresent = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!isMediaPresent) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        isDataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isMediaPresent = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (isMediaPresent) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDataChanged = true;
                                }

                                // Handle downloading and stopping
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only while the network is
                                // available; PLAYING or STREAMING entries that are not the
                                // service's current item on this playlist are set to STOPPED.
                                if (isConnected && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFileDefault(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentUri) {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isDataChanged = true;
                                    }
                                }
                            }

                            // Update the state if the file is being played
                            if (isSamePlaylist && isCurrentUri) {
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setCacheItemStatus(uri, itemState);
                                    isDataChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setCacheItemStatus(uri, itemState);
                                    isDataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; no download starts
                    // and no playback state changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    isMediaPresent = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!isMediaPresent) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        isDataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isMediaPresent = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (isMediaPresent) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return isDataChanged;
        }

        /**
         * Runs on the UI thread; rows are redrawn only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean isDataChanged = (Boolean) result;
            if (!isCancelled() && isDataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each entry uses its group as the action and the track index as its item id, which
     * onContextItemSelected reads back. An invalid index gives an empty menu, and a null item
     * keeps the sound and share entries but drops track info.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the shuffle order on both this playlist and the service's, then saves its name as
     * PLAYLIST_MODE. Menu callers pass null and show no toast, while the shuffle button passes a
     * message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, this playlist's field is set directly, and the
     * mode name is saved as REPEAT_MODE; as with shuffle, a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

}
