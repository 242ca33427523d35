/*
 * Shows a radio station's playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it play, pause, stop, next and previous intents. onStart binds the
 * service and registers local receivers for playback, ringtone and playlist-manager broadcasts;
 * onStop unbinds and unregisters them, so service-driven UI updates happen only between those
 * calls. The list comes from resource arrays or, when expandable, from
 * Radio100528_PlaylistManager, whose broadcasts swap in a new list that is then pushed to the
 * service. Context-menu actions show track info, set ringtones after permission checks, share and
 * manage cache downloads, and CacheSyncTask reconciles cache entries with files.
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
 * Receives clicks from the play, pause, stop, previous, next, shuffle and repeat views, plus the
 * adapter's row-click and row-context-menu callbacks. Row actions route through playTrackAt or
 * through intents sent to the service, with the row's list position used as the track index.
 */
public class Radio100528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" target.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means the station id has not been resolved yet. onCreate fills it from
     * StationNames.getStationId, and it is used to build the fallback share text that names the
     * station.
     */
    int brandId = -1;
    // Media Fields
    private AudioService audioService;
    /**
     * audioService, declared just above, is filled only by playbackConnection and cleared in
     * onDestroy, so calls on it are preceded by null tests. The three receivers are created in
     * onStart only while null, and onStop unregisters them and sets them back to null, which keeps
     * each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Defaults for the control tints. applyToolbarColor overwrites both at the end of onCreate,
     * and again when onToolbarSwatchReady delivers a title color.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true just before
     * bindService, so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both sides of the track context menu: onCreateTrackMenu adds an entry only
     * when its flag is true, and onContextItemSelected re-checks the same flag before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinkTimer tick so the elapsed-time text blinks while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity. It posts dialog and
     * toast work from the track-info callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index passed in the launch intent as "AutoPlayTrack"; -1 means none. It is consumed by
     * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Set in onCreate from R.id.recycler. playTrackAt, the prev/next handlers, the receivers and
     * CacheSyncTask all reach the adapter through it.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * While a ringtone request waits on a permission step, pendingPermissionRequest holds the kind
     * chosen in the menu: 1 for ringtone, 2 for notification, 3 for alarm. These are the same
     * numbers used as menu group ids and as permission request codes. pendingTrackIndex holds the
     * list position. Both are -1 when nothing is pending, and both are reset whenever the flow
     * ends, is denied or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    // Track info fields
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog (id 2). onPrepareDialog reads these fields rather than the
     * item. onSaveInstanceState and onCreate carry them across recreation, so a dialog that was
     * showing reappears with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track info background task
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem, declared above, is the item whose info dialog 3 is fetching. It is saved
     * as "GettingTrackInfo" so onCreate forces a playlist reload and the lookup can resume.
     * trackInfoLoader is the running AsyncTask; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Url of the last stream whose lookup reported error code -3 or -1. isDifferentFromLastHtml
     * compares against it, so the same url skips the network lookup. It is saved and restored
     * under "LastBad7Html", and it is volatile so a write from the lookup listener is seen by
     * later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays describe a playlist that must be
     * expanded. It selects the manager path over building the list from resources, and it enables
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. When no explicit
     * autoPlayTrack was given, it is consumed once with track 0 as the target.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once it finds it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is saved, so a
     * recreated activity shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and it is compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * When audioCacheService is null, download and delete actions fall back to sending DOWNLOAD or
     * DELETE intents to AudioCacheService instead of making direct calls. Cancelling a download
     * needs the bound instance.
     */
    private ServiceHolder cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio100528.CacheSyncTask cacheSyncTask;
    /**
     * Once binding completes, this connection reconciles the activity's playlist with the one the
     * service holds, then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. get() may yield null, which the later
            // null tests on audioService cover.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is synced before any playlist swap, so a session already running on this list
            // shows its title, time and buttons immediately. A paused session also restarts the
            // blinking time display.
            syncPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list of the same playlist, that list replaces
                // ours, so the adapter shows the service's current index and state. If the
                // service's list is absent or empty, the service is given ours. A non-empty list
                // of another playlist is left untouched in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only if the service is stopped, or is paused on a different
                // playlist. Example: a service paused on this same list gives false, so a launch
                // does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayPending. Both are cleared even when
                // playback was not allowed, so a later reconnect never triggers auto-play again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, this points the cache service at "audio_cache.dat" and starts a loader that
     * merges entries from "Radio100528_cache.dat". On disconnect it clears the bound flag and the
     * holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view between visible and invisible. The timer starts when
     * playback pauses and stops on preparing, playing, stopped and in onStop. Every stop is
     * followed by forcing the view visible, because the last tick may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself every 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop. A position
     * of -1 means none is known and shows as "0:00". seekBar is looked up only when a Stopped
     * broadcast arrives, so the second branch, which updates only the time text, is the usual one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, so it plays this
                    // list even if it held another. The track index is the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, previous only moves the local cursor
                // and redraws the rows to show the new selection; no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. currentShuffleMode falls back to the
                // service's mode, or to SEQUENTIAL, when there is no local playlist, and
                // setShuffleMode persists the choice.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog. onPrepareDialog for id 3 then
                // starts the lookup that finally opens the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Setting a sound takes two permission steps: first the write-settings
                    // permission, checked here and requested on its own screen, then the storage
                    // runtime permission inside setRingtoneWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    // Shares the row's text from buildNowPlayingText as plain text. A missing
                    // playlist or item only shows an error toast, and no share sheet opens.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, brandId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Downloads the track and plays it when done. A play intent carrying this index,
                // the playlist id, the manager prefix and the title is wrapped in a PendingIntent,
                // which the cache service fires after the download. A fresh IdGenerator request
                // code keeps this PendingIntent from matching an earlier one; with flags 0, a
                // match would be returned with its old extras.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be cached;
                        // selecting any other item does nothing.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist savePlaylist = playlist;
                            String songName = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (savePlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", savePlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100528_PlaylistManager.getActionPrefix());
                            if (songName != null && ! songName.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", songName);
                            }
                            Intent loadIntent = Radio100528_PlaylistManager.buildLoadIntent(this, "Radio100528_playlist.json");
                            // The load intent travels with the play intent, so the playlist file
                            // can be reloaded before playback. It takes yet another
                            // IdGenerator.next() code so it cannot collide with playPending.
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                                // PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent downloadFileIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadFileIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    downloadFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadFileIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                } case 12: {
                    // Downloads the track into the cache without playing it afterwards, either
                    // through the bound service or through a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadFileIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadFileIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                downloadFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(downloadFileIntent);
                            } else {
                                audioCacheService.downloadFileDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                } case 13: {
                    // Cancelling needs the bound cache service; without it this action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                } case 14:
                case 15:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, apply only when the service is playing this playlist
                    // and the chosen row is its current track. For any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: {
                    // For the current track of this playlist, the player is released before the
                    // track's cache size is set to 0. For any other row only the cache size is
                    // reset, and only when the cache service is bound. The list is redrawn only
                    // when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean channelChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releasePlayer();

                            // Mark as non-existent
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(index), 0);
                            }
                            channelChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(index), 0);
                            channelChanged = true;
                        }
                        if (channelChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                } case 19: {
                    // Deletes the row's cached file through the bound cache service or, when it is
                    // not bound, through a DELETE intent.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteFileIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(deleteFileIntent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                } default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100528_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100528_activity_title);

        // Fill in the control panel view stub
        ViewStub controlPanelStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlPanelStub != null) {
            // An inflated id of -1 leaves the inflated root with the id from its own layout.
            controlPanelStub.setLayoutResource(R.layout.radio_controls);
            controlPanelStub.setInflatedId(-1);
            View controlPanelView = controlPanelStub.inflate();
            if (controlPanelView == null) {
                controlPanelStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields, so updatePlayPauseButtons reuses the same views. All
        // three buttons send their clicks to onClick.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // brandId keeps the first value resolved for this instance.
        if (brandId == -1) {
            brandId = StationNames.getStationId(this);
        }

        // Handle state restoration...
        boolean gettingTrackInfo = false;
        // The restored values mirror the keys written in onSaveInstanceState, so changing a key
        // means changing it in both places. A restored pendingTrackItem means a lookup was in
        // progress, which later forces a playlist reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is refreshed right away from the saved status, so it is not blank
            // until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: an activity opened from the launcher gets true. One opened with the
        // fromNotification extra, or recreated after rotation, gets false, so playback is not
        // restarted.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // If the playlist manager is idle, an expandable playlist is requested from it, and a
        // saved file up to one day old (86,400,000 ms) may be reused. A plain playlist is instead
        // built synchronously from the four resource arrays, with repeat OFF and the current
        // shuffle mode, and shown at once.
        if (! Radio100528_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100528_track_types, R.array.Radio100528_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // See if playlist refresh is necessary, and if it is, do it.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Must force load
                    maxAgeMillis = 0;
                }
                refreshPlaylist(maxAgeMillis);
            } else {
                // Load the pre-built playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100528/radio_playlist_28";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio100528_track_files, R.array.Radio100528_track_titles,
                        R.array.Radio100528_track_descriptions, R.array.Radio100528_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so no new request is made; its broadcast will deliver
            // the list. On a fresh launch the expandable flag is recomputed, and a running
            // expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100528_track_types, R.array.Radio100528_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100528_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume Control Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into contentAdLayout here, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog.
     * Both its OK button and cancel clear showingTrackInfo, so the dialog is not reshown after
     * recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the loader and pending item keeps onSaveInstanceState from
                        // saving the cancelled lookup to be replayed.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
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
     * Pins share to the action bar with its icon, or removes it when sharing is off. The refresh
     * item is kept only when needRefreshAction is true. Its reference is stored for
     * showRefreshAction, and a deferred progress request is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflater for options menus
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops references. Unbinding and unregistering the receivers
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Shuffle items, and repeat items when there is no playlist,
     * also fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before the re-expansion, so refreshPlaylistAdapter can
            // restore it when the new list arrives.
            case R.id.refresh:
                saveListScrollPosition();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // handled stays false, so the base class also sees the item after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Builds the share text in order of preference. First comes the service's
                // now-playing text, unless it is the no_track string, plus the item uri for remote
                // items. Next is the local current item's description. Last is a line naming the
                // station.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals(getString(R.string.no_track))) {
                        String nowPlaying = getString(R.string.listening_to, currentTitle);
                        shareText = nowPlaying;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, brandId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog just before it is shown: id 2 from the stored trackInfo fields, id 3 by
     * starting the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The title is always shown. Artist, album, year, stream status and description
                // are each shown as heading, divider and text only when non-empty; otherwise all
                // three views are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text. Restoring trackInfoScrollY before layout would
                                // leave nothing to scroll.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams go through StreamInfoTask, unless the url is the last one that
                    // failed; in that case the dialog opens at once with empty info. The break
                    // skips the file-based lookup below.
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.LookupListener streamListener = new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(trackItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two codes remember the url, so other errors retry
                                    // on the next request.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            // Stored so that cancelling the progress dialog, or onDestroy, can
                            // stop it.
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                        break;
                    }
                    // For files, the callback closes the progress dialog and opens dialog 2 with
                    // the file's tags. A null result leaves the title as the item's title and the
                    // other tags empty.
                    pendingTrackItem = trackItem;
                    TrackInfoCallback trackInfoResult = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened as file descriptors relative to the playlist folder;
                    // other uris are read by RemoteInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoResult);
                        trackInfoLoader = infoTask;
                        try {
                            String filePath = trackItem.uri;
                            // Example: folder "Radio100528/radio_playlist_28" and uri "a.mp3" give
                            // "Radio100528/radio_playlist_28/a.mp3". A null or empty folder leaves
                            // the uri unchanged.
                            String folderPath = playlist != null ? playlist.folder : "Radio100528/radio_playlist_28";
                            if (folderPath != null && ! "".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            infoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(trackInfoResult);
                        trackInfoLoader = infoTask;
                        infoTask.execute(new String[] { trackItem.uri });
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio100528.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind passed by setRingtoneWithPermission, mapped here to
     * the matching RingtoneManager type. A denied or empty result does nothing. The pending
     * request is cleared afterwards in every case, including codes left to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable lists. When the saved status is EXPANDED the list is expanded
     * again; when it is SAVED it is loaded again, accepting a file up to a day old. Other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100528_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The dialog's scroll offset is captured only
     * while the info dialog is showing; otherwise none is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service with a START intent, registers the three local receivers, then syncs
     * the controls from whatever service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a previous bind is bound or pending. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // These go through LocalBroadcastManager, so only senders in this process reach the
        // receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // onStop does not clear audioService, so on a restart the controls are synced from the
        // held reference before the new connection arrives.
        syncPlayerUi();
    }

    /**
     * Tear-down runs in this order: save an expandable playlist unless the manager is already
     * saving or expanding, cancel the cache sync, unbind, unregister the receivers, then stop
     * blink and progress updates. trackTitleView and seekBar are cleared so they are looked up
     * again, and so syncPlayerUi rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio100528_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view is forced visible in case the blink left it hidden, and the progress loop is
        // cancelled.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A themeColor of -1 means there is no swatch color, so the control panel background is kept.
     * The title color is always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int titleColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the row menu only for a valid index. Each entry's group id is the action number that
     * onContextItemSelected switches on, and its item id is the row position. The ringtone entry
     * also requires a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasCellularRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the listening_to string wrapped around a description. Example: title "Song", artist
     * "A", year "1999" and no album give "Song (A, 1999)", while album "B" alone gives "Song (B)".
     * Remote items get a space and the uri appended. With no title the uri alone is used, and with
     * neither the description is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item always becomes "title uri".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the mode on the local list and on the service's list, then persists it as PLAYLIST_MODE
     * in the AudioActivity preferences; commit writes synchronously. The toast appears only for a
     * non-empty message, so the options menu passes null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat follows the same pattern: the service is told through setRepeatMode, the local list
     * is updated, and the choice is stored as REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Called from the lookup callbacks. It clears the loader state at once and posts the dialog
     * work to handler. Example: item title "Station" and song "Tune" give "Station", two line
     * separators, then "Tune". The status text has five lines: online state, current and unique
     * listeners, peak, max and bitrate. Artist, album and year are blank for streams.
     */
    private void showTrackInfo(AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Compared by identity with TrackInfo2.empty(), so only that exact object
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        shoutcastText = ""
                                + getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null uri counts as not different, so it never triggers a lookup.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing new toasts.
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

    /**
     * -1 resolves the color from the toolbar theme's primary color; if the theme attribute does
     * not resolve, toolbarThemeColor keeps its previous value. The accent is derived from the
     * theme context and the chosen color. The play, pause and stop icons and the title and time
     * texts are tinted with the theme color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarAccentColor = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference order: the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Stores the first fully visible row in this activity's private preferences, along with the
     * playlist's playback state and current index. When no row is fully visible the position is
     * reported as -1 and stored as 0.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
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
     * Only listIndex is read back; a missing value scrolls to row 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only with a bound service and a local list that isSamePlaylist matches against the
     * service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing telephony service is treated as having a radio; only PHONE_TYPE_NONE means there
     * is none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu item does not exist
     * yet, progressWhenReady defers the expansion to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this list. The title is written only when trackTitleView is
     * null, which happens after onStop or playTrackAt cleared it. A playing service restarts the
     * 1000 ms progress loop, removing any queued run first so two loops never run together.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keeps the service's place when a reloaded copy of the same playlist replaces it. If the
     * service's list differs from the current one and is a different playlist altogether, it
     * returns without changes. Otherwise the service's current index is checked against its
     * current item, falling back to finding that item, then its uri, in the new list. The new list
     * gets the service's playback state and is handed to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.LOAD", null, this, Radio100528_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100528_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist object is handed over through the manager's static setLastPlaylist, not through
     * the intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.SAVE", null, this, Radio100528_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100528_playlist.json");
        Radio100528_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a template built from the key and modes, passes the four resource
     * array ids, and asks it to save after expanding. Progress is shown until PLAYLIST_EXPANDED,
     * or an expansion error, hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100528.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100528_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100528/radio_playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100528_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100528_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100528_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100528_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100528_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100528_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps the same adapter. The scroll position is restored every time. With a bound service it
     * then performs a pending auto-play once.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100528));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !sameList).
                // A stopped service always gets the auto-play track. A paused one gets it only
                // when it holds a different list, so a paused session on this same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && ! sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && ! sameList) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, so autoPlayPending stays as it is.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, either a
     * rationale dialog or a direct request is shown, with the ringtone kind as the request code so
     * onRequestPermissionsResult knows what to set. If it is already granted, the sound is set at
     * once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, final int listIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100528.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneForItem(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user first, then opens the system screen that grants write-settings to this
     * package, with request code 50; onActivityResult resumes the flow from there. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int listIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = listIndex;
        String confirmMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Write-settings is a special permission only from API 23 (M); older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order: external storage, a playlist, a valid item, that the item is not a live
     * stream, and, for ringtones, a phone radio. Each failure shows a toast. Otherwise
     * SetRingtoneService does the work and reports back by broadcast.
     */
    private void setRingtoneForItem(final int listIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ( ! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index is set even when no service is bound, so the selection moves
     * regardless. The item comes from the adapter, so without an adapter nothing plays. After
     * starting playback, trackTitleView is cleared so the next syncPlayerUi rewrites the title.
     */
    private void playTrackAt(int listIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(listIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", listIndex);
                startService(intent);
                trackTitleView = null;
                // Without a binding, the play intent itself is used to bind, and
                // onServiceConnected later syncs the UI.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // In case we don't receive another broadcast
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the text is still saved.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and only on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED adopt the manager's last
     * playlist, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Checked against the old playlist before it is replaced. This decides whether the
                // later direct setPlaylist call runs: it needs a bound service that holds no list
                // or holds the same playlist. syncServicePlaylist makes its own separate check.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The new list always starts with repeat OFF and keeps the current shuffle mode.
                // It is then written back to the file through savePlaylistToFile.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio100528_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Same as LOADED, except that nothing is saved here, since startPlaylistExpand asks
            // the manager to save after expanding, and the refresh progress is hidden.
            if ("com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Radio100528_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (! "com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaindiana.Radio100528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant; a missing extra is skipped.
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so events for another
     * station never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs a valid, non-null state name; a null or unknown name throws. After
                // any state the rows are redrawn to show the new state.
                String stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once and resets the time and seek bar to
                    // zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets progress and blanks the title, unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, a real title is replaced by an empty
                // one, matching the Stopped branch above.
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Walks the playlist off the UI thread and brings cache entries in line with the files on disk
     * and with playback. activity must be set before execute, because doInBackground reads its
     * fields directly. The Boolean result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100528 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (! isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            // Runs only with both a playlist and a bound cache service. With a bound audio service
            // it also updates the playing, streaming and paused states; without one it only checks
            // files.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean cachePrefAutoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row matches the current track.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < limit && ! this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Pinned entries are checked first. An unpinned DOWNLOADED entry
                                // whose file is present becomes pinned, and one whose file is
                                // missing becomes NONE.
                                if (cacheItem.pinned) {
                                    // A file counts as present only when the cache
                                    // preference is on, the entry has a non-empty path and the
                                    // file exists. A pinned entry without it is unpinned.
                                    final boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (! fileExists) {
                                        activity.audioCacheService.setCacheItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on. PLAYING
                                // or STREAMING marks on rows that are not the current track of
                                // this playlist are reset to STOPPED.
                                if (cachePrefAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrent || ! sameTrack)) {
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // alone and does not count as a change.
                            if (isCurrent && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Pinned entries whose file
                    // is gone are unpinned, DOWNLOADED entries are pinned or reset to NONE, and
                    // all other entries are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && ! this.isCancelled(); ++j) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // changed stays false when either the playlist or the cache service is missing.
            return changed;
        }
    }
}
