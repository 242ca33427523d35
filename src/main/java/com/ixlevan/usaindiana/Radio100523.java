/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through AudioService by sending it intents with startService. onStart binds to
 * the service and registers local receivers for the audio service, the ringtone service and the
 * playlist manager, and onStop undoes all of it. The playlist is either built directly from
 * resource arrays or, when expandable, loaded or expanded by Radio100523_PlaylistManager, whose
 * broadcasts install the result and hand it to the service through setNewPlaylist. The title,
 * time, seek bar and buttons follow the service's STATE_CHANGED and POSITION_CHANGED broadcasts
 * and a one-second progress updater, and the time text blinks while paused. Context menu actions
 * open track info lookups (progress dialog 3, then info dialog 2), set a track as a ringtone after
 * the write-settings and storage permission steps, share a track, or drive the audio cache.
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

@SuppressWarnings("ConstantConditions")
public class Radio100523 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean startupEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached under the "material" key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the controls strip. onToolbarSwatchReady stores any value other than
     * -1 here and paints the music_controls layout with it.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It is replaced by the manager's result on PLAYLIST_LOADED
     * and PLAYLIST_EXPANDED. When the bound service already holds the same playlist, it is
     * replaced by the service's own instance, so the list and the service then share one object.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved. onCreate fills it from StationNames, and both share actions use
     * that station's name when no track text can be built.
     */
    int fallbackStationId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * starts the progress once it has found the refresh item.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept. It follows playlistExpandable and is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * -1 means no ringtone operation is pending. Otherwise it holds the context-menu group (1, 2
     * or 3) while the write-settings and storage permission steps run, so their results can resume
     * the same operation.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending ringtone operation applies to, or -1. It is set and cleared
     * together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarAccentColor = -536870913;

    /**
     * True between onServiceConnected and an unbind or disconnect. bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind a second time while a connection
     * is pending. onStop clears both flags.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private ServiceHolder playlistLoader;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Current phase of the paused-time blink. The blinker runnable applies it to the time view and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. The
     * track info code posts its dialog swaps through it.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Looked up lazily. onStop sets it to null, and the Stopped branch of the audio receiver looks
     * it up again.
     */
    private SeekBar seekBar;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Root of the track info dialog (dialog 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should show content. The dialog's OK and cancel handlers clear it. It is
     * saved, so a recreated activity passes a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in dialog 2. It is saved in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; every new result resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null only while a lookup is pending. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value as a lookup in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup reported an error, set by
     * StreamInfoLookupListener.onError. isNewTrackHtml compares against it so the same stream is
     * not looked up again. It is volatile so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastFailedHtml;
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1. It is consumed at most once, by
     * setupPlaylistAdapter or onServiceConnected, whichever first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a first creation that did not come from a notification. It is cleared once
     * starting track 0 has been considered with both a playlist and a service present.
     */
    private boolean startPlayback;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Left intentionally blank.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reacts to the audio service's local broadcasts. Every broadcast is dropped unless the
     * service holds this screen's playlist, so another station's state never reaches these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            // Left intentionally blank
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
                // sender must use one of the enum's names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A track is starting. The title comes from the service and the pause button
                    // shows. Any blink left over from Paused is stopped with the time made
                    // visible, and the seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (visibilityBlinker != null && currentTimeView != null) {
                            visibilityBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (visibilityBlinker != null && currentTimeView != null) {
                            visibilityBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The no_track message stays on screen. Any other title is blanked because
                        // it described the track that just stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time and restarts the one-second progress
                        // updater before the blink is stopped.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (visibilityBlinker != null && currentTimeView != null) {
                            visibilityBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused, the time text blinks. Preparing, Stopped and Playing stop
                        // the blinker and force the time visible again.
                        if (visibilityBlinker != null) {
                            visibilityBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change. recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                int playbackPosition;
                String timeText;

                // The position is shown as text whether or not the seek bar exists; the seek bar,
                // when present, also moves to it.
                if (seekBar != null) {
                    playbackPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    timeText = TimeFormatter.format(playbackPosition);
                    setCurrentTimeText(timeText);
                } else {
                    playbackPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    timeText = TimeFormatter.format(playbackPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked only when the service reports Stopped and the title
                // shows something other than no_track. A missing or empty text is replaced by the
                // no_track string.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);

            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place. A broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            // Left intentionally blank
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            // Left intentionally blank
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expansion error only
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            // Left intentionally blank
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced. It is false with no service, or when
                // the service holds a different playlist; it is true when the service holds none
                // or the same one. False skips the explicit hand-over to the service below.
                boolean listening = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat is reset to OFF on every load. Shuffle is read before this.playlist is
                // replaced, so the previous playlist's mode carries over.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100523_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist and adapter untouched.
                if (loadedPlaylist != null) {
                    Radio100523.this.playlist = loadedPlaylist;
                    Radio100523.this.playlist.repeatMode = repeatMode;
                    Radio100523.this.playlist.shuffleMode = shuffleMode;
                    setNewPlaylist(Radio100523.this.playlist);

                    setupPlaylistAdapter();
                    // The loaded playlist, now carrying the current modes, is sent back through
                    // the manager's SAVE action.
                    savePlaylist();

                    if (listening) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // If the service is paused on this playlist the time text starts blinking,
                    // because no new STATE_CHANGED broadcast will arrive to start it.
                    if (audioService != null && (isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (visibilityBlinker != null) {
                            visibilityBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found; expand it from the resources
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, but the playlist is not saved here, because the
                // expand request already set SAVE_AFTER_EXPANDING.
                boolean listening = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100523_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio100523.this.playlist = loadedPlaylist;
                    Radio100523.this.playlist.repeatMode = repeatMode;
                    Radio100523.this.playlist.shuffleMode = shuffleMode;
                    setNewPlaylist(Radio100523.this.playlist);

                    setupPlaylistAdapter();

                    if (listening) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress ends even when the manager has no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING causes a reaction. valueOf throws if the status string
                // names no PlaylistStatus.
                String stringStatus = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void setNewPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or with a null playlist. A service that holds no
        // playlist gets the new one directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is not equal to the one shown here, the new playlist
                // is passed on only when isSamePlaylist matches it. Otherwise the method returns
                // without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it names the item the service is
                    // actually on. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri; with no current item the index is -1. For
                    // example, if the service's index is 4 but its current item sits at 2 in the
                    // new list, the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new playlist reports the service's state, including when the
                // equal-playlist case skipped the index search.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            Intent intent = null;
            viewId = view.getId();
            if (viewId == R.id.play) {
                // The playlist is handed to the service before the play intent. The intent carries
                // the current index (0 with no playlist) and player type 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String title = getActivityTitleForAnalytics();
                    String event = getEventName();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With the service on another playlist, previous and next only move the
                    // selection shown in the list; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on getPlaylistMode. With
                // no playlist loaded, that falls back to the service's mode or to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
                // mode counts as OFF, so a tap selects ONE_TRACK, and only the service and the
                // preferences receive it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100523_activity_title);

        // Controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub. NO_ID makes the inflated view keep the id its
            // own layout declares.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide the stub if nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons live in the just-inflated controls, so these lookups must follow the stub
        // inflation.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = findViewById(R.id.recycler);

        //  Improve performance if changes in content do not change the layout
        //  size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve fallback station ID
        if (fallbackStationId == -1) {
            fallbackStationId = StationNames.getStationId(this);
        }

        // True when a track info lookup was running at save time. Together with showingTrackInfo,
        // it makes the load below pass a zero max age.
        boolean restoreProgressState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreProgressState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text survives recreation and is shown right away, before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay track number
        boolean startedFromNotification = false;
        // AutoPlayTrack picks a track to start. fromNotification marks a launch from a
        // notification, which must not start first-time playback.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing the selected track, if this activity has just been started for the first time.
        this.startPlayback = (savedInstanceState == null) && !startedFromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made.
        if (!Radio100523_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100523_track_types,
                                                             R.array.Radio100523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. When the track info dialog or a pending lookup is
                // being restored, 0 is passed instead.
                long validThreshold = (showingTrackInfo || restoreProgressState) ? 0L : 86400000L;
                loadPlaylist(validThreshold);
            } else {
                // Simply create the playlist from the already provided track information
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100523/radio_playlist_23";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio100523_track_files,
                        R.array.Radio100523_track_titles,
                        R.array.Radio100523_track_descriptions,
                        R.array.Radio100523_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved flags
            // are kept. The refresh progress is shown only while the manager is expanding, not
            // while it is loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100523_track_types,
                                                                 R.array.Radio100523_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100523_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the toolbar theme's primary colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum accepted age
     * in milliseconds. PlaylistManagerReceiver handles the broadcast answer.
     */
    private void loadPlaylist(long validThreshold) {
        Intent playlistIntent = new Intent("com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.LOAD",
                                           null, this, Radio100523_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                                "Radio100523_playlist.json");
        playlistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", validThreshold);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(), Radio100523_PlaylistManager.class);
        // The manager's current playlist is seeded with a playlist built from key, modes and owner
        // only, before the service starts. PLAYLIST_EXPANDED later reads it back through
        // getCurrentPlaylist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100523/radio_playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100523_PlaylistManager.setCurrentPlaylist(builder.build());
        // The intent carries the resource ids, not their contents. SAVE_AFTER_EXPANDING asks the
        // manager to write the result to the same JSON file that loadPlaylist reads.
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio100523_track_files);
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio100523_track_titles);
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio100523_track_descriptions);
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio100523_track_types);
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100523_playlist.json");
        expanderIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // The progress is shown right away. hideRefreshProgress ends it on PLAYLIST_EXPANDED or on
        // an ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * this.playlist is registered as the manager's current playlist just before the SAVE action
     * starts, so the manager has the playlist shown here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100523.PlaylistManager.action.SAVE",
                                    null, this, Radio100523_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100523_playlist.json");
        Radio100523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list and restores the saved scroll position. When a service is
     * bound, it then starts a pending autoplay track, or track 0 on a first start.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps a single adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100523);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            // An explicit autoplay index takes precedence over the first-start default. It is
            // consumed even when the service's state prevented playing.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or is paused on a different
                // playlist. A track that is already playing or paused on this playlist is not
                // restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlayback) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay nor first-start playback is pending, so there is no flag to
                // clear.
                return;
            }
            // Reached only after an autoplay or first-start attempt. Without a service or
            // playlist, these flags survive for onServiceConnected.
            startPlayback = false;
        }
    }

    /**
     * Shuffle mode comes from the shown playlist, else from the service, else SEQUENTIAL. The
     * stored preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Private preferences file where setRepeatMode and setPlaylistMode store REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem item;
        String title;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                // A null item gets the generic header and no track info entry, but the remaining
                // actions are still added.
                if (item != null) {
                    title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, since setRingtone refuses ringtones on
                // devices without a phone.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then removes share when shareActionVisible is false and refresh
     * when needRefreshAction is false. A refresh progress requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept for showRefreshProgress and hideRefreshProgress. A null value
        // makes progress requests wait through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        String event;
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Expand the playlist
                saveListState();
                // The scroll position is saved first, so restoreListIndex can return to it after
                // the expanded playlist is bound.
                expandPlaylist();

                title = getActivityTitleForAnalytics();
                event = getEventName();

                handled = true;
                break;

            case R.id.share:
                // The share text is chosen in order. First comes the service's now-playing text
                // wrapped in listening_to, with a remote item's uri appended after a space. Next
                // is the shown playlist's current item through formatNowPlaying. Last is
                // listening_to with the fallback station name.
                title = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder count as no title, so only a uri or
                    // the fallback can follow.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatNowPlaying(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;

            // The repeat items need a playlist; without one they are left to the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String title;
        String event;
        Intent intent;
        int id;

        id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The ringtone-type groups first need WRITE_SETTINGS. Once that is granted, the
            // storage permission step runs, then setRingtone.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Share builds the text from the chosen item, falling back to the station name. An
            // unknown item or a missing playlist only shows a toast.
            case 4:
                // Use the Android sharing dialog
                if (shareMenuEnabled) {
                    intent = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            title = formatNowPlaying(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the item and opens the progress dialog. onPrepareDialog for id 3 then starts
            // the matching lookup.
            case 6:
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play applies only to downloadable, non-live items. A PLAY pending
            // intent for the audio service carries the position, player type 3, playlist id,
            // manager prefix, title, and a second pending intent that reloads the saved playlist.
            // Each pending intent gets its own IdGenerator request code, so it does not match an
            // earlier one and reuse that one's extras.
            case 11:
                // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist myPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (myPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio100523_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio100523_PlaylistManager.createLoadIntent(this,
                                                                                          "Radio100523_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The download goes through the bound cache service when there is one,
                        // otherwise as a DOWNLOAD intent with the pending intent as
                        // AUTOPLAY_INTENT.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                                                  null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            event = getEventName();
                            title = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download as group 11, but with AUTOPLAY false and no pending intent.
            case 12:
                // Save to local storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFileDefault(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice is dropped.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:
                playTrack(id);

                event = getEventName();
                title = getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the service is on this playlist and isCurrentIndex
                // accepts the position.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            // If the track is the service's current one on this playlist, the player is released
            // before the track's cache size is set to 0. Any other track only has its cache size
            // reset, which needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service, or, without it, as a DELETE intent for the
            // uri.
            case 19:
                // Delete from local storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context context = this;
        final ProgressDialog progressDialog;

        switch (id) {
            case 2:
                // Create track info view
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing dialog 2 either way clears showingTrackInfo, so
                            // onPrepareDialog and onSaveInstanceState treat it as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case 3:
                // Ask user to wait while getting track info
                progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running task and removes dialog 3, so the
                // next showDialog(3) builds a fresh one. Without a running task, the cancel only
                // dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A closed dialog 2, or one whose view was never inflated, is left as it is.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                titleView.setText(title);
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream details, description) shows its
            // heading, line and text only when the value is non-empty. Otherwise all three are
            // hidden, so no empty heading remains.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out and the saved offset can be reached.
                        scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams go to StreamInfoTask unless their uri is the last one that failed; in
            // that case empty info is shown at once. Other tracks use AssetInfoTask for assets and
            // RemoteInfoTask otherwise.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoLookupListener listener = new StreamInfoLookupListener(item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLookupListener listener = new TrackInfoLookupListener(item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String uri = item.uri;
                            // Assets live under the playlist folder, or under the fixed key when
                            // there is no playlist. For example, folder
                            // Radio100523/radio_playlist_23 and uri a.mp3 give
                            // Radio100523/radio_playlist_23/a.mp3. A null or empty folder uses the
                            // uri alone.
                            String folder = playlist != null ? playlist.folder : "Radio100523/radio_playlist_23";
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetFileDescriptor = getAssets().openFd(path);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed on the next loop and a
                // toast reports that no track info could be got.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio100523.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a stream lookup. The pending state is cleared at once; then, on the main thread, the
     * progress dialog is removed, the fields are filled, and dialog 2 is shown scrolled to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With real info, the title gains the song title after a
     * blank line, and the details list status, listeners, peak, maximum and bitrate. With null, or
     * the object TrackInfo2.empty() returns, only the item title is used. Artist, album and year
     * are cleared in every case, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String title;
        String details;

        if ((info != null) && (info != TrackInfo2.empty())) {
            String CRLF = System.getProperty("line.separator");
            // For example, item title Station and song title Song give Station, two line
            // separators, then Song; an empty song title leaves just Station.
            if (info.getSongTitle().length() > 0) {
                title = item.title + CRLF + CRLF + info.getSongTitle();
            } else {
                title = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // An online value of 0 reads as offline; any other value reads as online.
            sb.append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(CRLF)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners))
                    .append(CRLF)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(CRLF)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(CRLF)
                    .append(getString(R.string.metadata_bitrate, info.bitrate));
            details = sb.toString();
        } else {
            title = item.title;
            details = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Scrolls the list to the position saveListState stored under listIndex in this activity's
     * preferences, or to 0 when none was saved.
     */
    private void restoreListIndex() {
        int scrollPosition = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            scrollPosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index, in this activity's preferences. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListState() {
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when a service is bound, a playlist is shown and the service holds the same
     * playlist. Most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Selects the position, then starts it through the service if the adapter has an item there
     * and a service is present. The title view reference is cleared, so updatePlaybackUi takes the
     * title from the service again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The selection moves even when nothing is played, for example with no service
            // connected.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the connection is gone, the play intent is also used to bind. onServiceConnected
            // updates the UI then, so the method returns here.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * pendingTrackIndex holds the track position. Both fields stay set until
     * the request is answered, so onRequestPermissionsResult and onActivityResult can finish the
     * operation.
     */
    private void requestStoragePermissionAndSet(int permissionRequestCode, int position) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = position;

        // Without storage permission, either a rationale dialog asks first or the system request
        // starts directly. The answer then arrives in onRequestPermissionsResult under the same
        // code.
        if (ContextCompat.checkSelfPermission(this,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK proceeds; cancel and any other button clear the pending
                        // operation, as does dismissing the dialog through the cancel listener.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100523.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  Radio100523.this.permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall-through
                            default:
                                Radio100523.this.permissionRequestCode = -1;
                                Radio100523.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio100523.this.permissionRequestCode = -1;
                        Radio100523.this.pendingTrackIndex = -1;
                    }
                };
                // We need to explain to the user why we need this permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // request permission
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        } else {
            // Map the request code to the ringtone type
            int ringtoneType = 0;
            // Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4. getRingtoneTypeName
            // names these as ringtone, notification sound and alarm sound.
            switch (permissionRequestCode) {
                case 1:
                    ringtoneType = 1;
                    setRingtone(position, ringtoneType);
                    break;

                case 2:
                    ringtoneType = 2;
                    setRingtone(position, ringtoneType);
                    break;

                case 3:
                    ringtoneType = 4;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    break;
            }
            // The operation has been handed to setRingtone, so the pending fields are cleared.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode,
                                           @SuppressWarnings("NullableProblems") String[] permissions,
                                           @SuppressWarnings("NullableProblems") int[] grantResults) {
        switch (permissionRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Redo original operation
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                // Do nothing
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                       .setMessage(message)
                       .setPositiveButton(android.R.string.ok, listener)
                       .setNegativeButton(android.R.string.cancel, listener)
                       .setOnCancelListener(cancelListener)
                       .create().show();
    }

    /**
     * API 23 and later need the runtime check; on older versions the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the operation, then, after confirmation, opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int operationCode, int trackIndex) {
        permissionRequestCode = operationCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall-through
                    default:
                        permissionRequestCode = -1;
                        Radio100523.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                Radio100523.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks, in order: external storage mounted, playlist present, position valid, not a live
     * stream, and telephony when a ringtone (type 1) is requested. Each failure shows a toast;
     * otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        boolean foundPhone;
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telMan != null) {
            int phoneType = telMan.getPhoneType();

            foundPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            foundPhone = true;
        }
        return foundPhone;
    }

    /**
     * Types other than 1, 2 and 4 throw IllegalArgumentException. The callers in this class pass
     * only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for an item. A title gets artist, album and year appended in
     * brackets, comma-separated, with empty ones skipped, and a remote item's uri follows after a
     * space. Without a title, the uri alone is used.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackOnAirText;

        trackOnAirText = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // For example, title T with artist A, no album and year Y gives T (A, Y); with
                // only album B it gives T (B).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    title += hasArtist ? artist : "";
                    title += hasArtist && hasAlbum ? ", " : "";
                    title += hasAlbum ? album : "";
                    title += (hasArtist || hasAlbum) && hasYear ? ", " : "";
                    title += hasYear ? year : "";
                    title += ")";
                }
                trackOnAirText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    trackOnAirText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackOnAirText);
    }

    /**
     * Updates the seek bar and time from the service every 1000 ms. It reschedules itself only
     * while the service reports playing, posting on the seek bar or, without one, on the time
     * view. A position of -1 shows 0:00.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String timeText;
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blinks the time view while paused by switching it between visible and invisible. The Paused
     * state starts it; the other states and onStop stop it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkTimer visibilityBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, takes the service from the binder, updates the UI, and restarts the blink if the
     * service is paused on this playlist. It then reconciles the playlists and runs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (visibilityBlinker != null) {
                    visibilityBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding this playlist wins: its instance replaces ours, so the
                // list and the service share state. A service holding no playlist, or an empty
                // one, is given ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback may start only if the service is stopped, or paused on another
                // playlist. A track that is playing or paused here is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Autoplay takes precedence and also clears startPlayback, so track 0 is not
                // started after it.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlayback = false;
                    return;
                }
                if (startPlayback) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the shared audio_cache.dat is made the cache service's current file before its
     * loader starts on Radio100523_cache.dat. Disconnecting also drops playlistLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100523_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Shows pause in place of play only when playing is true and the service holds this playlist;
     * otherwise play is shown. For example, playing true on another station's playlist still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentSong = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentSong) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentSong) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The title is taken from
     * the service only when trackTitleView is null, as after onStop or playTrack. While playing,
     * the progress updater is removed and then re-posted, so only one update chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        timeText = TimeFormatter.format(curPosition);
                    } else {
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the view up on first use, or after onStop cleared the other cached views. The text is
     * dropped if the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its name under
     * REPEAT_MODE. The toast appears only when a message is passed; the options menu items pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle is set on both the shown playlist and the service's playlist, which may be the same
     * object, and is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String title = getActivityTitleForAnalytics();
        String event = getEventName();
    }

    /**
     * Expands the refresh item's action view, or, with no menu yet, records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if it exists, and drops any deferred request in every case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list state is saved on every pause, so the scroll position survives leaving the
        // screen.
        saveListState();

        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the player mode for list activities based on prefs
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the player service
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null,
                                       this, AudioService.class);
            // The bind intent carries player type 3, like the play intents.
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // updatePlaybackUi does nothing until audioService is set and holds this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100523_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio100523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (visibilityBlinker != null && currentTimeView != null) {
            visibilityBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Quit the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int accentColor) {
        if (titleBackgroundColor != -1) {
            toolbarColor = titleBackgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * -1 resolves the toolbar theme's primary colour. If the theme attribute does not resolve,
     * themeColor keeps its previous value. The accent is derived from the theme as well, and play,
     * pause, stop and the two text views are tinted with themeColor.
     */
    private void applyToolbarColor(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        toolbarAccentColor = themeColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        // Lowercasing gives radio_event.
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Null is never new. Any uri other than the last one that failed is new.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null) && !html.equals(lastFailedHtml);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private PlaylistCacheTask cacheTask;

    // Brings the cache state of each playlist track in line with the cache files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Owning activity whose fields the background pass reads; it must be set before the task
         * executes.
         */
        Radio100523 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoCacheEnable = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentSong only feeds checks that
                    // also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation is checked for each track, so a cancel from onStop ends the
                        // pass early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean currentSong = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean cacheable = true;

                                if (cacheItem.pinned) {
                                    boolean cachingEnabledAndFileExists = cacheEnabled &&
                                                                          (activity.audioCacheService != null) &&
                                                                          (cacheItem.fileName != null) &&
                                                                          (cacheItem.fileName.length() > 0) &&
                                                                          (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    cacheable = cachingEnabledAndFileExists;
                                    if (!cacheable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachingEnabledAndFileExists = cacheEnabled &&
                                                                        (activity.audioCacheService != null) &&
                                                                        (cacheItem.fileName != null) &&
                                                                        (cacheItem.fileName.length() > 0) &&
                                                                        (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    cacheable = cachingEnabledAndFileExists;
                                    if (cacheable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoCacheEnable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFileDefault(audioItem.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A track that is no longer the current one still shows as playing
                                    if (!playingThisPlaylist || !currentSong) {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // Playing sets STREAMING or PLAYING, depending on the player; paused
                            // sets PAUSED; a stopped current track is left unchanged.
                            if (playingThisPlaylist && currentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded reconciliation runs.
                    String uri;
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean cacheable = true;

                                if (cacheItem.pinned) {
                                    boolean cachingEnabledAndFileExists = cacheEnabled &&
                                                                        (activity.audioCacheService != null) &&
                                                                        (cacheItem.fileName != null) &&
                                                                        (cacheItem.fileName.length() > 0) &&
                                                                        (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    cacheable = cachingEnabledAndFileExists;
                                    if (!cacheable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachingEnabledAndFileExists = cacheEnabled &&
                                                                        (activity.audioCacheService != null) &&
                                                                        (cacheItem.fileName != null) &&
                                                                        (cacheItem.fileName.length() > 0) &&
                                                                        (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    cacheable = cachingEnabledAndFileExists;
                                    if (cacheable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needRefresh = (Boolean) result;

            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives StreamInfoTask's outcome. A result opens the info dialog; an error records the uri
     * so isNewTrackHtml skips it next time.
     */
    private class StreamInfoLookupListener implements StreamInfoTask.LookupListener {
        AudioItem audioItem;

        StreamInfoLookupListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(final TrackInfo2 info) {
            showTrackInfo(audioItem, info);
        }

        @Override
        public void onError(final String filename, int code) {
            lastFailedHtml = filename;
        }
    }

    /**
     * Receives asset or remote track info and shows dialog 2 directly. A null info leaves artist,
     * album and year empty, and the shoutcast section is always cleared.
     */
    private class TrackInfoLookupListener implements TrackInfoCallback {
        AudioItem audioItem;

        TrackInfoLookupListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfoTask = null;
            trackInfoItem = null;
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
    }
}
