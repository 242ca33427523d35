/*
 * Runs a radio screen: it lists the stations of a playlist, drives playback through a bound
 * AudioService, and offers per-item menus for sharing, track info, caching and setting system
 * sounds. The playlist is built straight from string-array resources in onCreate, or, when those
 * resources are expandable, loaded, expanded and saved by Radio100512_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist field and new
 * adapter contents. onStart binds to the service and registers three local receivers, and onStop
 * unbinds, unregisters them and saves an expandable playlist. The playlist object is shared with
 * AudioService through setPlaylist, and shuffle and repeat changes are written to both copies and
 * to shared preferences. Track info uses two managed dialogs: preparing the progress dialog starts
 * a lookup whose result fills the trackInfo fields and then opens the info dialog.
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

public class Radio100512 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog (3) runs the lookup, and its result then opens the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the write-storage request. Each code also picks the sound type that
     * onRequestPermissionsResult sets once the grant comes back. WRITE_SETTINGS_REQUEST_CODE is
     * the startActivityForResult code for the system write-settings page, and it is checked in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while the item id
     * carries the playlist index. With the initial values of the allowed flags, onCreateTrackMenu
     * adds only the track-info and share groups. The cache, play, pause, stop and clear groups are
     * still handled if an item with that group arrives.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_PLAY_QUEUE = 18;
    private static final int MENU_GROUP_CACHE_DELETE_DOWNLOAD = 19;

    /**
     * File name for every load, save and expand request sent to the playlist manager, and for the
     * pending load intent attached to cached playback.
     */
    private static final String PLAYLIST_NAME = "Radio100512_playlist.json";
    /**
     * Shared-preferences file for the shuffle and repeat modes, stored by enum name. The list
     * scroll position is kept separately, in the activity's own getPreferences file.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.ixlevan.usaindiana.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean allowCreate = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * this activity and the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate reads the station id from StationNames. It supplies the fallback station
     * name when no track text can be shared.
     */
    int defaultStationId = -1;
    private int toolbarColor;
    /**
     * Sound type and playlist index kept across the asynchronous permission flows. Both are set
     * together before a dialog or request, and reset to -1 together when the flow ends. -1 in
     * either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainedForConfigChange;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. The first place where both the
     * playlist and the service exist (onServiceConnected or setupPlaylistAdapter) plays track 0 if
     * the service is idle, then clears the flag.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    private int contentTint = 0xdfffffff;
    private int titleTint = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. bindingRequested keeps onStart from calling
     * bindService again while a bind is still pending. onStop resets both after unbinding, so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Visibility the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item.
     * startProgressWhenReady remembers a spinner start that was requested before that item
     * existed. Both are saved and restored across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the info dialog, held in fields so that onPrepareDialog can refill the view
     * after each showDialog and onSaveInstanceState can carry them across recreation.
     * trackInfoScrollY is the description scroll offset to restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task fetching it; both are set only while the
     * progress dialog is up. A saved pendingTrackItem makes onCreate treat the info dialog as
     * showing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Value the stream lookup's onError stores for codes -3 and -1. isNewHtml compares an item's
     * uri with it, so a matching live stream skips the lookup and shows empty info. It is
     * volatile, so a write from another thread is seen on the main thread.
     */
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance, and it is
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private ServiceHolder cachedAudioList;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item. While it is null, startRefreshSpinner defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Read through binder.serviceReference.get() when the service connects. Each use checks it for
     * null, because it is unset before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread. Dialog and view work from lookup callbacks goes through it.
     */
    private final Handler mainHandler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Once connected, the UI is synced to the service state and the two playlists are
        // reconciled. If the service holds a matching playlist, its instance replaces ours; if it
        // holds none or an empty one, it gets ours. Pending auto-play runs last, because only now
        // are both the playlist and the service known.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Receivers are unregistered while the screen is stopped, so a Paused broadcast sent
            // then is missed. This restarts the blinking time display for a session left paused on
            // this playlist.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            //update the playlist in the audio service
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Matched with isSamePlaylist, not by reference. A matching service playlist
                    // replaces our field and the adapter's list, so index and state changes made
                    // by the service show in the rows. A different, non-empty service playlist is
                    // left untouched, and ours stays separate.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    //audio service has no playlist or an empty one, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only if the service is stopped, or paused on some other
                // playlist. For example, when the service is paused on this list, isSamePlaylist
                // is true and canAutoPlay is false, so the user's paused session is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An AutoPlayTrack index from the launch intent takes priority over the generic
                // play of track 0. Either request is consumed here even when canAutoPlay is false,
                // so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection, the cache service is given its current data file and asked to start a
        // merge loader for this screen's cache file. After that, the download, cancel and delete
        // menu actions call audioCacheService directly instead of sending intents.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100512_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedAudioList = null;
        }
    };
    /**
     * Rotation of the default display taken in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1 when the extra is absent or the
     * request has already been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time text between visible and invisible. With no time view
     * nothing changes; startBlinking, called on pause, starts the timer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after it is applied. Starting from false, the first tick hides the text
                // and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once and shows it, with -1 shown as 0:00. The runnable reposts
     * itself every 1000 ms only while the service reports playing, so a pause or stop ends the
     * loop at the next tick. updatePlaybackUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int timeMsecs;

            if (audioService != null) {
                if (seekBar != null) {
                    timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event": the literal "Radio" in lower case with "_event" appended.
     */
    private static String getEventPrefix() {
        final String prefix = "Radio".toLowerCase();
        return prefix + "_event";
    }

    /**
     * Repeat mode given to every loaded or expanded playlist, and the starting point of the repeat
     * cycle when there is no playlist to read.
     */
    private static Playlist.RepeatMode RepeatMode_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set the status text shown in the track title view and remember it.
     * @param titleText text to display
     */
    private void setTrackTitle(String titleText) {
        // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view
        // is missing.
        statusText = titleText;

        // The view is found lazily, and playTrack and onStop clear the reference. updatePlaybackUi
        // sets the title only while the reference is null, so clearing it makes the next update
        // rewrite the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Fill in the track info fields and show the track info dialog.
     * @param item audio item the info belongs to
     * @param info stream info for the audio item
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The lookup is over once info arrives, so the task and the item are cleared first;
        // onSaveInstanceState then stops saving the item.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // The dialog changes are posted to the main handler so they run on the UI thread,
            // whichever thread delivered the info.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next
                    // showDialog(DIALOG_TRACK_INFO_PROGRESS) builds a fresh dialog through
                    // onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String infoText = "";
                    // Compared by reference with the shared empty instance. Null and empty info
                    // both show only the item's title as the title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String endl = System.getProperty("line.separator");

                        // For example, item title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune". An empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        infoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not appear for a stream. onPrepareDialog then hides every empty section.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the sound type and index, then acts at once when write-storage permission is already
     * held. Otherwise it asks the system, first showing an explanation dialog when the platform
     * says a rationale is due. A grant returns in onRequestPermissionsResult with type as its
     * request code, which selects the sound there.
     */
    private void requestStoragePermission(final int type, final int itemId) {
        pendingPermissionRequest = type;
        pendingTrackIndex = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //let user know we need permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //ask for storage permission after user acknowledges our explanation
                                ActivityCompat.requestPermissions(Radio100512.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //they don't want to grant us the permission
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //they don't want let us write to external storage
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else { //permission granted
            // Already granted: the sound is set at once and the pending pair is cleared, since no
            // permission callback will follow.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Make an asynchronous request to the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis maximum age of the saved playlist, passed on to the playlist manager
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The receiver registered in onStart handles the manager's PLAYLIST_LOADED broadcast by
        // adopting the manager's current playlist, and PLAYLIST_NOT_LOADED by starting an
        // expansion. That receiver exists only between onStart and onStop.
        Intent loadPlaylistIntent = new Intent("com.ixlevan.usaindiana.Radio100512.PlaylistManager.action.LOAD", null, this,
            Radio100512_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Writes the mode to this screen's playlist, to the service's playlist when there is one, and
     * to preferences, so all three agree. Both playlist objects are set because they need not be
     * the same instance. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; commit writes synchronously on the calling thread.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service receives the mode through its
     * setRepeatMode method rather than through a field of its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and then reused with new text, instead of creating a new toast
     * for every message.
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
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * tap outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause is shown only when the caller asks for it and the service holds this playlist;
     * otherwise play is shown. For example, while another screen's playlist plays, showPause
     * becomes false and the play button appears. The hidden button is GONE, so only one button
     * takes space.
     */
    private void updateControls(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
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

    /**
     * @param html text to compare with the last stored html
     * @return true if it differs from the last stored html
     */
    private boolean isNewHtml(String html) {
        // A null uri returns false, which makes onPrepareDialog skip the lookup and show empty
        // info.
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Set text for the current playback time.
     * @param currentTime formatted playback time
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * -1 means there is no swatch colour. The tint then comes from the primary colour of the
     * toolbar theme, or keeps its current value when the theme attribute does not resolve.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contentTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            contentTint = newColor;
        }

        // titleTint starts equal to contentTint and is replaced by the toolbar theme's accent
        // colour, with contentTint passed in, when the theme resolves. The play, pause and stop
        // icons and the title and time texts below all get contentTint.
        titleTint = contentTint;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            titleTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), contentTint);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(contentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(contentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(contentTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(contentTint);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(contentTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, a valid index
     * and a non-stream item, and, for a ringtone, that telephony is present. The first failed
     * check shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtoneOrSound(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set without telephony, but notification and alarm
                        // sounds still can.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringToneIntent = new Intent(this, SetRingtoneService.class);
                            ringToneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            ringToneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringToneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringToneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return from the system write-settings page. If the setting is now granted, the saved request
     * moves on to the storage-permission step; if not, it is dropped. Every request code also goes
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both pending fields must still be set; if either was reset in the meantime, the
                // flow ends here.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else { //does not have permission
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the index on our playlist, then hands the whole playlist to the service and starts its
     * play action with that index. The item is read from the adapter, so an index the adapter
     * cannot resolve, or a null audioService, stops after setCurrentIndex. For example,
     * playTrack(2) with a connected service sends TRACK_INDEX 2.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemIndex);
            startService(i);

            // Clearing the cached title view makes the next updatePlaybackUi call rewrite the
            // title for the new track.
            trackTitleView = null;

            //start binding to the service if it's not already bound
            if (!serviceBound) {
                bindingRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Play restarts the service on our playlist's current index, or 0 without a playlist. Prev and
     * next go to the service only while it holds this playlist; otherwise they move our playlist's
     * index locally and redraw the list, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        {
                            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            int trackIndex = 0;
                            if (playlist != null) {
                                trackIndex = playlist.getCurrentIndex();
                            }
                            i.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            startService(i);

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                    break;
                // Flips between the two modes starting from getPlaylistMode, and confirms the new
                // mode with a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist
                    // the cycle starts at OFF, so the first tap sets ONE_TRACK on the service and
                    // in preferences.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode_OFF();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                case R.id.prev:
                    // When this playlist is in the service, the service handles the step, so the
                    // playing track changes too.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, and restores
     * dialog and title state. It then gets the playlist: loaded asynchronously when the resources
     * are expandable, built synchronously when they are not, or left to a manager job that is
     * already running. Binding to the service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100512_activity_title);

        // The stub is replaced by radio_controls. NO_ID leaves the inflated root with its own id,
        // and a null result hides the stub.
        final ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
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

        // recyclerView is used without null checks here, in playTrack, in the prev and next
        // buttons and in the receivers, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field. It also becomes true when a pending lookup item was saved,
        // and it feeds the max-age choice below.
        boolean showingTrackInfo = false;

        if (defaultStationId == -1) {
            defaultStationId = StationNames.getStationId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was open, which counts as showing
            // info for the playlist's max age.
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playing track 0 is wanted only on a first launch that did not come from a notification.
        // Recreation and notification taps keep whatever is playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding this playlist, no new load is started
        // and the result is left to its broadcasts.
        if (!Radio100512_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio100512_track_types, R.array.Radio100512_track_files);
            if (playlistExpandable) {
                //make Refresh option available
                needRefreshAction = true;
                //note that this is an asynchronous operation
                long maxAge = 1 * 24 * 60 * 60 * 1000;

                // While the info dialog is open or its lookup is pending, a max age of 0 is passed
                // instead of one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable resources: the playlist is built here from the four string arrays
                // under a fixed key and shown at once, with no round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100512/radio_playlist_12";
                builder = builder.withResources(this,
                    R.array.Radio100512_track_files,
                    R.array.Radio100512_track_titles,
                    R.array.Radio100512_track_descriptions,
                    R.array.Radio100512_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                setupPlaylistAdapter();
            }
        } else {
            //the playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation, the restored flags already hold these
                // values.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100512_track_types, R.array.Radio100512_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only for an expansion; a plain load shows none.
            if (Radio100512_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // get configuration's rotation
        WindowManager window = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills in its contents before every display.
     * The info dialog's view is kept in trackInfoView for that step and for saving its scroll
     * offset.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int titleResId = R.string.track_info_dialog_title;
                dialog = builder.setTitle(titleResId)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo. After that,
                            // onPrepareDialog no longer refills the view and onSaveInstanceState
                            // no longer saves its scroll offset.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task with interruption and
                // forgets the item. With no task running, the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is either kept as an always-visible action or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner start deferred earlier runs now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item reference is kept so that startRefreshSpinner and stopRefreshSpinner can expand
        // and collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running lookup task and drops the pending item and the service reference before
     * super tears down the activity. Unbinding is done in onStop, not here.
     */
    @Override public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the long-press menu for playlist index i. Each entry uses i as its item id, which
     * onContextItemSelected reads back as the index. An invalid index or no playlist adds nothing.
     * Ringtone also requires telephony, and each entry is gated by its allowed flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int i) {
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }
        AudioItem item = playlist.getItem(i);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist index set by onCreateTrackMenu; -1 and unknown groups go to
     * super. Handled groups return true even when a check inside skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int i = item.getItemId();

        if (i != -1) {
            //item was selected from context menu
            switch (item.getGroupId()) {
                case MENU_GROUP_SHARE: //share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                // getListeningText returns the listening_to string formatted with
                                // the item text, so this station-name fallback applies only when
                                // that whole result is empty.
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                case MENU_GROUP_RINGTONE:
                    //set ringtone to selected audio item
                    if (ringtoneAllowed) {
                        // On API 23 and above, changing system sounds first needs the
                        // write-settings grant. With the grant, the flow continues to storage
                        // permission. Without it, the user is sent to the settings page, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE, i);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, i);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM, i);
                        }
                    }
                    break;
                // A downloadable, non-stream item is downloaded with a PendingIntent that plays it
                // afterwards. The play intent carries the index, player type, playlist id, manager
                // action prefix and title, plus a PendingIntent that asks the playlist manager to
                // load PLAYLIST_NAME.
                case MENU_GROUP_CACHE_PLAY: { //(play audio item from network)
                    //start download and play automatically afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from IdGenerator. With flag 0,
                            // an earlier PendingIntent with the same code and intent would be
                            // returned with its old extras, so distinct codes keep the new extras.
                            int intentCode = IdGenerator.next();

                            Playlist playListObj = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);

                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", i);
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (playListObj != null) {
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", playListObj.id);
                            }

                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100512_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Radio100512_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                            int loadCode = IdGenerator.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadCode, loadPlaylistIntent, 0);
                            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, serviceIntent, 0);

                            if (pendingIntent != null) {
                                // Through the bound cache service directly when connected;
                                // otherwise the same download is requested by intent, with
                                // AUTOPLAY set to true and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case MENU_GROUP_CACHE_DOWNLOAD: { //get audio item from the network
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileDefault(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                case MENU_GROUP_CACHE_CANCEL_DOWNLOAD: { //cancel audio download of the selection item
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case MENU_GROUP_CACHE_DELETE_DOWNLOAD: { //delete audio file from storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                // Play and resume both go through playTrack, which restarts the item from the
                // service's play action.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME: {
                    playTrack(i);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
                case MENU_GROUP_PAUSE: { //pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and i is
                        // its current track, so choosing them on another row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                case MENU_GROUP_STOP: { //stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                // For the service's current track on this playlist, the player is released and the
                // item's cache size set to 0. For any other row only the cache size is reset, and
                // only with a bound cache service. The list redraws in both cases.
                case MENU_GROUP_CLEAR_PLAY_QUEUE:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(i), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(i), 0);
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
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // the progress dialog appears.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            //item was not selected from context menu
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The shuffle items change the mode but leave handled false, so super also receives them. The
     * repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String listeningText = "";

                //true if we want to include the url to the audio stream in the text we share
                boolean includeUrl = true;

                // The share text comes from the service's now-playing text plus its current remote
                // uri when a track is loaded. Otherwise it comes from our playlist's current item,
                // and as a last resort from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // For example, now-playing "Song" on a remote item with uri U gives
                    // listening_to formatted with "Song", then a space and U. The no_track text is
                    // never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    if (includeUrl) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem == null || !audioItem.isRemote()) {
                            includeUrl = false;
                        } else {
                            // The uri follows a space when a title is present, or stands
                            // alone otherwise.
                            listeningText += (listeningText.length() > 0 ? " " : "") + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // getListeningText already wraps the text in listening_to, so it is used as
                    // is.
                    String trackTitle = getListeningText(audioItem);
                    listeningText = trackTitle;
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    //remember the list position
                    saveScrollState();

                    //expand the remaining items in the playlist and then save it to local storage
                    expandPlaylist();

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback index each time the screen leaves the foreground.
     * retainedForConfigChange is cleared here and set again in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();

        retainedForConfigChange = false;
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog, it fills the view from
     * the trackInfo fields and shows each section only when its text is non-empty. For the
     * progress dialog, it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without showingTrackInfo, the view keeps whatever it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is a heading, a line view and a text. All three are
                    // shown or hidden together, so no empty heading remains; the same pattern
                    // repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading= trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView desc = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the new text is laid out.
                            // The offset is 0 for fresh info and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Live streams query stream info unless their uri matches lastHtml. Other items
                // read tags from the asset file or from the remote uri. Each successful path ends
                // with showDialog(DIALOG_TRACK_INFO).
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A server without a status page is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else { //not a live stream
                        pendingTrackItem = item;
                        // The file callback fills the fields directly and opens the info dialog. A
                        // null trackInfo leaves artist, album and year empty, and stream info is
                        // always cleared.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset items are opened from the app's assets with a file descriptor;
                        // every other item is fetched by its uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackInfoTask = task;

                            try {
                                String assetName = item.uri;
                                // Without a playlist, the folder falls back to the fixed key used
                                // when building the playlist in onCreate.
                                String folder = playlist != null ? playlist.folder : "Radio100512/radio_playlist_12";
                                // Assets are opened relative to the playlist folder when one is
                                // set, e.g. folder "a" and uri "x.mp3" open "a/x.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is closed and an error toast is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Radio100512.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                // Only one permission is requested, so only the first result counts. The index
                // comes from pendingTrackIndex, saved before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome, so a denial also ends the flow.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status. After an expansion it expands again; after a save it reloads with 86400000 ms,
     * the same one-day age as in onCreate. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks a restart caused by a configuration change; onPause clears the flag on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: dialog state, info texts, refresh flags and the status title.
     * The keys here must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
     * Binds to AudioService unless already bound or a bind is pending. Registers the receivers for
     * playback, ringtone and playlist-manager events, each guarded by its null field so a second
     * start does not register twice. updatePlaybackUi changes nothing while audioService is null;
     * onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //bind to AudioService so we can follow its playback state
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel with the bind intent.
            Intent bindIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds, unregisters the receivers, stops blinking and
     * progress updates, and drops the cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        //save playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio100512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindingRequested = false;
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
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * With a swatch colour, the controls bar gets it as its background. The tint always goes
     * through applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a playlist from the fixed key and the current shuffle mode, without the resource
     * arrays used in onCreate, and places it in the manager's current slot. It then asks the
     * manager service to expand the four resource arrays and save the result. The spinner runs
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final String playlistKey = "Radio100512/radio_playlist_12";
        Intent expandPlaylistIntent = new Intent("com.ixlevan.usaindiana.Radio100512.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio100512_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = playlistKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio100512_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100512_track_files);
        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100512_track_titles);
        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100512_track_descriptions);
        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100512_track_types);

        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandPlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshSpinner();
    }

    /**
     * The playlist is placed in the manager's current slot before the save intent starts the
     * service.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.ixlevan.usaindiana.Radio100512.PlaylistManager.action.SAVE", null, this,
            Radio100512_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio100512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the adapter on first use, or gives the existing adapter the current playlist, then
     * restores the saved list position. Pending auto-play runs only once the service is known;
     * with no service yet, the flags stay set for onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio100512;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        //start playback if it was flagged as necessary prior to the playlist loading
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                //only auto play once, then let user control it
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Pass a newly loaded playlist to the audio service, keeping the current track if the service
     * already plays the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a playlist equal to ours, the index is kept. If it holds an
                // unrelated playlist, the method returns without handing the new one over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only while the item at that index matches
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by its uri, and the result is -1
                    // when it cannot be found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes on the service's playback state, so it reflects what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            // The blink ends and the view is made visible, so the time shows steadily.
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it, and sets the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Order: our playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * The position comes from the activity's own preferences under listIndex, or 0 when unset.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int firstVisibleIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 for an empty list or a row taller than the
     * view, and that is stored as 0. The playlist's state name and current index are stored in the
     * same commit.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            final SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    //remember current playlist state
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
     * True in any playback state, stopped or paused included, whenever the service holds a
     * playlist that isSamePlaylist with ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String getListeningText(AudioItem audioItem) {
        // Example: title "Song", album "Live", empty artist and year "1999" give "Song (Live, 1999)", then a space
        // and uri when isRemote() holds. With an empty title the text is uri alone, or empty. The result
        // is always wrapped in the listening_to string.
        String listeningText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String strAlbum = audioItem.album;
                String strArtist = audioItem.artist;
                String strYear = audioItem.year;

                // innerComma records whether a field was written, so ", " goes only between fields
                // that are present.
                boolean innerComma = false;
                boolean hasAlbum = (strAlbum != null && strAlbum.length() > 0);
                boolean hasArtist = (strArtist != null && strArtist.length() > 0);
                boolean hasYear = (strYear != null && strYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += strAlbum;
                        innerComma = true;
                    }
                    if (hasArtist) {
                        if (innerComma) {
                            trackTitle += ", ";
                        }
                        trackTitle += strArtist;
                        innerComma = true;
                    }
                    if (hasYear) {
                        if (innerComma) {
                            trackTitle += ", ";
                        }
                        trackTitle += strYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                listeningText = trackTitle;
            } else {
                String listeningUrl = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    listeningUrl = audioItem.uri;
                }
                if (listeningUrl.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Before API 23 this setting needs no runtime grant, so true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package. The answer
     * arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which reads the pending pair
     * set here.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingPermissionRequest = type;
        pendingTrackIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //ask for WRITE_SETTINGS permission after user acknowledges our explanation
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(i, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //they don't want to grant us the permission
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //they don't want to let us write system settings
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title only when no title
     * view is cached, shows the position (0:00 for -1 or no track), restarts the one-second
     * progress loop while playing, and swaps play and pause.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean loaded = audioService.hasTrack();

            if (loaded) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single loop running when this method is
                        // called repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Any other type throws IllegalArgumentException; setRingtoneOrSound passes only the three
     * RingtoneManager types.
     */
    private String getSoundTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise
     * startProgressWhenReady defers the start to onCreateOptionsMenu. The flag is saved, so a
     * deferral survives recreation.
     */
    private void startRefreshSpinner() {
        boolean needNewAction;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needNewAction = false;
        } else {
            //start it once the menu item exists
            needNewAction = true;
        }
        startProgressWhenReady = needNewAction;
    }

    /**
     * Collapses the action view if present and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies playback broadcasts to the controls, title, time text and list. Every broadcast is
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seconds;
            String extra;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or names no PlaybackState.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extra);
                // The time text is steady while preparing, playing or stopped; only Paused starts the
                // blink timer.
                switch (newState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped:
                        resetProgress();

                        updateControls(false);

                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            updatePlaybackUi();

                            updateControls(true);

                            stopBlinking();
                        }
                        break;
                    case Paused:
                        updateControls(false);

                        startBlinking();
                        break;
                    default:
                        //not expecting any other states
                        break;
                }

                // The list redraws after any state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 and is given to the seek bar and TimeFormatter
                    // in the same way as the value from getPosition.
                    seconds = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                } else {
                    seconds = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (extra != null && extra.length() != 0) {
                    //keep the title cleared while playback is stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                } else {
                    // A missing or empty text becomes the no_track string.
                    extra = getString(R.string.no_track);
                }
                setTrackTitle(extra);
            } else if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
                && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Its onReceive body is empty, so any intent it receives changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that checks each playlist item's cache record against the files on disk and,
     * when the service is known, against the current playback state. It returns whether anything
     * changed so that onPostExecute can redraw the list. It reads the activity's fields through
     * radio, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100512 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean optCacheAllowed = CachePrefs.isCacheEnabled();
                boolean optDownloadAllowed = CachePrefs.isAutoDownloadEnabled();

                //sync playlist with cache info
                if (radio.audioService != null) {
                    AudioItem currentTrack = null;
                    // When the service holds another playlist, isCurrent is compared with
                    // AudioItem.empty(), and the current-track updates below also require
                    // samePlaylist, so none of them run.
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    if (samePlaylist) {
                        currentTrack = radio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String playItemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);

                            if (radio.audioCacheService.isCacheItemAvailable(playItemUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(playItemUri);
                                // A pinned item whose file is gone, or whose cache is disabled,
                                // loses its pin. An unpinned DOWNLOADED item is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    //still marked as a download
                                    boolean stillExists = (optCacheAllowed && radio.cachedFileExists(cacheItem.fileName));
                                    if (!stillExists) {
                                        //cached file is missing
                                        radio.audioCacheService.setCacheItemFlag(playItemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillExists = (optCacheAllowed && radio.cachedFileExists(cacheItem.fileName));
                                    if (stillExists) {
                                        radio.audioCacheService.setCacheItemFlag(playItemUri, true);
                                    } else {
                                        radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on. A
                                // PLAYING or STREAMING record on an item that is not the service's
                                // current track is set to STOPPED.
                                if (optDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                    //cache state is in conflict with AudioService state
                                    radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            //reflect the current playback state on the current item
                            if (samePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record and is skipped; a paused one becomes PAUSED.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String playItemUri = item.uri;
                            if (radio.audioCacheService.isCacheItemAvailable(playItemUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(playItemUri);
                                if (cacheItem.pinned) {
                                    //still marked as a download
                                    boolean stillExists = (optCacheAllowed && radio.cachedFileExists(cacheItem.fileName));
                                    if (!stillExists) {
                                        //cached file is missing
                                        radio.audioCacheService.setCacheItemFlag(playItemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillExists = (optCacheAllowed && radio.cachedFileExists(cacheItem.fileName));
                                    if (stillExists) {
                                        radio.audioCacheService.setCacheItemFlag(playItemUri, true);
                                    } else {
                                        radio.audioCacheService.setCacheItemStatus(playItemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;

            // A cancelled task, for example one cancelled in onStop, leaves the list as it is.
            if (!isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into screen state. A loaded or expanded playlist replaces
     * ours, a failed load starts an expansion, and an expansion error stops the spinner. SAVED
     * leads to no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //replace current instance of playlist with new one complete with metadata
                boolean samePlaylist = true;
                // Computed against the old playlist before it is replaced. It is false without a
                // service and true when the service holds no playlist.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                // Repeat is reset to OFF for each loaded playlist, while shuffle keeps the current
                // mode, which is read before the field is replaced.
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100512_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    // The adopted playlist is written back to the file right away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Same rule as in onServiceConnected: a paused session on this playlist starts
                    // the blink timer.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100512_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.ixlevan.usaindiana.Radio100512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws if STATUS names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Both branches are empty, so neither the success broadcast nor the error broadcast changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
