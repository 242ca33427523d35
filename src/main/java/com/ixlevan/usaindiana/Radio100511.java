/*
 * Runs a radio screen. It shows a playlist of streams and audio files in a RecyclerView and sends
 * play, pause, stop, next and previous requests to AudioService as start intents, while staying
 * bound to the service to read its state. In onCreate the playlist is either built at once from
 * resource arrays or, when it can be expanded, requested from Radio100511_PlaylistManager with
 * LOAD or EXPAND intents. Those results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop undoes both and may ask the
 * manager to save. Playback changes reach the screen through AudioServiceReceiver and a one-second
 * progressUpdater loop, with a BlinkTimer flashing the time while paused. Per-track context menu
 * choices run ringtone, download, cache and info actions, with write-settings and storage
 * permission steps chained before SetRingtoneService starts.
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
 * Radio activity. Loads a Playlist on startup, displays playlist,
 * and provides controls for the AudioService.
 */
public class Radio100511 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /** Playlist file name. */
    private static final String BASE_PLAYLIST_FILENAME = "Radio100511_playlist.json";
    /** Base name for cache file. */
    private static final String BASE_CACHE_FILENAME = "Radio100511_cache.dat";

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the track details dialog, and the
     * indeterminate spinner shown while details are fetched. Showing the spinner is what starts a
     * lookup, because onPrepareDialog launches the background task for that id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateTrackMenu uses one of these as the group and the adapter
     * position as the item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm ids are also passed as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group ids for download, playback and cache actions. onContextItemSelected handles each of
     * them, but onCreateTrackMenu adds none of these groups to the menu it builds.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_PLAYBACK = 14;
    private static final int CONTEXT_MENU_PLAY_LOCAL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_FILE = 19;

    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it and then resumes the stored ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean enabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ParentChecker navigationChecker = new ParentChecker();
    /**
     * Last swatch color received for the toolbar, also used as the background of the controls bar.
     */
    private int toolbarBackground;
    /**
     * Station index used to name the station in share text when no track text is available; -1
     * means it has not been looked up, and onCreate then fills it from StationNames.
     */
    int stationId = -1;

    /**
     * Pending sound request, kept across the asynchronous rationale dialog, system permission
     * prompt and write-settings screen: the context group id and the track's adapter position.
     * Both return to -1 when the request completes, is denied or is cancelled, and
     * onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast created lazily by showToast and reused for every mode message.
     */
    private Toast toast = null;

    /**
     * Control colors. These starting values are replaced by applyThemeColors, which onCreate calls
     * and onToolbarSwatchReady calls again when a swatch arrives.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call in
     * flight so onStart does not bind a second time while the first is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /** Current audio playlist. */
    private Playlist playlist;

    /** List view containing tracks. */
    protected RecyclerView recyclerView;
    /** Layout manager for list view. */
    protected LinearLayoutManager layoutManager;

    /**
     * autoPlayPending is set only for a fresh launch that did not come from the notification, and
     * asks for track 0 to start once both playlist and service are ready. autoPlayTrack holds an
     * index from the launching intent, -1 for none, and takes priority over track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /** Blink indicator when timeCurrentView is visible. */
    private boolean blinkVisible = false;

    /**
     * Feature switches. shareEnabled gates the per-track share entry, showShareAction keeps the
     * toolbar share action, and the three sound flags gate both the context entries and their
     * handlers. The sound flags start false, so those entries stay off unless a flag is changed.
     */
    private boolean shareEnabled = true, showShareAction = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /** Menu item indicating whether playlist is being updated. */
    private MenuItem refreshMenuItem;

    /** Start progress spinner when refresh action becomes available. */
    private boolean startProgressWhenReady;
    /** Activity instance is being recreated. */
    private boolean retainingInstance;

    /** Need refresh action-we have an asynchronous playlist loading task. */
    private boolean needRefreshAction;

    /**
     * Connection to AudioService. On connect it takes the service instance out of the binder,
     * refreshes the controls, reconciles the two playlists and runs any pending autoplay. On
     * disconnect only the bound flag is cleared, so audioService still refers to the last
     * instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The ServiceBinder holds a reference to the running service, read with get(); the
            // null checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service found paused at bind time gets the same treatment as a Paused broadcast:
            // the time display starts blinking.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciling needs both sides. A non-empty service playlist that isSamePlaylist
            // matches with ours replaces our copy, so our current index and state follow actual
            // playback. A non-empty service playlist that does not match is left alone. A missing
            // or empty one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the service already plays this screen's list with index 4 current. Our
                // freshly built copy is dropped and the adapter shows the service's list, so row 4
                // is the current one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 and autoplay off are set every time this class hands a
                        // playlist to the service, matching the PLAYER_TYPE extra the intents
                        // carry.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the same instance the service uses, so the
                        // rows reflect the service's current index rather than a discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // With nothing to play in the service, ours becomes its playlist, so the
                    // controls and autoplay below act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over the default first-track
                // autoplay. Both flags are cleared so this happens only once per launch. As in
                // setupList, it plays only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: the launching intent carried AutoPlayTrack 2 and the service is
                // stopped, so track 2 plays and both flags reset. If the service is already
                // playing this same playlist, nothing starts, but the flags still reset so a later
                // reconnection does not restart anything.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // audioService is not cleared here; methods that use it only check it for null.
            serviceBound = false;
        }
    };
    /** Audio player service instance. */
    private AudioService audioService;
    /**
     * Connection to AudioCacheService. On connect it keeps the instance, sets the service's
     * current cache file and starts merging in this screen's cache file. On disconnect it clears
     * the bound flag and the request holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge(BASE_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;

            // The holder is dropped together with the binding, since it belongs to that
            // connection.
            cacheRequest = null;
        }
    };
    /** Audio cache service instance. */
    private AudioCacheService audioCacheService;
    /** Activity is bound to the audio cache service. */
    private boolean cacheBound;
    /** Blink indicator when timeCurrentView is visible. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run toggles the time view and flips blinkVisible for the next run; before the
            // view has been looked up, a run does nothing. Code that stops the blinker also sets
            // the view visible, because the last toggle may have left it hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /** Broadcast receiver for communication with audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    /** Broadcast receiver for playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Handler for posting work to the main thread. */
    private final Handler handler = new Handler();
    /** Update seek bar and time display while audio is playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread and reschedules itself every 1000 ms only while the service
            // reports playing, so a pause or stop ends the loop without any cancel call. A
            // position of -1 from the service is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // Posting goes through the seek bar when one has been looked up, otherwise
                    // through the time view; both post to the main thread.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // A second post is made only while playing. A stopped or paused service
                        // lets the loop end after this last display update.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    // Same display update without a seek bar: only the time text changes.
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /** Current track title. */
    private String statusText;
    /**
     * Views looked up lazily by the setters. trackTitleView is cleared in onStop and by playTrack,
     * and updatePlaybackUi writes the title only when this field is null, so clearing it forces
     * the next update to refresh the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of the track details dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog and read for the scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track details dialog, written by showTrackInfo or the file
     * TrackInfoCallback. They are saved and restored with the instance state, together with the
     * scroll offset, so a recreated activity can fill the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Background task for syncing cache entries with the playlist. */
    private Radio100511.CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder cacheRequest;
    /** Item for which track info is being retrieved. */
    AudioItem trackInfoItem;

    /** Track info dialog is showing. */
    boolean showingTrackInfo;

    /** Async task to get track info. */
    TrackInfoTask infoTask;

    /** Most recent bad html. */
    volatile String lastBadHtml;

    /** Current playlist can be expanded from a playlist file. */
    private boolean playlistExpandable;

    /**
     * Build status string for an item.
     *
     * @param item Item to describe.
     * @return Status string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Builds the text passed to the listening_to string. With a title, the result is the title
        // plus a parenthesized, comma-separated list of whichever of artist, album and year are
        // non-empty. Remote items then get their uri after a space. Without a title, the result is
        // the bare uri, and with neither title nor uri the inner text is empty. Example: title
        // Song, artist A and year Y give Song (A, Y).
        String status = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String track = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only fields that are present are joined. Artist and year without album give
                // Track (artist, year), album alone gives Track (album), and none of the three
                // gives just Track.
                if (hasArtist || hasAlbum || hasYear) {
                    status = track + " (";

                    if (hasArtist) {
                        status += artist;

                        if (hasAlbum) {
                            status += ", " + album;
                        }

                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        status += album;

                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        status += year;
                    }

                    status += ")";
                }
                else {
                    status = track;
                }

                // For remote items the uri is added even after descriptive text, so shared text
                // includes the stream's address.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }

                    status += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                // Untitled items fall back to their uri; remote ones are not given it twice.
                status = item.uri;
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Records the pending request first, so the asynchronous paths can complete it later. If
     * storage writing is already granted, it sets the sound at once and clears the record.
     * Otherwise it shows a rationale dialog when the platform asks for one, or requests the
     * permission directly, and onRequestPermissionsResult finishes the job using the stored track
     * index.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int adapterPosition) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = adapterPosition;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // WRITE_EXTERNAL_STORAGE is a runtime permission from API level M, so this branch runs
        // when the user has not granted it yet.
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK launches the system request under the stored code. Cancel, any other button
                // or dismissing the dialog drops the pending request, so a later result cannot act
                // on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100511.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // The request code is the context group id, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes other than the three sound groups do nothing here, but the pending request is
            // still cleared below.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneForTrack(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneForTrack(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneForTrack(adapterPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Launch intent to load playlist.
     *
     * @param maxAgeMillis Maximum age of playlist before requiring a reload.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks Radio100511_PlaylistManager to load this screen's playlist file, passing the
        // allowed age in milliseconds. onCreate passes 0 when the info dialog or a lookup was in
        // progress, otherwise 86,400,000, which is 24 hours. The result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to
        // expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100511.PlaylistManager.action.LOAD", null, this,
                Radio100511_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", BASE_PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Play the track at the clicked row.
     *
     * @param adapterPosition Adapter position of the view that was clicked.
     */
    @Override
    public final void onItemClick(final int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the pending lookup state right away, then posts the dialog work to the handler, which
     * was created on the main thread, so dialogs are changed there whichever thread calls. A null
     * or empty info shows only the item title. Otherwise the current song goes under the title and
     * the stream statistics form a five-line block.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With no stream data, the statistics section is set empty so onPrepareDialog
                    // hides it.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title Radio X and song title Tune give Radio X, two line
                        // separators, then Tune. An empty song title leaves just Radio X.
                        String lineFeed = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // online is treated as a flag: any non-zero value selects the online
                        // label.
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineFeed);
                        // The current listeners line takes two arguments, the current and the
                        // unique listener counts.
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Stream lookups carry no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo has to be set before showDialog, because onPrepareDialog
                    // fills the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Checks the uri against lastBadHtml, the last uri whose lookup failed.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. It then persists the mode under PLAYLIST_MODE in the shared audio
     * preferences; commit writes synchronously. A null or empty message skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // A missing preferences object or editor skips persistence; the in-memory change above
        // still applies.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, except that the service receives the mode through its own
     * setRepeatMode and the key is REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast object so each message updates the same toast instead of creating a new one
     * per call. Null or empty messages show nothing.
     */
    private void showToast(final String message) {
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
     * Prompt with OK and Cancel buttons.
     *
     * @param prompt      Prompt message;
     * @param yesNoClick  Yes/No button click listener.
     * @param cancelClick Cancel listener.
     */
    private void showConfirmDialog(final String prompt,
                                   final DialogInterface.OnClickListener yesNoClick,
                                   final DialogInterface.OnCancelListener cancelClick) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or
        // an outside touch goes to the separate cancel listener instead, so callers must reset
        // state in both.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, yesNoClick)
                .setNegativeButton(android.R.string.cancel, yesNoClick)
                .setOnCancelListener(cancelClick).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * is on this screen's playlist, so playback from another screen leaves this one showing play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers pass a stream uri. Returns true when it is non-null and differs from lastBadHtml,
     * the last uri whose stream lookup failed with a recorded code, so onPrepareDialog can skip
     * repeating that lookup.
     */
    private boolean isNewBadHtml(final String html) {
        boolean isNew = (html != null);

        if (isNew) {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Get current shuffle mode.
     *
     * @return Shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Falls back in order: the activity's playlist, then the service's setting, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Playlist is not loaded yet, use audio service setting.
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Used on API level M and later when the app may not change system settings, which setting a
     * ringtone needs. OK opens the system screen for this package with startActivityForResult, and
     * onActivityResult continues with the storage check. Any other outcome drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int adapterPosition) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = adapterPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open on this app's entry
                                // instead of a list of all apps.
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The menu item id carries the track's adapter position and the group id selects the action.
     * An id of -1 or an unknown group goes to the superclass. Every handled group returns true,
     * even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int adapterPosition = itemId;

            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    // Each sound entry first needs the right to change system settings, then
                    // storage permission; either step may be asynchronous and resumes from the
                    // stored request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(CONTEXT_MENU_RINGTONE, adapterPosition);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, adapterPosition);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, adapterPosition);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, adapterPosition);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(CONTEXT_MENU_ALARM_SOUND, adapterPosition);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, adapterPosition);
                        }
                    }
                }
                break;

                // Both playback entries start the chosen row through playTrack, the same path as a
                // row tap.
                case CONTEXT_MENU_PLAY_LOCAL:
                case CONTEXT_MENU_START_PLAYBACK: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause, stop and reset act only when the row is the current index of the playlist
                // the service is on. Pause and stop ignore other rows.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (isPlayingSelection) {
                            audioService.playerType = 3;
                            // Pause and stop go to the service as start intents with the service's
                            // own action names, like the toolbar buttons.
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (isPlayingSelection) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Reset on the playing row releases the player and sets the track's cached size to
                // 0. On any other row, only the cached size is reset, and only when the cache
                // service is bound. Both branches refresh every row.
                case CONTEXT_MENU_RESET_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (isPlayingSelection) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemId), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;


                // Downloads a non-live track and starts playback once it is done. The play intent
                // for AudioService is wrapped in a PendingIntent with a fresh IdGenerator request
                // code. Without that, a PendingIntent with the same code and flags 0 would hand
                // back an earlier one along with its old extras. The intent also carries a
                // PendingIntent for a playlist LOAD, so the service can reload the playlist
                // itself.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            int manualDownloadCode = IdGenerator.next();
                            String title = track.title;

                            // Intent that starts playback once the download is done.
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The track index and player type 3 tell the service what to play. The
                            // playlist id and manager prefix identify which playlist the index
                            // belongs to.
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100511_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }

                            // The load intent gets its own fresh request code as well, for the
                            // same reason as the play intent.
                            Intent loadIntent = Radio100511_PlaylistManager.createLoadIntent(this,
                                    BASE_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent downloadPendingIntent =
                                    PendingIntent.getService(this, manualDownloadCode, playIntent, 0);

                            // A bound cache service takes the request directly. Otherwise an
                            // intent starts the service with the same uri, the autoplay flag and
                            // the playback PendingIntent.
                            if (downloadPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri, false, true,
                                            downloadPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);

                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                            downloadPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // If no PendingIntent is available, nothing is downloaded and an
                                // error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // A plain download without autoplay. It uses the bound service's default download,
                // or the same DOWNLOAD intent with autoplay false.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileDefault(track.uri);
                            }
                            else {
                                Intent downloadIntent;

                                downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(itemId);

                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                }
                break;

                // Only stores the item and opens the spinner dialog. onPrepareDialog for that
                // dialog starts the actual lookup.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Deletion uses the bound service, or a DELETE intent carrying the track uri when
                // it is not bound.
                case CONTEXT_MENU_DELETE_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(track.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

                // Shares the selected track's description as plain text. An empty result is
                // replaced by the station name. A missing playlist or item shows an error toast
                // instead.
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);

                            if (track != null) {
                                String status = buildNowPlayingText(track);

                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Below API level M there is no separate grant for changing system settings, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system settings screen. The result code is not read; the grant is checked
        // directly. If the grant is now present and a request is pending, the storage check
        // follows; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100511_activity_title);

        // Inflate the radio controls in place of the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout replaces the stub. With NO_ID the inflated root keeps the id the
        // radio_controls layout gives it, instead of taking the stub's inflated id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three buttons are looked up once and all send their clicks to onClick.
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so updates skip a full re-measure.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean infoFlagsLoaded = false;

        // Reads back what onSaveInstanceState wrote, using the same keys. A saved item means a
        // lookup was under way, and infoFlagsLoaded records that so the playlist load below uses
        // age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                infoFlagsLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title also sets statusText again, so a second recreation keeps it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra picks a track to start even on recreation. Track 0 autoplay is
        // reserved for fresh launches that do not come from the notification.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the home screen gives true, a rotation gives false because
        // savedInstanceState is non-null, and a tap on the notification gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, this instance sends no new request and
        // waits for the manager's broadcast. Otherwise an expandable playlist is loaded through
        // the manager, and a fixed one is built here from the resource arrays and shown at once.
        boolean playlistManagerAlive = Radio100511_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistManagerAlive) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100511_track_types,
                    R.array.Radio100511_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no info state, the age is 86,400,000 ms (one day); with a restored
                // info dialog or pending lookup, it is 0.
                long maxAge = showingTrackInfo || infoFlagsLoaded ? 0L : 86400000L;

                loadPlaylist(maxAge);
            }
            else {
                // Fixed playlist, built synchronously from the four resource arrays with the same
                // key, source, repeat mode and owner class that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100511/radio_playlist_11";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio100511_track_files,
                        R.array.Radio100511_track_titles,
                        R.array.Radio100511_track_descriptions,
                        R.array.Radio100511_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // setupList also runs any pending autoplay if the service is already bound;
                // otherwise onServiceConnected does it.
                setupList();
            }
        }
        else {
            // Only a fresh instance works out expandability again; a recreated one keeps the
            // restored flags. The spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100511_track_types,
                        R.array.Radio100511_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100511_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested into the contentAdLayout container; onDelayedAdLoad requests
        // it again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so applyThemeColors takes its color from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;

        // Each managed dialog is built once per id and then reused by showDialog, with
        // onPrepareDialog refreshing its contents every time it shows. removeDialog throws an
        // instance away so the next show builds it again.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in trackInfoView for onPrepareDialog and for saving the scroll
                // offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and the saved state stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner. Its cancel listener is the only way to abort a running
                // lookup from the user side.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup task, forgets the item and removes the dialog so the
                // next request builds a new one. With no running task, cancelling just dismisses
                // the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean success = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled, it is forced onto the toolbar with its icon; otherwise it
        // is removed from the menu.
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

        // The refresh item exists only when a manager task is in use. If showRefreshAction ran
        // before the menu existed, startProgressWhenReady was set, and the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Without a refresh item, showRefreshAction only sets startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(inflater, menu, false);
        return success;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the item and service references before the
        // superclass teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Take appropriate action when menu option is selected.
     *
     * @param item Menu item that was clicked.
     *
     * @return True to consume click, false to pass to default handler.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The shuffle items leave handled false, so the superclass still sees them after the mode
        // changes. The repeat items count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position, then has the manager rebuild the playlist from
            // resources and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // broadcast arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The toolbar stop acts on whatever the service is playing, without checking that it
            // is this screen's playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // Prefers the service's now-playing text unless it is empty or the no_track
            // placeholder, then adds the uri for a remote item. With no service track, it
            // describes the playlist's current item. If the text is still empty, the station name
            // is used. Example: a remote item with text Morning Show gives listening_to(Morning
            // Show), a space, then the uri.
            case R.id.share: {
                String status = "";

                // The service may be playing another screen's playlist; its text is used anyway.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                }
                else {
                    // A current index of -1 means no selection, and the status stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        status = buildNowPlayingText(item2);
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(share);

                handled = true;
            }
            break;
        }

        // Items not handled above, including shuffle, go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on each pause, before any stop or destroy.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Update view based on status if available.
     *
     * @param dialogId   Id of the dialog.
     * @param dialogArgs Dialog being prepared.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialogArgs) {
        // Runs before every show of a managed dialog. For the info dialog it fills each section
        // from the trackInfo fields, hiding the heading, divider and text when a field is empty.
        // For the spinner it starts the lookup that fits the pending item: stream status for live
        // streams, file metadata for bundled assets, or a remote lookup otherwise.
        super.onPrepareDialog(dialogId, dialogArgs);

        if (dialogId == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false, the view keeps whatever it showed before.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Format title if it exists.
                TextView titleText;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show artist if it exists.
                View artistHeading;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText;

                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section below follows the same rule: heading, divider line and
                // text are shown together for a non-empty value and all hidden for null or empty.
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
                }
                else {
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

                // Show album if it exists.
                View albumHeading;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);

                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText;

                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Show year if it exists.
                View yearHeading;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);

                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText;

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
                }
                else {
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

                // Show Shoutcast info if it exists.
                View shoutcastHeading;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText;

                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Only stream lookups fill this section with the statistics block; file lookups
                // set it empty, so it stays hidden for them.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Show description if it exists.
                View descriptionHeading;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText;

                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Description comes from the playlist item itself, so it can appear for streams
                // and files alike.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout, when the
                        // ScrollView knows its content height; before that, scrollTo would be
                        // clamped to zero.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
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
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // The pending item is copied into a final local so the callbacks still have it after
            // the field is cleared.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri whose lookup failed before skips the network and shows the title with
                    // empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        // The item stays pending, so onSaveInstanceState keeps it if the activity
                        // is recreated during the lookup.
                        trackInfoItem = item;
                        StreamInfoTask.LookupListener callback = new StreamInfoTask.LookupListener() {
                            @Override
                            public final void onResult(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // A server without a status page is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // infoTask holds the running task, so the spinner's cancel listener and
                        // onDestroy can stop it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // File lookups fill artist, album and year from the metadata and leave the
                    // stream section empty; a null info blanks all three. Like showTrackInfo, the
                    // callback clears the pending state and removes the spinner before showing the
                    // details.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are relative to the playlist's folder, or to the fixed
                    // Radio100511/radio_playlist_11 folder when there is no playlist. An empty
                    // folder leaves the uri unchanged. Example: folder f and uri a.mp3 open
                    // f/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio100511/radio_playlist_11";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // shows only the item title. That is posted, so it runs after the
                            // current dialog preparation.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any item that is neither a live stream nor an asset is looked up by uri
                        // in the background.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast is shown.
                if (handler != null) {
                    // Posted so the spinner is removed after this preparation finishes, not in the
                    // middle of it.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio100511.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code is the context group that asked, so it selects the sound type, and the
        // track comes from permissionTrackIndex. A denial, or an empty result from an interrupted
        // request, sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;


            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared for every result, so a stale index is never reused.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from a stopped screen with an expandable playlist, the manager's last status
        // decides. An expanded playlist is expanded again from resources, and a saved one is
        // loaded if it is at most 86,400,000 ms (24 hours) old. Any other status leaves the
        // current list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100511_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps state for a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves what onCreate reads back: the pending lookup item (only when one exists), the last
        // failing uri, the dialog contents and scroll offset, the spinner flags and the status
        // text.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the view only while the dialog is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change made while stopped is seen on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
        // travel on the bind intent, and serviceBinding blocks a second bind while this one is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has released the previous one,
        // so each is registered once per start.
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

        // Listens for every manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once with the current service reference; updatePlaybackUi does
        // nothing while audioService is null.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Radio100511_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from the background, so it is cancelled before the
        // screen goes out of use.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed bind. serviceBinding is reset too, so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The blink is stopped and the time made visible, so it is not left hidden. The pending
        // progress update is removed too.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Both views are looked up again after restart; clearing the title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textSwatch) {
        // A swatch of -1 means none, so only the text swatch is passed on, and applyThemeColors
        // falls back to the theme when that is -1 as well.
        if (swatch != -1) {
            toolbarBackground = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarBackground);
            }
        }

        applyThemeColors(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTrackTitle(final String status) {
        // The text goes into statusText first, so it is saved with the instance state even when
        // the view cannot be found.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(final String status) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(status);
        }
    }

    private void playTrack(final int adapterPosition) {
        // Moves the playlist's current index, hands the whole playlist to the service and sends a
        // play intent with the index. With no adapter item or no service, only the index moves. If
        // the service is not bound, the play intent is also used to bind; otherwise the controls
        // refresh at once.
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(adapterPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", adapterPosition);

            startService(intent);
            // Clearing the cached view makes the next updatePlaybackUi write the new track's
            // title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setRingtoneForTrack(final int adapterPosition, final int ringtoneType) {
        // Runs only after both permission steps. It refuses live streams, and ringtones on devices
        // without a phone radio, then hands the item, its folder and the sound type to
        // SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
        if (isExternalStorageReady()) {
            if (playlist != null) {
                // An out-of-range index, such as one left over after the playlist changed, counts
                // as a missing item.
                AudioItem item = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int labelId;

        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(labelId);
    }

    private void expandPlaylist() {
        // Builds a playlist from the screen's key and modes only, without the resource arrays, and
        // stores it in the manager. The manager is then asked to fill it from the four resource
        // arrays and save the result under the playlist file name. The result arrives as
        // PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both hide the spinner
        // shown here.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100511_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100511/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist2 = builder.build();

        // The playlist goes to the manager through its static setter rather than the intent, which
        // carries only resource ids and the file name.
        Radio100511_PlaylistManager.setPlaylist(playlist2);

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100511_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100511_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100511_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100511_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", BASE_PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void setupList() {
        // Creates the adapter on the first call, or swaps its playlist later, then scrolls back to
        // the position saved by saveListState before any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100511));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a bound service nothing is consumed here, and onServiceConnected handles
        // autoplay later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or is paused on some other
                // playlist. The pending flags are consumed even when no playback starts. Without a
                // bound service they are kept, so onServiceConnected can act on them later.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns early; autoPlayPending is already false
                // in that case.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for playback modes, separate from the per-activity file used by
        // saveListState and restoreListPosition.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int adapterPosition) {
        // Adds entries only for a valid row. Each item's id is the row position and its group
        // selects the action, which onContextItemSelected reads back. The ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100511_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared navigationChecker, with the material argument.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Play hands the playlist to the service and resumes at its current index, or 0
            // without a playlist. Prev and next drive the service when it is on this screen's
            // playlist; otherwise they only move the selection in the local copy and refresh the
            // rows.
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // A current index of -1 is passed through unchanged when no row is selected.
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when a service is present, so audioService is set
                // on this branch.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles with each tap. Example: starting from OFF, three taps give
                // ONE_TRACK, ALL_TRACKS and OFF again, each with its own toast.
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageReady() {
        // Only MEDIA_MOUNTED counts as ready; read-only or removed storage does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // Expands the refresh action view while the manager works. If the menu has not been built
        // yet, the request is kept in startProgressWhenReady and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases, so a later menu build does not restart the spinner.
        startProgressWhenReady = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's state and current index, in this activity's own preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // A first run with nothing saved scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds a playlist that isSamePlaylist matches with ours, whether or
        // not it is actually playing. The receivers and controls use it to ignore playback from
        // other screens; with no service or no playlist it is false.
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this screen's playlist. With a track, it refreshes
        // the title (only when the title view needs to be looked up again) and the time, and
        // restarts the one-second loop while playing. Without a track, it shows 0:00. The play and
        // pause buttons follow the playing state either way.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String timeCurrent = seekPosition != -1
                            ? TimeFormatter.format(seekPosition) : "0:00";

                    setTimeText(timeCurrent);

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing first leaves a single pending update, so repeated calls never
                        // run parallel progress loops.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter; the SAVE intent carries only
        // the file name.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100511.PlaylistManager.action.SAVE", null,
                this, Radio100511_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", BASE_PLAYLIST_FILENAME);
        Radio100511_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carry the audio service's current track and playback state over to a newly
     * loaded playlist, and hand the playlist to the service.
     *
     * @param newPlaylist Newly loaded playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service's playlist differs from the activity's current one but is the same
        // playlist as the new one, the current track is carried over. A service playlist unrelated
        // to the new one makes it return without handing anything over. The playback state is
        // copied whenever the service has a playlist, and then the service receives the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's index is 3, but its item 3 is not the one playing.
                    // The playing item is found at index 5 of the new list, so 5 becomes current.
                    // An index that stays -1 or is out of range leaves the new list's index as it
                    // is.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index may point at another item; look the item up instead.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                // Items that do not match as objects are tried by uri, which still
                                // finds a track whose other fields changed on reload.
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyThemeColors(final int playButtonColor) {
        // Picks the control color from the swatch, or from the toolbar theme's primary color when
        // the swatch is -1; if the theme attribute is missing, the previous color stays. The play,
        // pause and stop tints and the title and time text all use it.
        if (playButtonColor == -1) {
            // There's no swatch-based color, restore from theme.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarColor = playButtonColor;
        }

        toolbarTextColor = toolbarColor;
        // The text color is derived from the theme's accent color, with toolbarColor passed as the
        // fallback argument.
        int themeStyleAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeStyleAttr != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyleAttr), toolbarColor);
        }

        ImageView play_button = (ImageView) findViewById(R.id.play);

        if (play_button != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            play_button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button = (ImageView) findViewById(R.id.pause);

        if (pause_button != null) {
            pause_button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_text = (TextView) findViewById(R.id.track_title);

        if (title_text != null) {
            title_text.setTextColor(toolbarColor);
        }

        TextView current_time_text = (TextView) findViewById(R.id.time_current);

        if (current_time_text != null) {
            current_time_text.setTextColor(toolbarColor);
        }

        ImageView stop_button = (ImageView) findViewById(R.id.stop);

        if (stop_button != null) {
            stop_button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Synchronizes cache item states with the playlist and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read from the background thread; it must be set before execute,
         * since it is used without a null check.
         */
        Radio100511 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            // Checks every playlist row that has a cache entry. A pinned entry loses its flag when
            // caching is off or its file is missing. A downloaded entry gains the flag if its file
            // exists, or goes back to NONE. With a service present, queued entries start
            // downloading when auto download is on, and playing or streaming marks on rows other
            // than the current one become STOPPED. Returns whether anything changed, checking for
            // cancellation between rows.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                AudioItem current;
                boolean isCurrent;
                CacheItem item;
                CacheItem.CacheState cs;

                if (activity.audioService != null) {
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // If the current track is being played, no other tracks can be
                    // either playing or streaming.
                    current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String path;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item2 = activity.playlist.getItem(i);

                        if (item2 != null) {
                            path = item2.uri;
                            // When the service is on another playlist, isCurrent is false, so none
                            // of the active-row steps below apply.
                            boolean matches = item2.isSameAs(current);

                            if (activity.audioCacheService.isCacheItemAvailable(path)) {
                                item = activity.audioCacheService.getCacheItem(path);

                                if (item.pinned) {
                                    boolean fileOK = false;

                                    // With caching disabled, fileOK stays false, so a pinned entry
                                    // is always unflagged.
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getCacheFilePath(item.fileName));

                                            if (f.exists()) {
                                                fileOK = true;
                                            }
                                        }
                                    }

                                    // Remove the cache item if file was deleted.
                                    if (!fileOK) {
                                        activity.audioCacheService.setCacheItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    cs = item.state;

                                    // A downloaded but unpinned entry always counts as a change,
                                    // whether it gains the flag or is reset to NONE.
                                    if (cs == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = false;

                                        if (keepFiles) {
                                            if (activity.audioCacheService != null && item.fileName != null &&
                                                    item.fileName.length() > 0) {
                                                File f = new File(activity.audioCacheService.getCacheFilePath(item.fileName));

                                                if (f.exists()) {
                                                    fileOK = true;
                                                }
                                            }
                                        }

                                        if (fileOK) {
                                            // Set flag if file exists.
                                            activity.audioCacheService.setCacheItemFlag(path, true);
                                        }
                                        else {
                                            // Otherwise reset download status.
                                            activity.audioCacheService.setCacheItemStatus(path,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                cs = item.state;

                                // Download queued items when auto download is on.
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that cannot be downloaded are never
                                    // queued for download here, even with auto download on.
                                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFileDefault(item2.uri);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING ||
                                        cs == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !matches)) {
                                    // Example: row 2 is still marked PLAYING after playback moved
                                    // to row 5, so it becomes STOPPED and the list is refreshed.
                                    activity.audioCacheService.setCacheItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Restore active track state.
                            if (isCurrent && matches) {
                                // This branch and the STOPPED branch above exclude each other: one
                                // needs isCurrent and matches both true, the other needs one of
                                // them false.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(path,
                                                CacheItem.CacheState.STREAMING);

                                    }
                                    else {
                                        activity.audioCacheService.setCacheItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback marks and queued
                    // downloads are left as they are.
                    int count = activity.playlist.size();
                    String path;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item2 = activity.playlist.getItem(i);

                        if (item2 != null) {
                            path = item2.uri;

                            if (activity.audioCacheService.isCacheItemAvailable(path)) {
                                item = activity.audioCacheService.getCacheItem(path);

                                if (item.pinned) {
                                    boolean fileOK = false;

                                    if (keepFiles) {
                                        if (activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getCacheFilePath(item.fileName));

                                            if (f.exists()) {
                                                fileOK = true;
                                            }
                                        }
                                    }

                                    // Remove the cache item if file was deleted.
                                    if (!fileOK) {
                                        activity.audioCacheService.setCacheItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    cs = item.state;

                                    if (cs == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = false;

                                        if (keepFiles) {
                                            if (activity.audioCacheService != null && item.fileName != null &&
                                                    item.fileName.length() > 0) {
                                                File f = new File(activity.audioCacheService.getCacheFilePath(item.fileName));

                                                if (f.exists()) {
                                                    fileOK = true;
                                                }
                                            }
                                        }

                                        if (fileOK) {
                                            // Set flag if file exists.
                                            activity.audioCacheService.setCacheItemFlag(path, true);
                                        }
                                        else {
                                            // Otherwise reset download status.
                                            activity.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread and refreshes every row only when the background pass
            // changed something and the task was not cancelled.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receiver for status messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // With no service or no playlist, isPlayingPlaylist is false too, so every broadcast
            // is ignored until both exist.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Another playlist is playing, not our business.
                return;
            }

            // Update status message.
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must always send a
                // valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to pause ahead of actual playback
                    // and resets the position display.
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
                    }
                    break;

                    // Playing rebuilds the controls from the service, which also restarts the
                    // one-second progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // A Paused state found when binding or after loading a playlist starts the
                    // same blink through onServiceConnected and PlaylistManagerReceiver.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Pausing starts the blink.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    // The seek bar is looked up on demand here so it can be reset to zero.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            // Stopped resets the position and shows the time steadily.
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Example: a statusText of Song A becomes empty after a stop, while a
                        // statusText that already equals the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change refreshes all rows, so each row can reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar.
                if (seekBar != null) {
                    // A broadcast without the position extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeCurrent = TimeFormatter.format(seekPosition);
                    setTimeText(timeCurrent);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);

                    String timeCurrent = TimeFormatter.format(seekPosition);
                    setTimeText(timeCurrent);
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title.
                String trackTitle = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped with a title already cleared: keep it cleared.
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver for status messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loaded and expanded results share the same steps: take the manager's playlist with
            // repeat OFF and the current shuffle mode, carry playback over with
            // syncServicePlaylist, and rebuild the list. A loaded playlist is also saved back and
            // the paused blink restored, while an expanded one hides the spinner.
            String action = intent.getAction();
            boolean wasPlayingThisPlaylist;
            Playlist.RepeatMode repeatMode;

            // Manager was able to load an existing playlist file.
            if ("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or is on the old one. In that case the service receives the new
                // playlist below, whatever syncServicePlaylist decided.
                wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio100511_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();
                    // The loaded playlist is written back at once through the manager under the
                    // same file name.
                    savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service found paused on this playlist starts the blink, as a Paused
                    // broadcast would.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Playlist could not be loaded.
            else if ("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources.
                expandPlaylist();
            }
            // File was expanded into a list of AudioItems.
            else if ("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded playlist, made before the field is replaced.
                wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio100511_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            // Nothing to do when the playlist was saved.
            else if ("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // Something bad happened.
            else if ("com.ixlevan.usaindiana.Radio100511.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAction =
                        intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");

                if (statusAction != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on,
                    // hiding the spinner that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);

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

}
