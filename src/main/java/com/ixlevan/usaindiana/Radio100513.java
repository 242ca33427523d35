/*
 * Shows a radio station's playlist in a RecyclerView, with play, pause and stop controls that
 * drive a bound AudioService, and keeps the list in step with that service and with a playlist
 * manager service. onCreate either builds the playlist directly from resource arrays or, for
 * expandable playlists, asks Radio100513_PlaylistManager to load a saved file. The manager returns
 * results through a static shared playlist and local broadcasts caught by PlaylistManagerReceiver.
 * onStart binds the audio service and registers the receivers, and onStop unbinds, unregisters and
 * saves the playlist, so the two must stay paired. A per-track context menu drives track-info
 * dialogs, sharing, cache downloads and a permission-gated ringtone flow.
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
 * Acts as the click listener for the control buttons and as the item-click and track-menu listener
 * for the PlaylistAdapter, so list rows and buttons call back into this one object.
 */
public class Radio100513
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Lowercases the fixed class label and appends a suffix, so the result is always
     * "radio_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100513_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string-array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the station has not been resolved yet; onCreate fills it from StationNames, and the
     * share actions use it to name the station when no track text is available.
     */
    int stationId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Obtained in onCreate, and all three receivers register on it in onStart, so onCreate must
     * have run before onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only when a toolbar swatch colour arrives, and then used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Cancelled and cleared in onStop so a sync that is still running stops walking the playlist
     * once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the music_controls stub, the recycler view and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * These codes serve both as permission-request codes and as the values held in
     * pendingRequestCode; setRingtoneWithPermission and onRequestPermissionsResult switch on them
     * to pick the ringtone type.
     */
    private static final int REQUEST_SELECT_RINGTONE = 1;
    private static final int REQUEST_SELECT_NOTIFICATION = 2;
    private static final int REQUEST_SELECT_ALARM = 3;

    /**
     * Context menu entries use these as group ids, while the item id carries the track index;
     * handleContextItem switches on the group id and reads the index from the item id.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_FOREGROUND = 11;
    private static final int CONTEXT_DOWNLOAD_BACKGROUND = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_CACHED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_STOP_AND_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it, and it is
     * kept apart from 1 to 3 so it cannot be mistaken for a ringtone request.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Ids for the activity-managed dialogs, shared by showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_QUERY = 3;

    /**
     * The single file name passed to the playlist manager for loading, saving and expanding, so
     * all three operations act on the same file.
     */
    private static final String PLAYLIST_FILE = "Radio100513_playlist.json";
    /**
     * True while the track-info dialog is open; it is saved in the instance state, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold exactly the text the info dialog shows; they are set before
     * showDialog and saved and restored across recreation so onPrepareDialog can refill a restored
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is outstanding, and it is
     * saved as "GettingTrackInfo" so onCreate knows a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll offset of the info dialog, read live in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's child views.
     */
    View trackInfoView;
    /**
     * Holds the URL of the last live stream whose info lookup failed with code -3 or -1;
     * isNewBadUrl compares against it so that stream's info is not fetched again, and it is
     * carried across recreation in the saved state.
     */
    volatile String lastBad7Html;
    /**
     * As initialised, the ringtone, notification and alarm entries are left out of the track menu
     * and ignored in handleContextItem, while sharing is offered.
     */
    private boolean ringtoneAvailable = false;
    private boolean notificationAvailable = false;
    private boolean alarmAvailable = false;
    private boolean shareAvailable = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share action in the toolbar or removes it.
     */
    private boolean showShareAction = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The activity's own playlist. It is replaced by the service's instance on connect when both
     * are the same playlist, and by the manager's shared playlist when a load or expansion
     * finishes.
     */
    private Playlist playlist;
    /**
     * The last title shown, kept even when the title view is missing so it survives in the saved
     * state as "StatusText".
     */
    private String currentTitle;
    /**
     * Whether the resource tracks must be expanded through the playlist manager; it selects the
     * load path in onCreate, keeps the refresh menu item, and triggers saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Defaults to STREAM and is replaced in onStart by the player type stored in
     * PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Resolves the shuffle mode from the activity's playlist first, then from the service's, and
     * falls back to SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else {
            return mode;
        }
    }

    /**
     * One private preferences file with a fixed name holds the persisted shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist so the two
     * agree, stores the enum name under PLAYLIST_MODE, and shows a toast only when a non-empty
     * message is given; the options menu passes null so its changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat mode, but updates the service through setRepeatMode
     * instead of changing its playlist field, and stores the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses a single Toast, created lazily with empty text, so each new message updates that
     * toast; null or empty messages are ignored.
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
     * Treats a missing TelephonyManager as a phone, and otherwise reports a phone only when the
     * phone type is not PHONE_TYPE_NONE; the ringtone option and the ringtone path depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int phoneType = manager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Initial colour values used until applyColorTheme runs in onCreate.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * of onServiceConnected or refreshPlaylistView first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private Toast toast = null;

    /**
     * Records a refresh spin that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spin once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable and is saved in the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder pendingTask;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding twice;
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service object, so
            // the activity calls the service's methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first so the screen reflects the service's current state
            // before the playlists are reconciled.
            updatePlaybackUi();

            // A service that is paused on this playlist resumes the blinking time display that
            // signals the pause.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the playlists: if the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance and its current position; if
            // the service holds none or an empty one, it is given the activity's list. A different
            // non-empty list is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so a service paused on this same list is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over the default first-track
                // auto-play, and both requests are cleared whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A fresh launch without an explicit track plays track 0, again only when
                // canAutoPlay holds.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder unwrapping as for the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is set as current before this activity's own cache file is
            // loaded for merging.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100513_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the cache connection also drops any pending task held for it.
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the service, the activity's playlist and a matching service playlist all
     * exist; receivers and UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false for a missing cache service or a null or empty name; otherwise it checks that
     * a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Makes the service use the freshly loaded playlist, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list equals the activity's list, the index transfer is
                // skipped and only the playback state is copied; when it is a different playlist
                // from the new one, the method returns and leaves the service's list untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's current index, but if that is -1 or its item
                    // no longer matches what the service is playing, searches the new list for the
                    // playing item, first by item and then by its uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            // No playing item means no index to carry over.
                            index = -1;
                        }
                    }
                    // An index that does not exist in the new list is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list shows whether its current
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no list and when the lists matched, so in both
            // cases the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each tick shows or hides the elapsed-time text and flips blinkVisible; the timer runs while
     * playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time text and the next one shows it again.
     */
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so a stop that lands on the hidden phase does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily, because onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Updates the seek bar and time text once and reposts itself every 1000 ms only while the
     * service is playing; once playback stops the loop ends, and onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            else {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the time text falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the repost is
                    // scheduled on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * From API 23 (M) writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; older releases always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Remember which ringtone request and track are waiting on a permission dialog or the settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * is valid, then refuses live streams and refuses a ringtone on a device without telephony;
     * otherwise SetRingtoneService receives the item, its folder and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            }
            else {
                // An out-of-range index leaves item null and ends here.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is fetched only when the
     * title view field is null, which playTrack and onStop arrange so the next update refreshes
     * it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one progress updater queued, so
                    // repeated calls do not stack several one-second loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100513_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout is inflated into the stub; with NO_ID as the inflated id
            // the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and wired to this activity's onClick.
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
        // The recycler view is required here; the list is laid out vertically by a
        // LinearLayoutManager kept in a field for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean trackInfoPending = false;

        // Restores the dialog text, the interrupted lookup, the title and the refresh flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            // Restores whether a refresh spin was waiting for the menu and whether the refresh
            // item should exist.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Reads which track to auto-play, -1 for none, and whether the launch came from a
            // notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default auto-play is wanted only on a fresh launch that did not come from a
        // notification, so recreation after rotation or a notification tap never restarts
        // playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; the result
        // will arrive through PlaylistManagerReceiver. Expandability is only recomputed on a fresh
        // start, because otherwise it was restored above.
        if (Radio100513_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100513_track_types,
                        R.array.Radio100513_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio100513_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100513_track_types,
                    R.array.Radio100513_track_files);
            // 24 × 3600 × 1000 gives 86,400,000 ms, a one-day maximum age for the saved playlist
            // file; it drops to 0 when the track-info dialog is showing or a lookup was
            // interrupted.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 24L * 3600L * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built directly from the resource arrays, with the
                // same key, source, shuffle, repeat and owner settings that expandPlaylist uses,
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100513/radio_playlist_13";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio100513_track_files,
                        R.array.Radio100513_track_titles,
                        R.array.Radio100513_track_descriptions,
                        R.array.Radio100513_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = shuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);
        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no text colour is known yet, so the theme colours come from the toolbar theme
        // until a swatch arrives.
        applyColorTheme(-1);
    }

    private int lastRotation = -1;
    /**
     * Set in onCreate and cleared once an auto-play decision has been made with both a playlist
     * and a service available.
     */
    private boolean autoPlayPending;

    /**
     * The manager reads the playlist from the static shared slot, so the slot is filled before the
     * service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100513.PlaylistManager.action.SAVE",
                null, this, Radio100513_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio100513_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist, then restores
     * the saved scroll position and applies any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio100513));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected: play only when the service is stopped or
            // paused on a different playlist, and clear the request either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending default auto-play there is nothing more to do, so
                // autoPlayPending stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background, while the text
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * A text colour of -1 is replaced by the primary colour of the toolbar theme; if that
     * attribute is absent, accentColor keeps its earlier value. Play, pause and stop icons are
     * tinted with SRC_IN and the title and time texts recoloured with the accent colour.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = textColor;
            }
        }
        else {
            this.accentColor = textColor;
        }

        // tintColor starts as the accent colour and becomes the toolbar theme's accent colour when
        // that theme exists, with the accent colour passed as its fallback.
        tintColor = this.accentColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the time view up lazily, because onStop clears the title and seek bar fields and the
     * view may not exist yet.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the title before touching the view, so the saved state keeps it even when no title
     * view exists.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the playlist file, treating a file older than maxAge milliseconds
     * according to the manager's own rule; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100513.PlaylistManager.action.LOAD",
                null, this, Radio100513_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state, which setAsRingtone requires.
     */
    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Stores the request first so the asynchronous permission paths can resume it. Without
     * WRITE_EXTERNAL_STORAGE the rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult continues later; with it the matching ringtone type is set at
     * once and the pending values cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so the
                                        // permission result comes back with the ringtone code that
                                        // onRequestPermissionsResult expects.
                                        ActivityCompat.requestPermissions(Radio100513.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Declining through the negative button drops the pending
                                    // request, just as cancelling the dialog does.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // With no rationale needed, the system prompt is shown directly, using the ringtone
            // request code as the permission code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SELECT_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SELECT_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why write-settings access is needed; OK opens the system
     * screen for this app's package, and onActivityResult resumes the request if access was
     * granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells OK apart from Cancel by BUTTON_POSITIVE;
     * dismissing with back or outside the dialog goes to the cancel listener.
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
     * Sets the playlist cursor, then fetches the item through the adapter; nothing more happens
     * without an item or a service. Otherwise the service gets the playlist and a play action with
     * the index, started so it outlives the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi look it up again and show
            // the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only when asked and this playlist is the one playing; the play and
     * pause buttons always swap visibility.
     */
    private void updatePlayButtons(boolean showPause) {
        boolean myPaused = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(myPaused ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(myPaused ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With the refresh item present its action view is expanded to show progress; otherwise the
     * request is remembered so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Puts a fresh, unexpanded playlist in the shared slot and sends the manager the resource ids
     * and file name, asking it to save after expanding; the result comes back as PLAYLIST_EXPANDED
     * or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100513.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100513_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100513/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100513_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100513_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100513_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100513_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100513_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * restart the spin.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * True when the url is not null and differs from the last failed one; for example, after a
     * lookup of stream "x" fails, the next info request for "x" gets false and shows empty info
     * without another fetch.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBad7Html)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Clears the lookup state at once, then builds the dialog text on the main thread through
     * mainHandler, because lookup callbacks may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_QUERY);

                    // With no usable info the dialog shows only the item's title and no statistics
                    // block.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title goes two line separators below the station title, for
                        // example "Station", a blank line, then "Song".
                        final String NL = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the statistics block one line each: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        StringBuilder builder = new StringBuilder()
                                .append(getString(
                                        trackInfo.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline))
                                .append(NL)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners))
                                .append(NL)
                                .append(getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners))
                                .append(NL)
                                .append(getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners))
                                .append(NL)
                                .append(getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    // Live streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time and
                    // refills it through onPrepareDialog every time.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // The info dialog is refilled on every show from the trackInfo fields; the query dialog
        // starts the lookup each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filling only while showingTrackInfo is set stops a restored dialog from being
                // filled after the user has already closed it.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title falls back to the track_has_no_title
                            // string.
                            String info = trackInfoTitle;
                            if (info == null || info.length() <= 0) {
                                info = getString(R.string.track_has_no_title);
                            }
                            textView.setText(info);
                        }

                        // Each optional section's heading, divider line and text are shown or
                        // hidden together, and only a non-empty value shows them.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album section, following the same show-or-hide rule as the artist
                        // section.
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year section, following the same rule.
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Stream statistics section, following the same rule.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description section; only this branch restores the saved scroll
                        // position.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the dialog has been
                                    // laid out, when the ScrollView knows how tall its content is.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_QUERY: {
                // pendingTrackItem is restored in onCreate from saved state. When it is null there
                // is nothing to look up: the progress dialog is removed and a toast shown on a
                // later main-loop turn rather than inside this callback.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_QUERY);
                                Toast.makeText(Radio100513.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else {
                    // A live stream is queried only if its url is not the last one that failed;
                    // otherwise the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            // Kept as pending so an interrupted lookup is recorded in the saved
                            // state.
                            pendingTrackItem = item;
                            StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A server without a status page is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBad7Html = url;
                                    }
                                }
                            };
                            // The task is remembered so cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Files and remote tracks get their title, artist, album and year from the
                        // track itself rather than from a stream status page.
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result leaves the title null, which then falls back to
                                // the item's title, and sets the other fields to empty strings so
                                // their sections are hidden.
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                // The task and pending item are cleared before posting, so the
                                // state looks finished as soon as the result has arrived.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_QUERY);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled tracks are opened as asset file descriptors and handed to an
                        // AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist's folder when it
                                // is set. For example folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                String directory = playlist != null ? playlist.folder : "Radio100513/radio_playlist_13";
                                if (directory != null && !"".equals(directory)) {
                                    uri = directory + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing, and the catch below then removes the
                                // progress dialog and shows an error.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_QUERY);
                                            Toast.makeText(
                                                    Radio100513.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other non-live track is looked up from its uri by a
                            // RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_QUERY: {
                // An indeterminate progress dialog; cancelling it cancels the running lookup and
                // removes the dialog so the next query creates it afresh.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // The cancel listener acts only while a lookup task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_QUERY);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dlg, int btn) {
                                        // Both OK and cancel clear the flag, so a closed dialog is
                                        // not refilled after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        else {
            switch (view.getId()) {
                case R.id.play:
                    // Hands the activity's playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int position = 0;
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        Radio100513.getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist the service moves tracks; otherwise
                    // only the activity's own cursor moves and the list is redrawn to show it.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same split as previous: the service moves when it plays this playlist, otherwise
                // the local cursor advances as a manual step.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
                case R.id.indicator_shuffle:
                    if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
                    // the activity's playlist or from OFF when there is none.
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
                    }
                    break;
            }
        }
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        Radio100513.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Created while the activity is being constructed on the main thread, so every runnable posted
     * to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Cancels a running lookup before destruction so its callback cannot open a dialog for a
     * finished activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and player state each time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        isRetaining = false;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean isRetaining;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the same keys that onCreate reads back; the dialog's scroll offset is taken live from
     * its ScrollView while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the player type from PodcastPreferences on every start.
        playMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the START intent carries the same
        // player type 3 used elsewhere in this activity.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so a start-stop cycle never registers a receiver twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with whatever the service did while the activity was
        // stopped.
        updatePlaybackUi();
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, in this
     * activity's private preferences, plus the playlist's playback state name and current index
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Marks the following teardown as a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scrolls back to the saved row, defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shows the share action with its icon or removes it, keeps the refresh item only when
     * needRefresh is set, and starts a refresh spin that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the content ad in the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write-settings screen resumes the pending ringtone request at the
     * storage-permission step if access was granted, and drops it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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
     * For expandable playlists only: an EXPANDED status re-runs the expansion, and a SAVED status
     * reloads the file with the same one-day maximum age (86,400,000 ms) used in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart in reverse: saves the playlist unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters every receiver and stops the blink, progress and refresh
     * animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio100513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views forces fresh lookups after restart, and a null title view
        // makes updatePlaybackUi fetch the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Builds the menu only for a valid index; each entry uses its action as the group id and the
     * track index as the item id, which handleContextItem reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAvailable && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAvailable) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAvailable) {
                menu.add(CONTEXT_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAvailable) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes to the superclass; every recognised group
     * returns true.
     */
    private boolean handleContextItem(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The lookup itself starts in onPrepareDialog of the query dialog, which reads the
            // item from pendingTrackItem.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_TRACK_QUERY);
                    }
                }
                break;

            // Alarm, notification and ringtone all ask for write-settings access first and then
            // for storage permission inside setRingtoneWithPermission.
            case CONTEXT_SET_ALARM_SOUND:
                if (alarmAvailable) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SELECT_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SELECT_ALARM, index);
                    }
                }
                break;

            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationAvailable) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SELECT_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SELECT_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_SET_RINGTONE:
                if (ringtoneAvailable) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SELECT_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SELECT_RINGTONE, index);
                    }
                }
                break;

            // Shares a plain-text message built from the selected item's title, tags and uri, with
            // an error toast when the item or playlist is missing.
            case CONTEXT_SHARE:
                if (shareAvailable) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String message = buildNowPlayingText(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Only downloadable, non-live items are cached. A PLAY intent for this track is
            // wrapped in a PendingIntent and handed to the cache, along with a PendingIntent that
            // reloads the playlist file, so playback can start once the download completes.
            case CONTEXT_DOWNLOAD_FOREGROUND:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator gives each download its own
                        // PendingIntent, since PendingIntents with the same code and intent would
                        // otherwise be treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String itemTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100513_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio100513_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        PendingIntent loadPendingIntent
                                = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // With the cache service connected the download is started directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same data.
                            if (cacheService != null) {
                                cacheService.downloadFile(cacheItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            Radio100513.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Background downloads use the same eligibility test but never auto-play.
            case CONTEXT_DOWNLOAD_BACKGROUND:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFileDefault(cacheItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; without one nothing happens.
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            // Removes the cached file directly through the service when connected, or through a
            // DELETE intent otherwise.
            case CONTEXT_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCacheFile(cacheItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_CACHED:
                playTrack(index);

                Radio100513.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing.
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            // For the current track, releases the player and zeroes its cache size; for any other
            // track it only zeroes the cache size, and only when the cache service is connected.
            // The list is redrawn when anything changed.
            case CONTEXT_STOP_AND_REMOVE_FROM_CACHE:
                if (audioService != null
                        && playlist != null) {
                    boolean updated = false;
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
    public boolean onContextItemSelected(MenuItem item) {
        return handleContextItem(item);
    }

    /**
     * Handled actions return true; the shuffle items leave handled false, so
     * super.onOptionsItemSelected receives them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                Radio100513.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This screen has no current-track view to jump to, so the action only shows a
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is empty or the no_track string,
            // appending the uri of a remote item; otherwise uses the playlist's current item, and
            // finally falls back to the station's name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing. A title "T" with artist "A" and year "Y" but no album gives "T
     * (A, Y)", a remote item appends a space and its uri, and an item without a title uses its uri
     * alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                message = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * A grant continues the remembered ringtone request for the stored track; the pending values
     * are cleared afterwards whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SELECT_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SELECT_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SELECT_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState, since valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero; Stopped resets everything and clears the title unless it is already
                    // no_track; Playing refreshes the controls; Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (currentTitle != null
                                && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the list after every state change so each row's playing or paused
                // indicator matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track string, and while the service is stopped any
                // other title is blanked unless no_track is already shown.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (currentTitle != null
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMsg = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the playlist manager's results; load and expand results arrive as a static shared
     * playlist that replaces the activity's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist sharedPlaylist;
            boolean sameAsServicePlaylist = true;
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the flag stays true only when a service
                // exists and its playlist is null or the same as the activity's old one, which
                // also guarantees audioService is non-null when it is used below.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the loaded list inherits the old list's
                // shuffle mode while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                sharedPlaylist = Radio100513_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back to the file straight away.
                    savePlaylistFile();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls and resumes blinking when the service is paused on
                    // the reloaded list.
                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded falls back to expanding the playlist from
                // resources.
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list; no save is sent here because expandPlaylist
                // asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                sharedPlaylist = Radio100513_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spin stops whether or not a shared playlist arrived.
                stopRefreshSpin();
            } else if ("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.Radio100513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf needs a valid status name; only ERROR_EXPANDING has an
                // effect, which is stopping the refresh spin.
                String statusCode = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Every step reads the activity's fields through this reference, so it must be assigned
         * before the task runs.
         */
        Radio100513 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and walks every playlist item that has a cache entry, matching
         * the entry's pinned flag and state to the files on disk and to the service's playback,
         * and returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playingItem is AudioItem.empty() when the service plays another playlist, so
                    // no row of this list counts as the playing item.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop tests isCancelled on each step, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String uri = currentItem.uri;
                        boolean samePlayingItem = currentItem.isSameAs(playingItem);

                        if (activity.cacheService.isCacheItemAvailable(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);

                            // A pinned entry is unpinned when caching is off or its file is gone;
                            // a downloaded, unpinned entry is pinned if its file exists and
                            // otherwise reset to NONE.
                            if (item.pinned) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.cacheService.setCacheItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.cacheService.setCacheItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // This is the state fetched before the updates above, so queued and
                            // playing decisions use the entry's previous state.
                            CacheItem.CacheState state = item.state;

                            // With auto-download on, a queued entry is downloaded when its item is
                            // downloadable and not a live stream; an entry still marked playing or
                            // streaming that is not the track actually playing becomes STOPPED.
                            if (autoDownload
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (currentItem.isDownloadable()
                                        && !currentItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFileDefault(currentItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !samePlayingItem)) {
                                activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the service is playing is marked STREAMING or PLAYING by how
                        // it is played, or PAUSED when paused.
                        if (playing && samePlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded reconciliation runs, and
                    // items without a cache entry are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String uri = currentItem.uri;
                        if (!activity.cacheService.isCacheItemAvailable(uri)) {
                            continue;
                        }
                        CacheItem item = activity.cacheService.getCacheItem(uri);

                        if (item.pinned) {
                            if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                continue;
                            }
                            activity.cacheService.setCacheItemFlag(uri, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                activity.cacheService.setCacheItemFlag(uri, true);
                            } else {
                                activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * recycler view still exists.
         */
        @Override
        protected void onPostExecute(Boolean dirty) {
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
