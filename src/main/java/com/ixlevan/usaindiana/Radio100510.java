/*
 * Runs the screen for one radio playlist: it shows the track list, play, pause and stop controls,
 * a title line and a running time, and drives playback by sending intents to a bound AudioService.
 * onCreate either builds the list from resource arrays or asks Radio100510_PlaylistManager to load
 * or expand it. onStart binds the service and registers local broadcast receivers; onStop saves
 * the list, unbinds and unregisters them. The playlist, audioService and the auto-play flags are
 * read and replaced by the receivers, the service connection and the click handlers. Row menus
 * cover sharing, track info dialogs, ringtone setting and cache downloads.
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
 * Activity for the radio playlist screen. It is its own click listener for the control buttons and
 * its own PlaylistAdapter listener, so row taps land in onItemClick, row menus are built in
 * onCreateTrackMenu and their choices arrive in onContextItemSelected. Most state lives in
 * instance fields that the lifecycle methods save, restore and reset, and that the inner receivers
 * read directly.
 */
public class Radio100510 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static helper shared by every instance of this screen; its isReachable(this, "material")
     * answer becomes the result of isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1, meaning not resolved yet. onCreate fills it from StationNames.getStationId,
     * and both share actions pass it to StationNames.getName when no track text is available.
     */
    private int stationId = -1;
    /**
     * Background color for the controls bar, set from onToolbarSwatchReady only when the swatch
     * color is not -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyThemeColors
     * replaces this start value with a color from the toolbar theme or from the swatch.
     */
    private int themeTextColor = 0xdfffffff;
    /**
     * Computed in applyThemeColors as the theme's accent color against themeTextColor, and left
     * equal to themeTextColor when the toolbar theme attribute is missing.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so the reference outlives the
     * unbind in onStop; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested is
     * set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again. onStop resets both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The list shown in the recycler. PlaylistManagerReceiver replaces it when a load or expand
     * finishes, and onServiceConnected swaps in the service's own object when both describe the
     * same playlist, so the screen and the service then change one object.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It chooses
     * loading over building in onCreate, enables the follow-up work in onRestart and the save in
     * onStop, and survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first of
     * refreshPlaylistAdapter or onServiceConnected that sees both a list and a service consumes
     * it, so auto-play starts at most once per launch.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. When set it
     * takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Remembers that refresh progress was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays the request once the item is found. Kept across recreation in
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the player info dialog should be showing. It is saved and restored so onCreate
     * knows a dialog was open, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Obtained in onCreate, before onStart registers any receiver on it; onStop unregisters
     * through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered, so the null checks in onStart and
     * onStop keep a receiver from being registered or unregistered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Ringtone work waiting on a permission dialog or the settings screen: the type code 1, 2 or 3
     * and the list position. -1 in either means nothing is pending, and each outcome path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle, stored even when the view is missing so it can be saved
     * and restored; several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; a tick shows the label when this is true and hides it otherwise.
     */
    private boolean labelBlinkVisible = false;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created once and reused, so a new message replaces the text of the toast on screen instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and the info dialog fallbacks in onPrepareDialog post their work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation as read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType audioPlayerType = PlayerType.STREAM;
    /**
     * Gates for the row menu entries and their handlers. With the values set here,
     * onCreateTrackMenu adds the share entry but not the ringtone, notification or alarm entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item becomes an always-visible action or is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The refresh item, null until the menu is built with needRefreshAction set; while it is null
     * the progress methods fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Found and wired in onCreate; updatePlayPauseButtons looks play and pause up again when null
     * and keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily through findViewById. onStop resets trackTitleView and seekBar to null, and
     * playTrack clears trackTitleView so that updatePlaybackUi writes the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder pendingDialogTask;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null the download and delete actions send intents
     * to AudioCacheService instead, and cancel-download does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Background pass that reconciles each item's cache record with the cache files on disk and
     * with what the audio service is playing. The activity field must be set before execute,
     * because doInBackground reads the activity's fields on the worker thread. It returns whether
     * any record was written, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100510 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by each step that writes a cache record, so the rows are redrawn only when
            // something was written.
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Preferences are read once per pass; a change made during a pass takes effect on
                // the next one.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With a service the pass also corrects playback states and starts queued
                // downloads; without one the branch below runs only the pinned and downloaded file
                // checks.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list the comparison item is
                    // AudioItem.empty(), and every later use of isCurrentItem is also guarded by
                    // playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked before each item, so cancel(true) from onStop ends the pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean itemAvailable = activity.audioCacheService.isCacheItemAvailable(uri);
                            // Items without a cache record skip the file checks and get only the
                            // playback state update further down.
                            if (itemAvailable) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record is checked against its file: caching must be
                                // enabled, fileName must be non-empty, and the file must exist
                                // under getCacheFilePath. If any test fails, setCacheItemFlag(uri,
                                // false) is called and the list counts as changed.
                                if (cacheItem.pinned) {
                                    boolean cacheFileAvailable = cacheEnabled && activity.audioCacheService != null;
                                    if (cacheFileAvailable) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() <= 0) {
                                            cacheFileAvailable = false;
                                        } else {
                                            File fullPath = new File(activity.audioCacheService.getCacheFilePath(fileName));
                                            cacheFileAvailable = fullPath.exists();
                                        }
                                    }
                                    if (!cacheFileAvailable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileAvailable = cacheEnabled && activity.audioCacheService != null;
                                    if (cacheFileAvailable) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() <= 0) {
                                            cacheFileAvailable = false;
                                        } else {
                                            File fullPath = new File(activity.audioCacheService.getCacheFilePath(fileName));
                                            cacheFileAvailable = fullPath.exists();
                                        }
                                    }
                                    if (cacheFileAvailable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued records are downloaded only while auto-download is on,
                                // and only for items that are downloadable and not live streams.
                                if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // Runs whether or not the item has a cache record. The service's
                            // current item of this list becomes STREAMING when isStreaming() is
                            // true and PLAYING otherwise while playing, PAUSED while paused, and
                            // is left alone in any other state. Example: the current item playing
                            // with isStreaming() true ends the pass marked STREAMING.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No service: only the pinned and downloaded file checks run, with the same
                    // rules as in the branch above.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemAvailable = activity.audioCacheService.isCacheItemAvailable(uri);
                            if (itemAvailable) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileAvailable = cacheEnabled && activity.audioCacheService != null;
                                    if (cacheFileAvailable) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() <= 0) {
                                            cacheFileAvailable = false;
                                        } else {
                                            File fullPath = new File(activity.audioCacheService.getCacheFilePath(fileName));
                                            cacheFileAvailable = fullPath.exists();
                                        }
                                    }
                                    if (!cacheFileAvailable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileAvailable = cacheEnabled && activity.audioCacheService != null;
                                    if (cacheFileAvailable) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() <= 0) {
                                            cacheFileAvailable = false;
                                        } else {
                                            File fullPath = new File(activity.audioCacheService.getCacheFilePath(fileName));
                                            cacheFileAvailable = fullPath.exists();
                                        }
                                    }
                                    if (cacheFileAvailable) {
                                        activity.audioCacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so this cast and the unboxing below hold.
            Boolean changed = (Boolean) result;
            // Only a pass that wrote a record refreshes the adapter, and only while the recycler
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the audio service broadcasts registered in onStart and mirrors them on the buttons,
     * the title, the time label and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored; isPlayingThisPlaylist is also false
            // before the service is bound and while no list exists, so those broadcasts are
            // dropped too.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name, so a missing or unknown STATE extra makes
                // it throw.
                AudioService.PlaybackState playbackStateParsed = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackStateParsed) {
                    // Stopped resets the seek bar and the time, shows the play button, ends
                    // blinking and makes the label visible, since a blink tick may have left it
                    // invisible. The title is cleared unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress poll while the service
                        // is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // While paused the time label blinks until another state stops the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    // Preparing already counts as playing for the buttons, so pause is shown while
                    // the track loads; the title takes the service's now-playing text and time and
                    // seek start over at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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
                // Rows are redrawn after each state change so their per-row state follows the
                // player; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when missing, drives the seek bar when one was found and
                // always drives the formatted time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                String displayText = text;
                // An empty or missing text shows no_track. Otherwise, while the player is stopped
                // and the title holds something other than no_track, the title is blanked instead.
                // Example: player stopped, title Track A, new text Track B, result is an empty
                // title.
                if (text == null || text.length() == 0) {
                    displayText = getString(R.string.no_track);
                }
                else {
                    boolean playerStopped = false;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        playerStopped = true;
                    }
                    if (playerStopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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

    /**
     * Receives the playlist manager's results. A finished load or expand replaces the shown list
     * with the manager's current playlist, reapplies the modes, passes the list to the service
     * when the service is on this playlist, and refreshes rows and controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            // Decided against the list shown before the replacement; a service with no playlist at
            // all also counts, so it adopts the new list.
            boolean playingThisPlaylist = false;
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                // Repeat mode is reset to OFF on every load, while shuffle comes from
                // getPlaylistMode, which still reads the outgoing list at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current index is copied into the new list
                    // first, then the adapter refresh, which may start auto-play, works on the
                    // synced list, and only then is the list saved through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls are refreshed for the new list, and the time label blinks again
                    // when the service is paused on this list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED starts an expand from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement as for PLAYLIST_LOADED, but without a save here, since
                // expandPlaylist asked for a save after expanding; the refresh progress stops even
                // when no list came back.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            }
            else if ("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING has an effect, ending
                // the refresh progress. valueOf throws on a name PlaylistStatus does not define.
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a list. When the service has no list yet, the
        // new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // The comparison uses the playlist field, which the receivers have already set to
                // newPlaylist. When equal, only the playback state is copied. When the service
                // holds a different playlist, the method returns early and the service keeps its
                // own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise that item is searched in the new list, first as an object
                    // and then by uri. Example: the service says index 4 but its current item sits
                    // at 2 in the new list, so 2 is used.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copied so the rows can show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after this call, so the layout must already be in place when
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100510_activity_title);

        // The controls are inflated into the stub; NO_ID leaves the inflated root with the id from
        // its own layout, and the stub is hidden if inflate returns null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View content = musicControls.inflate();
            if (content == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; their clicks go to onClick.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here, in the receivers and in playTrack, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station id as not yet resolved.
        if (stationId == -1) {
            // Resolved once per instance; used for the share fallback text.
            stationId = StationNames.getStationId(this);
        }

        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote. A pending track info item means its info was
        // still loading, so it counts as showing info just like an open info dialog.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is put back before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is allowed only on a fresh start not opened from a notification. Example: no
        // saved state and no fromNotification extra gives true; a recreation after rotation has
        // saved state and gives false; fromNotification true gives false.
        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver. Otherwise an expandable list is loaded from its
        // saved file and a plain one is built here from the resource arrays.
        if (!Radio100510_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100510_track_types, R.array.Radio100510_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, 24 hours, in the normal case, and 0 when an info dialog
                // was open or loading. Example: showingTrackInfo false and showingInfo false give
                // 86400000.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // A plain list is built synchronously from the four resource arrays under a fixed
                // key, with the current shuffle mode and repeat OFF, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100510/radio_playlist_10";
                Playlist.PlaylistExpander configured = expander.withResources(this,
                        R.array.Radio100510_track_files,
                        R.array.Radio100510_track_titles,
                        R.array.Radio100510_track_descriptions,
                        R.array.Radio100510_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getPlaylistMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags stand; only a fresh start recomputes whether the list
            // is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100510_track_types, R.array.Radio100510_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the progress display for an expand already running; if the menu is not built
            // yet this only sets startProgressWhenReady.
            if (Radio100510_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad loads into the same container
        // again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track if screen rotates
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read only when a default display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means the colors are read from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls and texts. An argument of -1 means the color comes from the toolbar
     * theme; any other value, such as the title color from onToolbarSwatchReady, is used directly.
     * toolbarTextColor is derived afterwards from the theme's accent.
     */
    private void applyThemeColors(int initialColor) {
        // Get theme texts color
        if (initialColor == -1) {
            int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // 0 means the theme lacks the attribute, so the earlier themeTextColor stays.
            if (toolbarAttr != 0) {
                Context resId = ThemeUtils.getThemedContext(this, toolbarAttr);
                themeTextColor = ThemeUtils.getPrimaryColor(resId);
            }
        } else {
            themeTextColor = initialColor;
        }
        // Get contrasting color for buttons and indicators
        toolbarTextColor = themeTextColor;
        int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            Context themeRes = ThemeUtils.getThemedContext(this, toolbarAttr);
            toolbarTextColor = ThemeUtils.getAccentColor(themeRes, themeTextColor);
        }
        // Apply colors
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        if (play != null) {
            play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(themeTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while the service is on this
     * list; otherwise nothing changes.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written here only after trackTitleView was cleared, which onStop
                // and playTrack do; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single progress chain on the label even when this
                    // method runs again while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The caller's flag counts only when the service is on this list, so playback of another list
     * shows the play button here. Exactly one of play and pause ends up visible when both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the service or the list is missing; otherwise Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are skipped.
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
     * Binds the audio service, registers the three local receivers and then refreshes the
     * controls. audioService survives onStop, so on a restart this refresh still uses the earlier
     * reference until the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100510.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's status picks the follow-up: EXPANDED starts a new
        // expand, SAVED reloads the saved file with the 86400000 ms max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and current track go to preferences on each pause so restoreListPosition
        // can scroll back later.
        saveListState();
        // retainingConfig stays true only between a retain call and the next pause.
        retainingConfig = false;
    }

    /**
     * Undoes what onStart set up, in this order: the list is saved, the cache pass is cancelled,
     * the service is unbound, the receivers are removed, blinking and the progress chain stop,
     * cached views are dropped and the refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save overlaps that work.
        if (playlistExpandable && !Radio100510_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only the flags are reset; audioService is kept, and the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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
        // The label is made visible so a stop during a blink does not leave it hidden, and the
        // progress chain posted on the label is removed.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropped so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled and references dropped before the base class
        // finishes.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror those read in onCreate. The info dialog's scroll offset is read live and
        // written only while the dialog shows; when the key is absent onCreate reads 0.
        if  (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onToolbarSwatchReady(int color, int titleTextPrimaryColor) {
        // -1 means no swatch color, so the controls bar keeps its background; the text color is
        // applied either way.
        if (color != -1) {
            toolbarColor = color;
            // After inflation the stub is gone, so this finds the controls only if the
            // radio_controls root carries this id; otherwise nothing is painted.
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextPrimaryColor);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the menu from radio_list_options_menu, then trims it: share becomes an always-visible
     * action or is removed, and refresh is kept and remembered only when needRefreshAction is set,
     * replaying any progress request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The shuffle entries leave handled false, so after the mode is set the base class also
        // receives them; the repeat entries count as handled only when a list exists.
        switch (id) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop goes through startService with the service's own stop action and class.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text starts from the service's now-playing text with a remote item's uri
            // appended; without a service track it falls back to the list's current item, and
            // finally to the station name. Example: now-playing text T and a remote current item
            // give listening_to(T), a space, then the uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem item1 = null;
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        title = item1.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + title;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the listening_to text for an item: the title with any of artist, album and year in
     * parentheses, joined by commas, then the uri for remote items. Example: title Blue, no
     * artist, album Live gives Blue (Live); adding artist Band gives Blue (Band, Live).
     */
    private String getNowPlayingText(AudioItem item) {
        String resultText = "";
        if (item != null) {
            String title = item.title;
            // Without a title the uri stands alone, with no parentheses and no second copy of the
            // uri.
            if (title == null || title.length() == 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    resultText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                resultText = title;
                // A remote item's uri is appended after a space.
                boolean showUri = item.isRemote();
                if (showUri) {
                    title = item.uri;
                    if (resultText.length() > 0) {
                        resultText = resultText + " ";
                    }
                    resultText = resultText + title;
                }
            }
        }
        // The result always goes through the listening_to format, even when resultText stayed
        // empty, as for a null item.
        return getString(R.string.listening_to, resultText);
    }

    /**
     * Starts an expand in Radio100510_PlaylistManager. A list built from the key and modes alone
     * becomes the manager's current playlist first; the resource arrays travel as intent extras
     * instead, and the manager is asked to save to Radio100510_playlist.json afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100510_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100510/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();
        // PlaylistManagerReceiver later reads the result back through getCurrentPlaylist.
        Radio100510_PlaylistManager.setCurrentPlaylist(expanded);

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100510_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100510_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100510_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100510_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100510_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // collapses it.
        startRefreshProgress();
    }

    /**
     * Shows the current list in the recycler, creating the adapter on first use and swapping its
     * list afterwards, then scrolls to the saved row.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100510);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play waits until both a list and a service exist; whichever of this method and
        // onServiceConnected first sees both consumes the request.
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;

            // Example: the launch intent had AutoPlayTrack 2 and the service is stopped, so track
            // 2 plays; if the service is playing, nothing starts, but the request is still
            // cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playingThisPlaylist), because && binds
                // tighter than ||.
                startPlaying = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                if (startPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Without an explicit track, track 0 plays under the same condition.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                if (startPlaying) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load Radio100510_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.LOAD", null, this, Radio100510_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100510_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when track info is ready. The task fields are cleared at once and the dialog work is
     * posted to handler: the loading dialog is removed, the fields are filled, the scroll offset
     * is reset and the info dialog is shown, which runs onPrepareDialog to fill its views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentInfoTask = null;
        pendingTrackItem = null;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(FILE_INFO_DIALOG_ID);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(PLAYER_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With stream info, the title gains the stream's song title after an
     * empty line and the shoutcast text lists status, listeners, peak, maximum and bitrate on
     * separate lines. Example: item title T and song title S give T, an empty line, then S.
     * Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, and with it the item title alone is used.
        if (info != null && info != TrackInfo2.empty()) {
            String linebreak = System.getProperty("line.separator");
            String streamTitle = info.getSongTitle();
            trackInfoTitle = streamTitle.length() > 0 ? item.title + linebreak + linebreak + streamTitle : item.title;
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + linebreak
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + linebreak
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + linebreak
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + linebreak
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; while lastBad7Html is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String inUri) {
        return inUri != null && !inUri.equals(lastBad7Html);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The shown list is handed to the service first, so the service plays this list at its
            // current index, or at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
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
                // On the service's list, previous and next are sent to the service; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it starts from
                // OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and always drops a recorded request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the shown list as the manager's current playlist, then starts the SAVE action for
     * Radio100510_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100510.PlaylistManager.action.SAVE", null, this, Radio100510_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100510_playlist.json");
        Radio100510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, or 0 when none is fully visible.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // playbackState must be non-null here, since name() is called on it.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListState, or the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Makes index the current track and asks the service to play it. Nothing is sent when the
     * adapter has no item at that index or audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play is turned off on the service before the explicit play request.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so updatePlaybackUi writes the title again.
                trackTitleView = null;

                // Without a live binding the same play intent is used to bind, and
                // onServiceConnected refreshes the controls; with one they are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * On connect, stores the service, refreshes the controls, restarts blinking for a paused
     * player, settles which list object both sides use, and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceReference; the later steps check it for
            // null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding a non-empty list of the same playlist wins, and the screen
                    // adopts that object; a service with no list or an empty one receives the
                    // screen's list. A non-empty different list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

                    // As in refreshPlaylistAdapter, this starts only when the service is stopped,
                    // or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // The explicit track comes first, then track 0 for a fresh launch; both
                    // requests are cleared even when playback does not start.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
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
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat and starts a merge from
     * Radio100510_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100510_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingDialogTask = null;
        }
    };

    // Context menu methods

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; otherwise any phone type but
        // PHONE_TYPE_NONE counts as phone service.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a list, a valid item, not a live stream, and
        // phone service for the ringtone type. Each failure shows a toast; success hands the item,
        // the list folder and the type to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Build.VERSION_CODES.M there is no runtime check, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // Remembers the request before asking. OK opens the system screen for managing write
        // settings with request code 50, and onActivityResult resumes from there; any other button
        // or a cancel drops the request.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The type code doubles as the permission request code, so 1, 2 and 3 come back to
        // onRequestPermissionsResult and map to ringtone, notification and alarm. When a rationale
        // is due, the user confirms before the request is made.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100510.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1, 2 and 3 do nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Completes a storage permission request from setRingtoneWithPermission with the
        // remembered track index; a denied or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        // onCreateTrackMenu adds each entry with the action as group id and the list position as
        // item id, so both are read back here; item id -1 and unknown groups go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int index = itemId;
        int groupId = item.getGroupId();
        switch (groupId) {

            // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only when
            // allowed. Without write-settings access the user is sent to settings first; otherwise
            // storage permission is checked next.
            case 1: {
                // Set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Share
                Intent shareIntent = null;
                // A null shareIntent after these checks means a toast was shown instead.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = getNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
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
            }
            case 6: {
                // Get track info (stream or file)
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // Stores the item and opens the loading dialog; onPrepareDialog then
                        // starts the matching info task for it.
                        pendingTrackItem = infoItem;
                        showDialog(FILE_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            // Download and play: a PLAY intent for AudioService carries the track index, player
            // type, playlist id, manager prefix, title and a PendingIntent that loads the saved
            // list. It is wrapped in a PendingIntent for the download. Each PendingIntent takes
            // its own IdGenerator request code, so the two stay distinct.
            case 11: {
                // Download and play (file)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Items that are not downloadable, or are live streams, are skipped
                        // without a message.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoPlayIntent = null;
                            int autoPlayRequestCode = IdGenerator.next();
                            Playlist theList = playlist;
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (theList != null) {
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", theList.id);
                            }
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100510_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", trackTitle);
                            }
                            Intent playlistIntent = Radio100510_PlaylistManager.createLoadIntent(this, "Radio100510_playlist.json");
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, serviceIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download file
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null) {
                        // A plain download under the same downloadable and not-live check; without
                        // the bound service a DOWNLOAD intent with autoplay off is sent.
                        if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileDefault(downloadItem.uri);
                            } else {
                                intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                // Play track
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause playback
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service is on this playlist and
                    // isCurrentIndex accepts the position.
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingThisTrack = playingThisTrack ? playlist.isCurrentIndex(index) : false;
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop playback
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingThisTrack = playingThisTrack ? playlist.isCurrentIndex(index) : false;
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Reset playback
                if (audioService != null && playlist != null) {
                    // On the current row of the service's list the player is released and the
                    // row's cache size is zeroed; other rows only get the cache size zeroed, and
                    // only while the cache service is bound. The rows are redrawn when either
                    // happened.
                    boolean stopped = false;
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingThisPlaylist = playingThisPlaylist ? playlist.isCurrentIndex(index) : false;
                    if (playingThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(index), 0);
                        }
                        stopped = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(index), 0);
                            stopped = true;
                        }
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cache file
                if (playlist != null) {
                    // The cached file is deleted through the bound service, or with a DELETE
                    // intent otherwise.
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(deleteItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu. Each entry uses the action as group id and the position
        // as item id for onContextItemSelected; the info entry needs a non-null item and the
        // ringtone entry also needs phone service.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            // Falls back in order: the shown list's shuffle mode, then the service's, then
            // SEQUENTIAL.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {

        // Sets the mode on both the shown list and the service's list, which can be the same
        // object, stores its name under PLAYLIST_MODE and shows the optional feedback.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {

        // Tells the service, sets the shown list, stores the name under REPEAT_MODE and shows the
        // optional feedback.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file that saveListState uses.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Ids for the managed dialogs: 2 shows the track info, 3 is the loading spinner while it is
     * fetched.
     */
    static final int PLAYER_INFO_DIALOG_ID = 2;
    static final int FILE_INFO_DIALOG_ID = 3;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Dialog contents filled by applyTrackInfo and carried across recreation in the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the loading dialog waits.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentInfoTask;
    /**
     * volatile so a write on another thread is seen by readers on this one; onCreate restores it
     * and isNewBadHtml compares against it.
     */
    volatile String lastBad7Html;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog infoDialog;
        // The info dialog clears showingTrackInfo on OK or cancel. The loading dialog is an
        // indeterminate spinner whose cancel stops the task and removes the dialog, so its next
        // show creates it afresh.
        switch (id) {
            case PLAYER_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case FILE_INFO_DIALOG_ID: {
                infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task, cancelling only closes the spinner and leaves
                        // pendingTrackItem set.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(FILE_INFO_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView shoutcastText;
        TextView descriptionText;
        View titleHeading;
        View titleLine;
        View artistHeading;
        View artistLine;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        View descriptionHeading;
        View descriptionLine;
        String description;
        // For the info dialog, each field's heading, line and text are shown together when the
        // value is non-empty and hidden together otherwise; the title falls back to
        // track_has_no_title.
        switch (id) {
            case PLAYER_INFO_DIALOG_ID: {
                // Fields are filled only while showingTrackInfo is true and the content view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        String shoutcast = trackInfoShoutcast;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcast);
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        description = trackInfoDescription;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(description);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied on a later loop
                                // pass, after the new text is set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            }
            case FILE_INFO_DIALOG_ID: {
                // Starts fetching info for pendingTrackItem. Live streams use StreamInfoTask
                // unless isNewBadHtml rejects the uri, in which case empty info shows at once;
                // assets use AssetInfoTask on an opened descriptor; anything else uses
                // RemoteInfoTask. With no item, a Radio100510$18 built with this activity is
                // posted.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Radio100510$15 listener = new Radio100510$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio100510$16 listener = new Radio100510$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // The asset path is the folder plus the uri. Example: uri
                                // track.mp3 with the fallback folder gives
                                // Radio100510/radio_playlist_10/track.mp3; a null or empty folder
                                // leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : "Radio100510/radio_playlist_10";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // If the asset cannot be opened, the task and item are dropped and
                                // a Radio100510$17 built with this activity and the item is
                                // posted.
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                Handler h = handler;
                                if (h != null) {
                                    h.post(new Radio100510$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio100510$18(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Request code 50 is the settings screen opened by requestWriteSettingsPermission.
                // If access is now granted and a request is pending, the ringtone flow resumes at
                // the storage permission step; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String buildEventName() {
        // Always returns radio_event.
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Toggles the time label on each tick while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
                int visibility = labelBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label. Each
     * run reschedules itself only while isPlaying() is true, on the seek bar when one exists and
     * on the label otherwise, so the chain ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

}
