/*
 * Runs the playlist screen for one radio station. It builds the playlist from resource arrays or
 * gets it from Radio100525_PlaylistManager, shows it in a RecyclerView, and passes user actions to
 * a bound AudioService, either by direct calls or by start-service intents that carry action
 * strings and extras. Manager broadcasts swap in a new Playlist and hand it to the service.
 * Service broadcasts update the title, time text, seek bar and play/pause buttons, but only while
 * the service holds this screen's playlist. Binding, receivers and playlist saving follow onStart
 * and onStop, and auto-play fires once, when the playlist and the service are both present.
 * Context menu items carry the track position as their item id and the action as their group id.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Activity that takes clicks on the control bar and, through the PlaylistAdapter listener
 * interfaces, row clicks (onItemClick) and per-track context menu creation (onCreateTrackMenu).
 */
public class Radio100525 extends com.ixlevan.usaindiana.AndromoActivity implements View.OnClickListener, com.ixlevan.usaindiana.PlaylistAdapter.ItemClickListener, com.ixlevan.usaindiana.PlaylistAdapter.TrackMenuListener {

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's result and error
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Copies AudioService broadcasts into the control bar views. It is registered through
     * LocalBroadcastManager in onStart and removed in onStop, so it only runs while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bail out if the current playlist is not ours.
            if(!isPlayingThisPlaylist())
                return;

            // The state arrives as an enum constant name and is turned back into a PlaybackState
            // with valueOf, so the service's broadcast and this receiver must use the same
            // constant names.
            if("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");

                @SuppressWarnings("unused")
                int playerTypeValue = intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                com.ixlevan.usaindiana.AudioService.PlaybackState state = com.ixlevan.usaindiana.AudioService.PlaybackState.valueOf(stateValue);
                switch(state) {
                    // Stopped resets the bar to zero. The seek bar is looked up again here because
                    // onStop sets the field to null.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink can leave the time text in its invisible phase, so
                        // its visibility is set back to VISIBLE each time the blink is stopped.
                        if(blinkTask != null) {
                            if(timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared only when it does not already read the no-track
                        // string, so a no-track message set by NOW_PLAYING_TEXT_CHANGED stays on
                        // screen after a stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and already switches to the
                    // pause button, so a loading track is shown as playing. It also resets the
                    // seek bar and the time to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(blinkTask != null) {
                            if(timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // syncPlaybackState re-reads the position, refreshes the time text and
                    // reschedules the one-second progressUpdater loop while the service reports
                    // playing.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if(blinkTask != null) {
                            if(timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts the blink so the frozen time flashes. The Stopped, Preparing
                    // and Playing branches stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Every state change rebinds all rows, so each row is redrawn against the
                // service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted by TimeFormatter for the time
                // label. When a seek bar is present its thumb moves too.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text that arrives
                // while the service is stopped is blanked, unless the title already reads
                // no-track, which keeps the stopped bar empty.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == com.ixlevan.usaindiana.AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title. A missing message leaves the
                // current title in place.
                String errorText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if(errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies to the load, expand and save requests sent to Radio100525_PlaylistManager.
     * The new Playlist is not carried in the intent: it is read from the manager's static current
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. The service is re-pointed only if it had
                // no playlist or was on this screen's old playlist, so a service playing another
                // station keeps that station.
                boolean syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // getRepeatModeDefault always returns OFF, so a reload resets repeat to OFF while
                // the previous shuffle mode carries over to the new playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100525_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Lines up the new playlist's current index and playback state with what the
                    // service is playing before the adapter binds to it.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // Writes the freshly loaded playlist back through the manager.
                    // savePlaylistFile also makes it the manager's current playlist.
                    savePlaylistFile();

                    if(syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title, time and buttons from the service now that the playlist
                    // object has changed.
                    syncPlaybackState();

                    if(audioService != null) {
                        // A paused session of this playlist resumes blinking after the swap,
                        // matching the Paused branch of the service receiver.
                        if(isPlayingThisPlaylist() && audioService.getPlaybackState() == com.ixlevan.usaindiana.AudioService.PlaybackState.Paused) {
                            if(blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the manager's EXPAND action. That request ends in PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            } else if("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but there is no save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100525_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    if(syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so a fruitless
                // expand does not leave it running.
                stopRefreshSpinner();
            } else if("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    // The status extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
                    // changes the screen, by ending the refresh spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. Manager broadcasts replace it, and when the service's
     * playlist is the same playlist, the service's object is adopted, so index changes made by the
     * service show up here.
     */
    private Playlist playlist;
    /**
     * Bound service instance, set in onServiceConnected and set to null in onDestroy. Almost every
     * use checks it for null first.
     */
    private com.ixlevan.usaindiana.AudioService audioService;
    /**
     * serviceBound marks a live connection. serviceBinding stops onStart from binding a second
     * time while a bind request is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once the
     * auto-play decision has been made with both a playlist and a service present.
     */
    private boolean autoPlayPending;

    private View trackInfoView;
    /**
     * Whether the track info dialog is open. It is saved across recreation so onPrepareDialog
     * fills the dialog again.
     */
    boolean showingTrackInfo;

    // Track info metadata
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info dialog state
    AudioItem pendingTrackItem;
    /**
     * The lookup behind the progress dialog. It is cancelled when that dialog is cancelled or when
     * the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Scroll offset of the track info text. It is saved in onSaveInstanceState and applied again
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * URL of the last stream whose status lookup failed with code -3 or -1. The field is volatile
     * so a write from the lookup's error callback is seen by later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager's load and expand actions rather than
     * straight from resources. It also decides whether the refresh menu item is kept and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;

    private ServiceHolder cacheSession;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, takes the cache service from the binder's reference, sets its current cache file
     * and starts merging this station's own cache file into it. On disconnect, the bound flag and
     * the session are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100525_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Looked up in onCreate through StationNames. -1 means it has not been resolved yet.
     */
    int stationId = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;
    /**
     * Records a spinner start that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the menu is built, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu. It is set for manager-backed
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * -1 means no request is waiting. Otherwise these hold the sound kind (1 ringtone, 2
     * notification, 3 alarm) and the track index, while a permission answer is awaited.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Control bar views are looked up on demand. seekBar and trackTitleView are cleared in onStop,
     * so they are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @SuppressWarnings("unused")
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and which ones
     * onContextItemSelected acts on. With these values, sharing is the only one of the four
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink step applies to the time text. Each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread's
     * looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it returns
     * to -1 after its single auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string when playback stops or the service reports new text.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether this activity's parent is reachable, passing the
        // material theme key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the sound kind that requestRingtonePermission passed in, so codes 1, 2
     * and 3 map to RingtoneManager's ringtone, notification and alarm types. Any other code goes
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so only an
                // explicit grant goes on to set the sound.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or denied, and also after
        // codes this activity does not handle.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If system-settings write access
     * was granted and a request is still pending, the flow moves on to the storage permission step
     * with the saved kind and track. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Returning from the system's "modify system settings" screen.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int selectedColor) {
        if(defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if(bar != null)
                bar.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(selectedColor);
    }

    /**
     * Second step of setting a sound, after the system-settings check. It records the kind and
     * track, then either asks for storage permission (first showing a rationale dialog when
     * Android says one should be shown) or, if permission is already held, sets the sound at once
     * and clears the pending request.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType doubles as the request code, so
                                        // onRequestPermissionsResult knows which kind of sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio100525.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                // Returning here means the plain permission request below is not also made while
                // the rationale dialog is showing.
                return;
            }
            // Without a rationale, the system dialog is requested directly. The answer reaches
            // onRequestPermissionsResult with type as the request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        } else {
            switch(type) {
                case 1:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Builds the screen and decides how the playlist will arrive: built at once from resources, or
     * requested from the manager, in which case it arrives later through PlaylistManagerReceiver.
     * It restores dialog, title and menu state from a saved bundle and decides whether auto-play
     * is armed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100525_activity_title);

        boolean showingAnotherTrackInfo = false;

        // The control bar is a ViewStub whose layout is switched to the radio controls before
        // inflating. setInflatedId(-1) leaves the inflated root with its own id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View controlsLayout = controlsStub.inflate();
            if(controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already held, then wired to this activity's
        // onClick.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own
        // dimensions, so it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1)
            stationId = StationNames.getStationId(this);

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spellings here must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A stored item means a track info lookup was in progress when the activity went down.
            // It sets showingAnotherTrackInfo, which changes the load age below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                showingAnotherTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle writes the view and keeps statusText in step.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // A saved-state bundle is taken to mean a recreation rather than a fresh launch.
        boolean configChange = (savedInstanceState != null);

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreations (bundle present) and notification launches never arm auto-play, so rotating
        // the screen or returning from the notification does not restart a track.
        autoPlayPending = !configChange && !fromNotification;

        // Check and prepare for loading the playlist.
        if(!Radio100525_PlaylistManager.isLoading(this)) {
            // Check for updatable playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100525_track_types, R.array.Radio100525_track_files);
            // A manager-backed playlist is requested from the saved file. The refresh action is
            // offered only in this case.
            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age sent to the manager's load action is 24 hours (86,400,000 ms).
                // It drops to zero while a track info dialog is shown or being fetched.
                long maxAgeMilliseconds = 86400000L;
                if(showingTrackInfo || showingAnotherTrackInfo)
                    maxAgeMilliseconds = 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Set up our playlist from resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The key, source, modes and owner class match those used by expandPlaylist, so
                // both paths describe the same playlist.
                playlistExpander.key = "Radio100525/radio_playlist_25";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio100525_track_files, R.array.Radio100525_track_titles, R.array.Radio100525_track_descriptions, R.array.Radio100525_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = com.ixlevan.usaindiana.Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                // setupAdapter binds the list immediately and may start auto-play if the service
                // is already connected.
                setupAdapter();
            }
        } else {
            // On a recreation, playlistExpandable and needRefreshAction were already restored from
            // the bundle and are left alone.
            if(!configChange) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100525_track_types, R.array.Radio100525_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A rebuild already running in the manager shows the spinner now, or once the menu
            // exists.
            if(Radio100525_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColor to use the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    /**
     * Saves dialog, title, spinner and playlist flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is stored only when present. onCreate treats its presence as a
        // lookup in progress.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is omitted and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the options menu, pins the share action when sharing is enabled, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is always shown as an action with the black share icon.
        // Otherwise it is removed from the menu.
        if(shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that refreshMenuItem is set.
        // Without the refresh action, the field is cleared so the spinner methods do nothing.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Saves the list position and current track first, then asks the manager to rebuild
            // the playlist. The answer arrives as PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share: {
                    // Prefers the service's now-playing text when it has a track, and appends the
                    // URI for remote items. For example, title T on a remote item with URI u gives
                    // the listening_to text for T, a space, then u. Without a service track, the
                    // playlist's current item is described instead.
                    String nowPlaying = "";
                    if(audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null && currentItem.isRemote()) {
                            if(nowPlaying.length() > 0)
                                nowPlaying += " ";
                            nowPlaying += currentItem.uri;
                        }
                    } else  {
                        if(playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(currentItem);
                        }
                    }

                    String text = nowPlaying;
                    // With nothing else to describe, the station's name is shared through the
                    // listening_to string.
                    if(text.length() == 0) {
                        String stationName = StationNames.getName(this, stationId);
                        text = getString(R.string.listening_to, stationName);
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(share);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // No message is passed, so changing shuffle from the menu shows no toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist. Without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always answers with a toast instead of scrolling.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a start-service intent carrying the service's own stop action.
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves list scroll position, playback state and current track on every pause. configChanging
     * is reset here after onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from stopped with a manager-backed playlist: an EXPANDED status starts a new
     * expand, a SAVED status reloads the file with a 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            com.ixlevan.usaindiana.PlaylistStatus status = Radio100525_PlaylistManager.getStatus(this);
            if(status == com.ixlevan.usaindiana.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == com.ixlevan.usaindiana.PlaylistStatus.SAVED) {
                long ageLimitMilliseconds = 86400000L;
                loadPlaylist(ageLimitMilliseconds);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any running track info lookup, so AsyncTask skips its result callback, and drops the
     * service reference. The service was already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if(pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);
    }

    /**
     * Marks that a configuration change is under way before the base class supplies the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service and registers the three local receivers, then syncs the control bar.
     * Each registration here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service.
        if(!serviceBound && !serviceBinding) {
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
            // extra travel on the bind intent itself.
            serviceBinding = true;
            Intent audio = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, com.ixlevan.usaindiana.AudioService.class);

            audio.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

            bindService(audio, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so there is one registration per start.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            // A broadcast carrying the default category needs it in the filter to match.
            // Broadcasts with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the bar up to date at once when the service is still bound from earlier.
        syncPlaybackState();
    }

    /**
     * Undoes onStart: saves a manager-backed playlist, cancels the cache sync, unbinds the
     * service, unregisters all receivers and stops the timers that touch views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already running in the manager is not started again.
        if(playlistExpandable) {
            if(!Radio100525_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is stopped and the time text left visible. progressUpdater callbacks posted on
        // the time view are removed so the loop stops while the activity is not started.
        if(blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cleared so later lookups fetch the views again, and so the next syncPlaybackState
        // re-reads the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Dispatches control bar clicks by view id. Play, pause and stop go to the service as intents.
     * Previous and next either go to the service or move the local cursor. The shuffle and repeat
     * indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands this screen's playlist to the service before starting it, so play
                // takes over the service even if it held another station. The index is the
                // playlist's current one, or 0 without a playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if(id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if(isPlayingThisPlaylist()) {
                    Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previous);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Each tap steps repeat from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
                // OFF. Without a playlist it starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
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
     * The item id is the track position and the group id selects the action, matching the ids used
     * in onCreateTrackMenu. Every recognised group returns true. Unknown groups and an id of -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position != -1) {
            boolean handled = false;
            switch(menuItem.getGroupId()) {
                case 1: // Ringtone
                    // Setting a sound takes up to two permission steps: system-settings write
                    // access first, then storage permission through requestRingtonePermission.
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    // Shares a text built from the chosen item, falling back to the station name.
                    // A missing playlist or item shows an error toast and starts nothing.
                    if(shareEnabled) {
                        Intent share = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if(nowPlaying.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    nowPlaying = getString(R.string.listening_to, stationName);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(share != null)
                            startActivity(share);
                    }
                    break;
                case 6: // Track Info
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            pendingTrackItem = item;
                            // Stores the item and shows dialog 3. onPrepareDialog then starts the
                            // lookup for that item.
                            showDialog(3); // Getting Track Info
                        }
                    }
                    break;
                // Download and play applies only to downloadable items that are not live streams.
                // It builds a PendingIntent for AudioService's PLAY at this position, plus a
                // nested PendingIntent for the manager's load of the saved playlist file, and
                // hands them to the cache service as its auto-play intent.
                case 11: // Download and play
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. With a repeated code and an equal intent, Android would
                            // return the earlier PendingIntent and ignore the new extras.
                            int startPlay = IdGenerator.next();

                            Playlist autoPlaylist = playlist;
                            String trackTitle = item.title;

                            Intent autoPlay = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                            autoPlay.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                            if(autoPlaylist != null)
                                autoPlay.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", autoPlaylist.id);

                            autoPlay.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100525_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty())
                                autoPlay.putExtra("com.ixlevan.usaindiana.extra.TITLE", trackTitle);

                            Intent loadIntent = Radio100525_PlaylistManager.createLoadIntent(this, "Radio100525_playlist.json");
                            int loadRequestCode = IdGenerator.next();

                            autoPlay.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startPlay, autoPlay, 0);
                            if(autoPlayIntent != null) {
                                // Calls the bound cache service directly when it is available.
                                // Otherwise it starts that service with a DOWNLOAD intent carrying
                                // the same URI and auto-play intent.
                                if(audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent download = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
                                    download.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    download.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(download);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Plain download follows the same rules as download and play, with
                            // auto-play turned off.
                            if(audioCacheService == null) {
                                Intent download = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
                                download.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                audioCacheService.downloadFileDefault(item.uri);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // Start play
                    // Both group ids play the chosen track through playTrack, the same path a row
                    // click takes.
                    playTrack(position);
                    handled = true;

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop apply only when the service holds this playlist and the
                    // position is its current track.
                    if(audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean selectable = playlist.isCurrentIndex(position);
                        if(same && selectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                            handled = true;
                        }
                    }
                    break;
                case 17: // Stop
                    if(audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean selectable = playlist.isCurrentIndex(position);
                        if(same && selectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                            handled = true;
                        }
                    }
                    break;
                case 18: // Clear cache
                    // For the current track of the playing playlist, the player is released before
                    // the cache size is set to 0. Any other track just has its cache size set to
                    // 0, which needs the bound cache service. Rows are redrawn only when something
                    // was done.
                    if(audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean selectable = playlist.isCurrentIndex(position);
                        if(same && selectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if(audioCacheService != null)
                                audioCacheService.setCacheSize(playlist.getUri(position), 0);

                            handled = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if(handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete download
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if(item != null) {
                            if(audioCacheService == null) {
                                Intent clearAudio = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                clearAudio.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
                                startService(clearAudio);
                            } else {
                                audioCacheService.deleteCacheFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the two managed dialogs: the lookup progress dialog (3) and the track info dialog
     * (2). Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            // An indeterminate progress dialog shown while the lookup runs. Cancelling it cancels
            // the task, and removeDialog discards the managed dialog so the next showDialog builds
            // a fresh one.
            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as open.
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
            default:
                break;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId) {
            // Artist, album, year, stream status and description each show their heading, divider
            // and text only when non-empty. Otherwise all three are hidden. A missing title shows
            // track_has_no_title.
            case 2: // Track info
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable because the ScrollView
                            // has no content height until after layout, and an earlier scrollTo
                            // would be clamped to 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup for pendingTrackItem. Live streams get a stream status query,
            // asset items are read from the app's assets, and other items are fetched remotely.
            // Every path ends by showing dialog 2.
            case 3: // Getting track info
                if(pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // A stream URL equal to lastBadHtml has failed before, so the dialog opens
                    // straight away with empty stream info instead of querying again.
                    if(item.type.isLiveStream()) {
                        // Skip the stream status query for a stream that failed before.
                        if(isNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 mark the URL as bad, so the next request for
                                    // it skips the query.
                                    if(code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            });
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Shared by the asset and remote lookups. It clears the pending state,
                        // removes the progress dialog and shows dialog 2. A null info or an empty
                        // title falls back to the item's title, the description always comes from
                        // the item, and the stream status field is emptied.
                        TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);

                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            pendingInfoTask = task;
                            try {
                                String trackFilename = item.uri;
                                // The asset path is the playlist folder, a slash, then the item
                                // URI. For example, folder music and URI a.mp3 give music/a.mp3. A
                                // null or empty folder uses the URI alone.
                                String folder = playlist != null ? playlist.folder : "Radio100525/radio_playlist_25";
                                if(folder != null && !"".equals(folder)) {
                                    trackFilename = folder + "/" + trackFilename;
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor asset = assets.openFd(trackFilename);
                                task.execute(asset);
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio100525.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * First step of setting a sound when system settings are not writable. It records the kind and
     * track, and on OK opens the system screen with request code 50, which onActivityResult
     * handles. Any other answer or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // A package: URI for the app's own package opens the
                                    // write-settings page for this app.
                                    settings.setData(Uri.parse("package:" + "com.ixlevan.usaindiana"));
                                    startActivityForResult(settings, 50);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument. Back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        builder.create().show();
    }

    /**
     * Shows pause in place of play only when playing is true and the service is on this playlist.
     * When both buttons exist, they always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ready = playing && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(ready)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(ready)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Result path for stream lookups. It clears the pending state at once, then, on the handler's
     * thread, removes the progress dialog, fills the trackInfo fields and shows dialog 2. The !=
     * test against TrackInfo2.empty() compares references, so only that exact instance counts as
     * no data.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if(info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        StringBuilder shoutcast = new StringBuilder();

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. For example, station S and song X give S, a
                        // blank line, X.
                        String songTitle = info.getSongTitle();
                        if(songTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status text lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        shoutcast.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
                        shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
                        shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = shoutcast.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream entries have no artist, album or year, so these are always blanked,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the previous text instead of queuing another
     * toast. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be
     * different objects, then stores its name under PLAYLIST_MODE. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Goes through the service's own repeat setter, updates the local playlist, and stores the
     * mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Always OFF. Used as the repeat mode a reloaded playlist starts with.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Takes the shuffle mode from the local playlist first, then from the service, and otherwise
     * uses SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A private preferences file under a fixed name, separate from the activity-only file that
     * savePlaylistState uses through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED. setAsRingtoneOfType requires it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check for system settings, so access is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service gives for that name.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Pulls the title, time and button state from the service, but only while it holds this
     * playlist. The title is re-read only when trackTitleView is null, which is the case after
     * onStop or playTrack cleared it. A position of -1 shows 0:00.
     */
    private void syncPlaybackState() {
        if(audioService == null)
            return;

        if(isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                String time = "0:00";
                if(position != -1)
                    time = TimeFormatter.format(position);

                setTimeText(time);

                if(audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending progressUpdater is removed before posting a new one, so only one
                    // one-second loop runs at a time.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Prepares newPlaylist to replace the service's playlist. It carries over the service's
     * current track index and playback state, then hands the playlist to the service. When the
     * service holds a different playlist, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.prepare();

                // isEqualTo compares against the field playlist, which callers have already set to
                // newPlaylist. An unchanged list therefore skips the index search, and only the
                // playback state is copied.
                if(!oldPlaylist.isEqualTo(playlist)) {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // When the old index no longer points at the service's current item, that item
                    // is looked up in the new list, first by item and then by URI. For example,
                    // with no current index in the old list and a service item with URI u at index
                    // 2 in the new list, the new current index becomes 2.
                    if(oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if(oldTrack != null) {
                            // Find out where the current track would be in the new playlist.
                            oldIndex = newPlaylist.indexOf(oldTrack);
                            if(oldIndex == -1)
                                oldIndex = newPlaylist.indexOf(oldTrack.uri);
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's own current
                    // index.
                    if(newPlaylist.isValidIndex(oldIndex))
                        newPlaylist.setCurrentIndex(oldIndex);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or held the same one, so in those cases the
            // service ends up on newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the text in statusText, which is saved across recreation, then writes it to the title
     * view if the view can be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Writes the time label, looking the view up on first use.
     */
    private void setTimeText(String time) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playback state
     * name and current index, in this activity's own preferences. restoreScrollPosition reads only
     * listIndex.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the saved row, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Gives the manager a playlist built with only the key, source, modes and owner, then sends
     * EXPAND with the resource array ids and a request to save the result. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR. The spinner starts now, or once the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100525_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio100525/radio_playlist_25";
        playlistExpander.source = com.ixlevan.usaindiana.Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = com.ixlevan.usaindiana.Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio100525_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100525_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100525_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100525_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100525_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100525_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and picked up
     * by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age it accepts.
     * Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100525.PlaylistManager.action.LOAD", null, this, Radio100525_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100525_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The manager saves its own current playlist, so this screen's playlist is set there before
     * the SAVE request is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100525.PlaylistManager.action.SAVE", null, this, Radio100525_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100525_playlist.json");
        Radio100525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the scroll position, then makes the auto-play decision if the service is bound. The decision
     * is made here or in onServiceConnected, whichever finds both the playlist and the service
     * first.
     */
    private void setupAdapter() {
        if(recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) {
            int rowLayout = R.layout.audio_list_row_radio100525;
            adapter = new com.ixlevan.usaindiana.PlaylistAdapter(this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        } else {
            com.ixlevan.usaindiana.PlaylistAdapter playlistadapter = (com.ixlevan.usaindiana.PlaylistAdapter)adapter;
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // For example, AutoPlayTrack 3 with the service stopped plays track 3. With the
                // service paused on this playlist, nothing plays, and the intent's track is
                // dropped either way.
                boolean notInPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only while the service is stopped, or when it is paused on
                // some other playlist. This keeps a paused session of this playlist where it was.
                if(audioService.isStopped() || (audioService.isPaused() && notInPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending fresh-launch auto-play, nothing plays and autoPlayPending is
                // left as it is.
                if(!autoPlayPending)
                    return;

                boolean notInPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && notInPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist. Otherwise
            // onServiceConnected makes the decision later.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor to start, then, if the adapter has an item there and the service
     * is known, hands over the playlist and sends PLAY for that index.
     */
    private void playTrack(int start) {
        if(playlist != null)
            playlist.setCurrentIndex(start);

        com.ixlevan.usaindiana.PlaylistAdapter adapter = (com.ixlevan.usaindiana.PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newTrack = adapter != null ? adapter.getItem(start) : null;
        if(newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", start);
            startService(play);
            // Clearing the title view makes the next syncPlaybackState reload the title from the
            // service.
            trackTitleView = null;

            // When not yet bound, binding with the play intent lets onServiceConnected update the
            // screen. Otherwise the screen is synced now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as this
     * screen's. Most broadcast handling and the play/pause buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds share text from an item's title with artist, album and year in parentheses, separated
     * by commas, and appends the URI for remote items. For example, title Song, artist A, no album
     * and year 1999 give Song (A, 1999). Without a title, the URI is used alone. The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0)  {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum)
                            title += ", " + album;
                        if(hasYear)
                            title += ", " + year;
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear)
                            title += ", " + year;
                    } else if(hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                nowPlaying = title;

                if(item.isRemote()) {
                    if(nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                if(item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Row clicks play the tapped track. Negative positions, which the adapter may report for a row
     * no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu with the position as each entry's item id and the group ids that
     * onContextItemSelected switches on (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
     * Invalid positions get no menu entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOfType.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True for a non-null URL that differs from the last one whose status lookup failed.
     */
    private boolean isNewTrackHtml(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }

    /**
     * Checks storage, the item and its type before starting SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Live streams and, on devices without
     * telephony, the ringtone type are refused with a toast.
     */
    private void setAsRingtoneOfType(int track, int type) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(track))
                    item = playlist.getItem(track);

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. The callers here pass only the three mapped types.
     */
    private String getTypeName(int type) {
        int typeId;
        switch(type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
        }

        return getString(typeId);
    }

    /**
     * Chooses the control bar color and tints the buttons and text with it. -1 means the toolbar
     * theme's primary color is used; if that theme attribute is absent, the current textColor is
     * kept. The toolbar text color becomes the theme's accent color, defaulting to textColor.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeAttrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarTextColor = textColor;

        int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeAttrId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), textColor);
        }

        ImageView playKnob = (ImageView)findViewById(R.id.play);
        if(playKnob != null) {
            // SRC_IN replaces the icon's color while keeping its alpha, so each button keeps its
            // shape in the new color.
            playKnob.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseKnob = (ImageView)findViewById(R.id.pause);
        if(pauseKnob != null) {
            pauseKnob.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if(trackTime != null) {
            trackTime.setTextColor(textColor);
        }

        ImageView stopKnob = (ImageView)findViewById(R.id.stop);
        if(stopKnob != null) {
            stopKnob.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Connects the screen to AudioService. On connect it syncs the bar, resumes the blink for a
     * paused session of this playlist, then either gives the service this playlist or adopts the
     * service's own object when it is the same playlist. Pending auto-play runs last.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance comes from the binder's reference, the same pattern as the
            // cache connection.
            audioService = (com.ixlevan.usaindiana.AudioService)binder.serviceReference.get();
            serviceBound = true;

            syncPlaybackState();

            if(audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getPlaybackState() == com.ixlevan.usaindiana.AudioService.PlaybackState.Paused) {
                    if(blinkTask != null)
                        blinkTask.start();
                }
            }

            if(playlist == null || audioService == null) {
                return;
            }

            Playlist testListCurrent = audioService.getPlaylist();
            // A service with no playlist, or an empty one, receives this screen's playlist.
            if(testListCurrent == null || testListCurrent.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if(playlist.isSamePlaylist(testListCurrent)) {
                // The service's object replaces the local one, so both sides share one cursor and
                // state, and the adapter is pointed at it.
                playlist = testListCurrent;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                com.ixlevan.usaindiana.PlaylistAdapter adapter = (com.ixlevan.usaindiana.PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(testListCurrent);
            }

            boolean notInPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play runs only when the service is stopped, or when it is paused on some other
            // playlist, the same rule setupAdapter uses.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && notInPlaylist);
            if(autoPlayTrack >= 0) {
                if(canAutoPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                if(canAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass that brings the cache service's per-item records in line with the cache
     * settings and with what the service is playing. It returns whether anything changed, so
     * onPostExecute redraws the list only then. It works through the host activity's fields.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio100525 host;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean playlistChanged = false;

            if(host.playlist != null && host.audioCacheService != null) {
                boolean cacheSurvival = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(host.audioService != null) {
                    boolean isPlaylistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());

                    AudioItem nowPlayingItem = null;
                    if(isPlaylistPlaying)
                        nowPlayingItem = host.audioService.getCurrentItem();
                    else
                        nowPlayingItem = AudioItem.empty();

                    int count = host.playlist.size();
                    // Checking isCancelled on each item lets cancel(true) from onStop end the walk
                    // early.
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                            if(host.audioCacheService.isCacheItemAvailable(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                // A pinned item stays pinned only if caching is enabled and its
                                // file exists on disk. A downloaded, unpinned item is pinned under
                                // the same test, or else reset to NONE.
                                if(cacheItem.pinned) {
                                    boolean keepCache = cacheSurvival && host.isCachedFile(cacheItem.fileName);
                                    if(!keepCache) {
                                        host.audioCacheService.setCacheItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepCache = cacheSurvival && host.isCachedFile(cacheItem.fileName);
                                        if(keepCache) {
                                            host.audioCacheService.setCacheItemFlag(url, true);
                                        } else {
                                            host.audioCacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded now when auto-download is on, but
                                // only if they are downloadable and not live streams.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current track of the playing playlist is set to STOPPED.
                                    if(!isPlaylistPlaying || !isNowPlaying) {
                                        host.audioCacheService.setCacheItemStatus(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. Any other service state leaves its
                            // record untouched.
                            if(isPlaylistPlaying && isNowPlaying) {
                                CacheItem.CacheState desiredState;
                                if(host.audioService.isPlaying()) {
                                    if(host.audioService.isStreaming())
                                        desiredState = CacheItem.CacheState.STREAMING;
                                    else
                                        desiredState = CacheItem.CacheState.PLAYING;
                                } else if(host.audioService.isPaused()) {
                                    desiredState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                host.audioCacheService.setCacheItemStatus(url, desiredState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinning rules are applied. Playback marks are
                    // left as they are.
                    int count = host.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(host.audioCacheService.isCacheItemAvailable(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if(cacheItem.pinned) {
                                    boolean keepCache = cacheSurvival && host.isCachedFile(cacheItem.fileName);
                                    if(!keepCache) {
                                        host.audioCacheService.setCacheItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepCache = cacheSurvival && host.isCachedFile(cacheItem.fileName);
                                        if(keepCache) {
                                            host.audioCacheService.setCacheItemFlag(url, true);
                                        } else {
                                            host.audioCacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }

            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache triggers no redraw.
         */
        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            if(!isCancelled() && playlistChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. Callers that stop it set the
     * text back to visible themselves.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                int blinkState = View.INVISIBLE;
                if(titleBlinkVisible)
                    blinkState = View.VISIBLE;
                timeCurrentView.setVisibility(blinkState);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position (0:00 for -1). While the
     * service plays, it reposts itself one second later on the seek bar, or on the time view when
     * there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    if(position != -1) {
                        if(seekBar != null) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        if(seekBar != null) {
                            seekBar.setProgress(position);
                        }
                        setTimeText("0:00");
                    }

                    // Once the service stops playing, the loop ends by not reposting.
                    // syncPlaybackState starts it again.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();

                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        final int interval = 1000;
                        timeCurrentView.postDelayed(progressUpdater, interval);
                    }
                }
            }
        }
    };
}
