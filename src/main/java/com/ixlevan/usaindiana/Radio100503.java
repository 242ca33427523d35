/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping the play/pause buttons, track title and elapsed time in step with the service. onStart
 * binds the service and registers local broadcast receivers for playback, playlist-manager and
 * ringtone events, and onStop undoes each of those, so these views only follow the service between
 * the two calls. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved by the Radio100503_PlaylistManager service, whose broadcasts replace the playlist
 * field and pass it to the service with its current track kept. Track context menu actions set
 * system sounds through a write-settings then storage permission chain, share text, manage cached
 * downloads and fetch track details shown in dialogs 3 and 2.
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

/**
 * Acts as the click listener for the player buttons and as the adapter's row-click and row-menu
 * listener. Every handler reads the shared playlist and audioService fields, and either may be
 * null until the service connects or the playlist arrives, so nearly every path checks them first.
 */
public class Radio100503 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by all instances of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; the play and pause buttons take
     * turns being visible, never both at once.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStop sets this to null and the Stopped broadcast looks it up again; while it is null the
     * progress loop updates only the time text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Holds the toolbar swatch colour that onToolbarSwatchReady paints behind the music controls.
     */
    private int controlsColor;
    /**
     * Set when playerConnection attaches and cleared only in onDestroy; neither
     * onServiceDisconnected nor the unbind in onStop clears it, so callers null-check it rather
     * than relying on serviceBound.
     */
    private AudioService audioService;

    /**
     * The list shown by the adapter. It is replaced by the service's own copy on connect when both
     * describe the same playlist, and by the manager's loaded playlist on the LOADED and EXPANDED
     * broadcasts.
     */
    private Playlist playlist;

    /**
     * Bound in onStart and, when not yet bound, in playTrack; on connect it reconciles this
     * activity's playlist with the service's and runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result of its get() is
            // null-checked below before any service call is made.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Marking the binding live before anything else lets onStop unbind it and stops
            // playTrack from binding a second time.
            serviceBound = true;
            updateFromService();

            // Blink the elapsed time if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds this playlist, use its copy; otherwise
            // hand our playlist to the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();

                    // An empty service playlist counts as no playlist, so in that case this
                    // activity's list is handed over instead.
                    if (tempPlaylist != null && tempPlaylist.size() != 0) {
                        // Adopting the service's object means later index and mode changes here
                        // act on the very list the service plays; the adapter is switched to it so
                        // rows reflect the service's state.
                        if (playlist.isSamePlaylist(tempPlaylist)) {
                            playlist = tempPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(tempPlaylist);
                            }
                        }
                    } else {
                        // The service had nothing to play, so it takes this playlist; auto play is
                        // turned off so it waits for an explicit play request.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto play only proceeds when the service is stopped, or paused on some other
                    // playlist. Because the block above has just handed over or adopted this
                    // playlist whenever the service's list was empty or the same, the paused case
                    // only applies when the service holds a different non-empty playlist.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // A track index passed in the launch intent wins over the generic pending
                    // flag. Both are cleared whether or not playback starts, so auto play is tried
                    // at most once: for example an extra of 4 with the service stopped plays track
                    // 4, while a paused same playlist plays nothing and still clears both.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Without an explicit index, pending auto play starts from the first
                        // track.
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it records the cache service, points it at its current cache file and starts
     * merging this activity's own cache file into it; on disconnect only the flags and handle are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set the pointer to the file containing the current cache and load it.

            cacheService.setCurrentFile("audio_cache.dat");
            // The merge source is this activity's own cache file, loaded after the current file
            // has been set.
            cacheService.startLoaderForMerge("Radio100503_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    private boolean cacheBound;

    /**
     * Null until cacheConnection attaches. The download and delete menu actions fall back to
     * starting AudioCacheService with intents in that case, while cancel and cache-size reset need
     * this reference.
     */
    private AudioCacheService cacheService;

    private ServiceHolder serviceHandle;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text given to setTrackTitle. It survives recreation through the saved state, and
     * the Stopped handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * bindPending keeps onStart from issuing a second bind while one is in flight; onStop resets
     * both flags only after an actual unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Visibility the next blink tick will apply to the elapsed time.
     */
    private boolean blinkOn = false;

    /**
     * Each tick shows or hides the elapsed time and flips blinkOn. Starting from false, the first
     * tick hides the time and the next shows it, which gives the paused blink; every place that
     * stops it also forces the view visible so the time is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends by itself on pause or stop;
     * updateFromService starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();

                    // A position of -1 means the service has no position to report, and the time
                    // is shown as 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setTimeText("0:00");
                    }

                    // The repost is tied to whichever view exists; onStop removes the callback
                    // through timeCurrentView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int ms = audioService.getPosition();

                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stays -1 until onCreate looks up the station id; StationNames uses it to build the fallback
     * share text.
     */
    int defaultTitleId = -1;

    /**
     * Set in onCreate for a fresh launch not opened from the notification, and consumed once by
     * either the service connection or refreshList, whichever finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Both colours are replaced by applyToolbarColor from the theme or the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * through saved state.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Null whenever the menu has no refresh item, which makes start and stop of the animation
     * no-ops apart from the flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and dropped in onStop so a running scan does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting on a permission answer; -1 means none, and every end of the permission flow resets
     * both.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;

    /**
     * These flags gate both the context menu entries and their handlers; with these initial values
     * only sharing is offered.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * True while the track info dialog is up; saved across recreation so onCreate loads a cached
     * playlist of any age instead of a fresh one.
     */
    boolean showingTrackInfo;

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED replace the playlist and refresh the
     * list, NOT_LOADED triggers an expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            PlaylistStatus status;
            String statusName;
            boolean playing;

            if ("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the one shown so far, in which case the new list is pushed to
                // it after the refresh.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // getPlaylistMode still reads the previous playlist here, so the user's shuffle
                // choice carries over to the new list, while repeat always restarts at OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the loaded playlist. If successful, assign the current
                // repeat and shuffle modes.

                loadedPlaylist = Radio100503_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before it is displayed.
                    syncServicePlaylist(playlist);

                    // Now load the list, save the latest version, and (if we
                    // are playing this playlist) update the AudioService.

                    refreshList();

                    // The freshly loaded list is written back through the manager so the saved
                    // copy stays current.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes title, time and buttons from the service now that the list may
                    // have become the playing one.
                    updateFromService();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources; the EXPANDED
                // broadcast then installs it.
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for LOADED, except that nothing is saved here because the
                // expand request already asks the manager to save afterwards.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                loadedPlaylist = Radio100503_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now load the list and (if we are playing this playlist)
                    // update the AudioService.

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation is stopped whether or not a playlist came back, ending the refresh
                // started by expandPlaylist.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // None required at this time.

            } else if ("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = null;

                // A missing status extra leaves status null and nothing happens; a name that is
                // not a PlaylistStatus constant makes valueOf throw.
                statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                }

                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean playlistExpandable;

    /**
     * Registered for the ringtone-set and error broadcasts, and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ... none required at this time ...
            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
                // ... none required at this time ...
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring every broadcast unless the service is
     * playing this playlist so events for other playlists never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first so that even position and title updates from another playlist are
            // dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String stateName;

                // A STATE_CHANGED broadcast must carry the state extra: valueOf throws on a null
                // or unknown name.
                stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    case Playing: {
                        // updateFromService restarts the progress loop, which stops by itself
                        // whenever playback pauses.
                        updateFromService();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts the elapsed-time blink; the seek
                    // position is kept.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no_track text: a title of "Song" becomes empty, while no_track or a null
                        // statusText stays as it is.
                        String noTrack = getString(R.string.no_track);

                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls look active before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Rows are rebound after any state change so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // A broadcast without the position extra resets the display to 0.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track; a non-empty text that arrives while the
                // service is stopped is blanked unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.

            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; an error broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles the actions of the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the track index as the item id and the action as the group id.
        // Groups 1, 2, 3, 4 and 6 match the entries added in onCreateTrackMenu.
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track and goes straight to the superclass.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // Write-settings is checked first. When it is missing, the system settings
                    // screen is opened and its result (request 50) resumes the chain in
                    // onActivityResult with the remembered action and track.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Builds plain-text share content from the chosen track; a missing
                        // playlist or track shows a toast and nothing is sent.
                        String nowPlaying = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                nowPlaying = getNowPlayingText(track);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Remembers the track and opens the progress dialog; onPrepareDialog for id 3
                // starts the lookup that later replaces it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a non-live, downloadable track and hands the cache service an intent
                // that plays it through AudioService, together with a pending manager load of the
                // saved playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct, because intents that differ only in extras would otherwise
                            // share one PendingIntent and, with flags 0, keep the first one's
                            // extras.
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            // The play intent carries the track index, player type 3, playlist id,
                            // manager prefix and title, so it carries what it needs to start this
                            // track from the playlist.
                            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100503_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }

                            // A load intent for the saved playlist file, wrapped as a service
                            // PendingIntent and attached to the play intent.
                            Intent loadIntent = Radio100503_PlaylistManager.createLoadIntent(this, "Radio100503_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            // Without a PendingIntent nothing is downloaded and the user sees an
                            // error toast.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, id, intent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same uri and auto-play intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download without auto play, limited to downloadable non-live tracks,
                // through the bound service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent intent = null;

                            if (cacheService == null) {
                                intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFileDefault(track.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; with no binding the item is ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Both variants simply play the chosen row.
                case 14:    // Play cached item
                case 15:    // Play uncached item
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the chosen row is the current track of the playlist the service
                // holds; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playingThis = true;
                            }
                        }

                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playingThis = true;
                            }
                        }

                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service releases its player; in every case the bound
                // cache service resets the track's cache size to 0, and the list redraws only if
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playingThis = true;
                            }
                        }

                        // changed is set here even without a cache service, because releasing the
                        // player alone alters what the rows show.
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            Intent intent = null;

                            if (cacheService == null) {
                                intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCacheFile(track.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups fall to the superclass; every known group reports the item
                // handled even when its enabled flag blocked the action.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. canWriteSettings is checked directly
        // instead of the result code; if granted and a request was saved, the storage step
        // continues with the saved action and track, otherwise the saved request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionTrackIndex != -1) {
                        requestSoundPermission(permissionRequest, permissionTrackIndex);
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the player control buttons.
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // The shown playlist is handed to the service before the play intent so the sent
                // index refers to it; with no playlist index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whatever playlist the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, only the local selection moves and the list
                // redraws; the service is not touched.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown it is always placed on the action bar with its icon; otherwise the
        // item is removed.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for refreshable playlists, and an animation requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean didSomething = false;

        switch (item.getItemId()) {
            // The scroll position is saved before expanding so restoreListPosition puts the list
            // back there when the EXPANDED broadcast refreshes it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                didSomething = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Always answers with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text: a title "Song" on a remote track gives
                // listening_to("Song") followed by a space and the track uri; without a service
                // track it uses the playlist's current item, and if all of this is empty it falls
                // back to the station name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Uses the playlist's current item only when the service has no track and an
                    // index is selected.
                    AudioItem track = playlist.getCurrentItem();

                    nowPlaying = getNowPlayingText(track);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                didSomething = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;

            // These two cases leave didSomething false, so super.onOptionsItemSelected also
            // receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat items act only when a playlist exists; otherwise the item passes to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    didSomething = true;
                }
                break;
            default:
                break;
        }

        if (didSomething) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while already bound or while a bind is in flight, so repeated starts
        // do not stack connections.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // sets it back to null, pairing every registration with one removal.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service reference from an earlier binding is
        // still set; a fresh binding refreshes them again on connect.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Radio100503_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any running cache scan so its onPostExecute does not run against a hidden
        // activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound avoids an IllegalArgumentException from unbinding a connection
        // that was never bound.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Leaves the time visible with the blink stopped and removes the pending progress tick.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropping these views makes setTrackTitle, setTimeText and the Stopped handling look them
        // up again, and makes updateFromService rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change and cleared again
        // in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the activity refreshes the ad and reloads an expandable playlist according
        // to the manager's last status.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100503_PlaylistManager.getStatus(this);

            // An expanded but not yet saved list is expanded again; a saved one is reloaded with a
            // maximum age of 86400000 ms, which is 24 hours.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100503_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio control layout before the buttons are looked up.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // The stub is hidden when inflation gives no view.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick only if found, so a layout without one of them still
        // works.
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

        // recyclerView and layoutManager must be set before refreshList and the scroll position
        // helpers run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up only once per instance.
        if (defaultTitleId == -1) {
            defaultTitleId = StationNames.getStationId(this);
        }

        boolean waitingForTrackInfo = false;

        // Restores the same keys onSaveInstanceState writes, including the track info fields and
        // refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved trackInfoItem means a track info lookup was under way, which makes the
            // playlist load below accept a cached copy.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                waitingForTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title line is restored from the saved status text before any service data
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored before the playlist logic below so a running expansion keeps its refresh
            // item and deferred animation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only for a new instance that was not opened from the
        // player notification.
        boolean autoPlay = (savedInstanceState == null);
        if (fromNotification) {
            autoPlay = false;
        }

        // Consumed later by the service connection or refreshList, whichever finds both a playlist
        // and a service.
        autoPlayPending = autoPlay;

        // While the manager is already loading or expanding, its broadcast will bring the
        // playlist, so no new request is started here.
        boolean waitingForPlaylists = Radio100503_PlaylistManager.isLoadingOrExpanding(this);

        if (!waitingForPlaylists) {
            // Expandability is decided from the track type and file arrays; expandable playlists
            // go through the manager, the rest are built on the spot.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100503_track_types, R.array.Radio100503_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; a cached copy of any age is used
                // while track info is being shown.

                refreshNeeded = true;
                // For example with no track info pending the expiration stays 86400000 ms, while a
                // pending or shown track info dialog sends 0.
                boolean useCached = waitingForTrackInfo || showingTrackInfo;
                long expiration = 86400000L;
                if (useCached) {
                    expiration = 0L;
                }
                loadPlaylist(expiration);
            } else {
                // Build the playlist directly from the resources and load the list.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same key is used by expandPlaylist, so both paths build the playlist under
                // one identity.
                expander.key = "Radio100503/radio_playlist_3";
                expander = expander.withResources(this,
                        R.array.Radio100503_track_files,
                        R.array.Radio100503_track_titles,
                        R.array.Radio100503_track_descriptions,
                        R.array.Radio100503_track_types);

                // Shuffle comes from getPlaylistMode, which falls back to the service or
                // SEQUENTIAL because no playlist exists yet; repeat starts OFF.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Building the playlist before refreshList lets the adapter and any pending auto
                // play use it at once.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh instance decides expandability here; a recreated one already restored
            // it from saved state.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Radio100503_track_types, R.array.Radio100503_track_files);
                playlistExpandable = refreshNeeded;
            }

            // A running expansion is shown with the refresh animation, deferred until the menu
            // item exists.
            if (Radio100503_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Paints the controls with the theme colour until onToolbarSwatchReady supplies the swatch
        // colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        // A swatch of -1 leaves the controls background alone, but the contrasting colour is still
        // applied.
        if (swatchColor != -1) {
            controlsColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColor(contrastingColor);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks do not show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped only here, at the end of the activity's life.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is showing; otherwise the previously
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // The refresh state is saved so a recreated activity keeps its refresh item and deferred
        // animation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A value of -1 means use the toolbar theme's primary colour; if that theme attribute resolves
     * to 0, iconColor keeps its previous value.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = toolbarColor;
            }
        } else {
            iconColor = toolbarColor;
        }

        // The accent colour starts as the icon colour and takes the theme's accent only when a
        // toolbar theme is defined.
        accentColor = iconColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Tints play, pause and stop and colours the title and elapsed time; prev and next are
        // left as they are.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Android 6.0 (API 23) added the runtime check for writing system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Before Android 6.0 the permission is granted at install time.
            canWrite = true;
        }

        return canWrite;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestSoundPermission(final int requestCode, int trackIndex) {
        // Recorded first so both the dialog buttons and onRequestPermissionsResult know which
        // sound and track are meant.
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;

        // Without storage permission, either an explanation dialog or the system request appears,
        // and the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // request the permission again.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered action code doubles as the permission request
                                // code, which onRequestPermissionsResult maps to a sound type.
                                ActivityCompat.requestPermissions(Radio100503.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining drops the pending request so a later result cannot act
                                // on it.
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The result arrives in onRequestPermissionsResult.
            }
        } else {
            // Permission has already been granted

            switch (requestCode) {
                // Permission already held, so the sound is set immediately and the pending request
                // cleared.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequest = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the remembered track because the permission result carries only the
                    // request code.
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes belong to the superclass.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Remembered so onActivityResult can continue with the same action and track after the
        // settings screen.
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; its result
                        // arrives in onActivityResult as request 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without telephony services this is a Wifi-only device.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns a name of given ringtone type.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;

        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // type throws, and callers pass only these three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }

        return getString(nameRes);
    }

    private static boolean isStorageMounted() {
        // External storage must be mounted for a sound to be set.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setSystemSound(int trackIndex, int soundType) {
        // Checks run in order: mounted storage, a playlist, a valid index and track, not a live
        // stream, and telephony for ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot become a system sound, and the toast names which sound
                    // type was asked for.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on a device without telephony.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the track, the playlist folder and the
                            // sound type; its answer comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String string) {
        // The view is looked up again when null because onStop and playTrack drop the cached
        // references.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(string);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so saved state and the Stopped check
        // still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String title) {
        if (title != null && title.length() > 0) {
            // One Toast is reused so each new message replaces the text of the one already shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlayingFlag) {
        boolean showPause = false;

        // The pause button shows only when the caller reports playing and the service holds this
        // playlist: playing another playlist still shows play here.
        if (isPlayingFlag) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Exactly one of the two buttons is visible after this method.
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        AudioItem item = null;

        if (playlist != null) {
            // The current index is set even if the service is missing, so a later play uses this
            // track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so nothing plays before the adapter has been created
        // by refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // The service takes this playlist before the play intent so the track index refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the view makes updateFromService, which rewrites the title only when
                // the view is null, show the new track's text.
                trackTitleView = null;

                // Binds with the same play intent when no binding exists yet; the connection then
                // refreshes the controls.
                if (!serviceBound) {
                    bindPending = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        // Repeat mode goes to the service, the shown playlist and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the choice is stored before the toast appears.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
        // Shuffle is set on both the shown playlist and the service's playlist, which may be
        // different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // With no service or no service playlist only the local list and the preference change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Starts the refresh animation, or defers it until the menu item exists.
     */
    private void startRefreshAnimation() {
        boolean deferAnimation = false;

        // Without a menu item the request is recorded and onCreateOptionsMenu starts the animation
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferAnimation = true;
        }

        // True only when the animation could not start now.
        progressWhenReady = deferAnimation;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start so a later menu does not begin a stale animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void updateFromService() {
        // Does nothing unless the service plays this playlist, so other playlists never change
        // these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the title view has not been looked
                // up yet, as after onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int ms = audioService.getPosition();

                if (ms != -1) {
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    setTimeText("0:00");
                }

                // Any pending tick is removed before posting, so repeated calls never run two
                // progress loops.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Buttons follow the service's playing state even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;

        // False when either side is missing, so callers treat an unbound service as playing
        // something else.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();

            playingThis = playlist.isSamePlaylist(serviceList);
        }

        return playingThis;
    }

    /**
     * Gives the service the given playlist, keeping the service's current
     * track and playback state when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new list while keeping its current track: with no service playlist
        // the list is simply set; with a different playlist the method returns and the service
        // keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the shown one, no index search is
                // needed and only the playback state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A list that is not the same playlist is not forced on the service.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted when it still points at the item the
                    // service reports as current.
                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // Otherwise the index is found from the current item in the new list. For
                    // example, the service on track X at index 2 with X at index 5 in the new list
                    // gives index 5.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // A second search by uri covers an item that changed in other ways
                                // between lists.
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCacheFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // service's cache path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        AudioItem item;

        // The track position becomes the item id and the action becomes the group id, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check made before a ringtone
            // is set.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created once by showToast and reused for every message.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Controls whether the options menu keeps the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Builds a playlist from resources, gives it to the manager as the loaded playlist, then asks
     * the manager to expand and save it; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100503.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio100503_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100503.this);

        expander.key = "Radio100503/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager starts from this resource-built list before the expand request runs.
        Radio100503_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100503_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100503_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100503_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100503_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100503_playlist.json");
        // The manager saves to the JSON file after expanding, so the EXPANDED handler does not
        // save again.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until the EXPANDED broadcast or an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * Produces "radio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager loads the saved JSON file; a copy older than the maximum age is not used, and
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100503.PlaylistManager.action.LOAD", null,
                this, Radio100503_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100503_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
     * scroll position and then runs any pending auto play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as both its click and its menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio100503.this,
                    Radio100503.this, playlist, R.layout.audio_list_row_radio100503));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position saved in preferences each time the list is refreshed.
        restoreListPosition();

        // Auto play needs both a playlist and a service; when either is missing the flags stay set
        // for the service connection to use.
        if (playlist != null && audioService != null) {
            boolean playingThis = false;

            // Same rule as on connect: play only when the service is stopped or paused on another
            // playlist, and clear the flags either way.
            if (autoPlayTrack >= 0) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playingThis = true;
                }

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Without a specific index playback starts at track 0.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playingThis = true;
                }

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Repeat and shuffle choices are kept in this private preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use for the playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence is the shown playlist's mode, then the service's, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restore RecyclerView to the saved list position.
     */
    private void restoreListPosition() {
        // Uses the activity's own preferences, where saveListPosition writes listIndex.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // A missing value gives position 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Passes the current playlist to the manager and asks it to write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100503.PlaylistManager.action.SAVE", null,
                this, Radio100503_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100503_playlist.json");
        // The list to save is handed to the manager through its static loaded-playlist slot before
        // the SAVE intent starts.
        Radio100503_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Save RecyclerView current track position to persistent storage.
     */
    private void saveListPosition() {
        // Records the first fully visible row plus the playlist's playback state and current
        // index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // A null playlist saves only the scroll position.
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
     * Builds the share text for a track. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)", a remote track adds a space and its uri, and the result is wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            // With no title the text falls back to the uri, or stays empty if there is none.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined with ", " in the order artist, album, year, leaving out empty
                // parts, and the bracket is added only when at least one exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // For a remote item the uri follows the title after a space.
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Even an empty text is wrapped in listening_to.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Filled in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The lookup that is running, if any; cleared when it finishes, fails or is cancelled, and
     * cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The track whose details are being fetched; saved in instance state so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem trackInfoItem;

    /**
     * The last live-stream uri whose status lookup gave nothing; volatile because the lookup
     * listener writes it.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog, saved across recreation and restored when the
     * description is shown.
     */
    int trackInfoScrollY;

    /**
     * Text shown by the track info dialog, filled by the lookup callbacks and saved across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Returns true if the url is not the last one whose stream info failed.
     */
    private boolean isNewHtml(String url) {
        // A null uri counts as not new, so no lookup starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while details are
        // fetched.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog by button or cancel clears the flag so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // The progress dialog is indeterminate because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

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
            // Each section is shown only when its text is non-empty, and the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text of a section are shown or hidden together.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description text has been laid
                        // out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The method ends here once the description scroll has been scheduled.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Takes the remembered track; with none, the dialog is removed and an error toast
            // shown below.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams are asked for their stream status instead of file tags.
                if (item.type.isLiveStream()) {
                    // A uri that already gave no status skips the lookup and shows the item alone.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 status) {
                                // The result is compared by identity with TrackInfo2.empty(): null
                                // or the empty instance marks the uri so the next request skips
                                // the lookup.
                                if (status != null && status != TrackInfo2.empty()) {
                                    showTrackInfo(item, status);
                                } else {
                                    // Remembering the uri keeps later requests for this stream
                                    // from repeating the lookup.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The empty status that follows marks the URL.
                            }
                        };

                        // The lookup runs as an AsyncTask, and showTrackInfo posts the result to
                        // the UI thread.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Shows the item's own title and description with no stream status.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Non-live tracks are read for tags, from the asset file or over the network.
                trackInfoItem = item;

                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result gives a null title and empty artist, album and year; the
                        // title then falls back to the item's own title.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        // The lookup is finished, so the task and item are released before the
                        // dialog work is posted.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Dialog changes are posted to the main thread because the callback may
                        // arrive from the task.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // The tag title is used when present, otherwise the playlist
                                    // title; the description always comes from the playlist item.
                                    trackTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // For assets the path joins folder and file: folder "Radio100503/radio_playlist_3"
                // and uri "a.mp3" give "Radio100503/radio_playlist_3/a.mp3"; an empty folder
                // leaves the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        // Without a playlist the default folder is used.
                        String folder = playlist != null ? playlist.folder : "Radio100503/radio_playlist_3";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened shows the item with no extra details.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is read from its uri with RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to describe, the progress dialog is removed and an error toast is shown.
            if (handler != null) {
                // Nothing to describe: the progress dialog is removed and the error toast shown on
                // the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio100503.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fills the track info fields from the item and stream status and shows
     * the track info dialog.
     *
     * @param item
     * @param status
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 status) {
        // Releases the lookup state at once, then posts the dialog change to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // The stream status is used only when it is not the empty instance.
                    if ((status != null) && (status != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line: "Station" and "Song" give "Station", two line separators, then
                        // "Song".
                        title = (status.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + status.getSongTitle()) : (item.title);

                        // The stream status lines list online state, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        StringBuilder extras = new StringBuilder()
                                .append(getString((status.online != 0) ? (R.string.metadata_status_online) : (R.string.metadata_status_offline)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, status.bitrate));

                        shoutcast = extras.toString();
                    } else {
                        title = (item.title);
                        shoutcast = "";
                    }

                    // Artist, album and year are cleared so the dialog hides those sections for
                    // streams.
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles every playlist item's cache entry with the files on disk and with current
     * playback, then redraws the list if any entry changed; it runs in the background and reads
     * the activity's playlist and service fields.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params){
            // The returned flag tells onPostExecute whether the list must be redrawn.
            boolean shouldRefresh = false;

            if ((playlist != null) && (cacheService != null)) {
                // Storage and network state are read once for the whole scan.
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean networkEnabled = CachePrefs.isNetworkAvailable();

                if (audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no row matches.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playIndicator = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int c = playlist.size();

                    shouldRefresh = false;

                    // The loop checks isCancelled on every item so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; index < c && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null){

                            String url = item.uri;
                            boolean match = item.isSameAs(playIndicator);

                            // Only items that already have a cache entry are checked against disk.
                            if (cacheService.isCacheItemAvailable(url))
                            {
                                // Check cache status, and update if file not found.
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A pinned entry whose file is gone or whose storage is
                                // unavailable loses its flag.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setCacheItemFlag(url, false);
                                        shouldRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry with its file present is flagged; without
                                    // it the entry resets to NONE.
                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        cacheService.setCacheItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    shouldRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when the network is up, except
                                // for live or non-downloadable tracks.
                                if (networkEnabled && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFileDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !match))
                                {
                                    // Rows marked playing or streaming that are not the service's
                                    // current item are set to STOPPED.
                                    cacheService.setCacheItemStatus(url, CacheItem.CacheState.STOPPED);
                                    shouldRefresh = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; when the service is neither playing nor paused
                            // the item is skipped.
                            if (playlistPlaying && match)
                            {
                                CacheItem.CacheState status;

                                // Streaming is told apart from playing a local file through the
                                // service.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Skipping here leaves the entry as it was when the service is
                                    // stopped.
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                // Any status set for the current item forces a redraw.
                                cacheService.setCacheItemStatus(url, status);

                                shouldRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // AudioService not running; only check the cached files.

                    int n = playlist.size();
                    shouldRefresh = false;

                    // Without the service only the disk checks run; no download or playback status
                    // is changed.
                    for (int index = 0; index < n && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.isCacheItemAvailable(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A pinned entry with its file present needs no change; otherwise
                                // the flag is dropped.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setCacheItemFlag(url, false);
                                } else {
                                    // Only entries marked DOWNLOADED are checked against disk.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName)) {
                                        cacheService.setCacheItemFlag(url, true);
                                    } else {
                                        cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }

            return shouldRefresh;
        }

        @Override
        protected final void onPostExecute(Object finishFlag){
            // The flag returned by doInBackground comes back as a Boolean.
            Boolean shouldRefresh = (Boolean) finishFlag;

            // A cancelled scan or a missing list never redraws the rows.
            if (!isCancelled() && shouldRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
