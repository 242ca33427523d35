/*
 * Runs one radio station's playlist screen. It lists the tracks, drives playback through a bound
 * AudioService, and reaches an AudioCacheService and a playlist-manager service through intents
 * and local broadcasts. The playlist either comes straight from resource arrays in onCreate, or
 * arrives later in a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Both the broadcast handler
 * and the service connection reconcile it with the service's own playlist and use up any pending
 * auto-play request. onStart binds the service and registers the receivers, and onStop undoes
 * both. Track details flow from a context-menu choice to progress dialog 3, which starts a
 * background lookup, and the result fills the trackInfo fields shown by dialog 2.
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
import android.graphics.Color;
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
 * Acts as the click listener for its own transport buttons and as the row-click and row-menu
 * listener for PlaylistAdapter. Every list row therefore routes back into playTrack or into the
 * context-menu handlers below.
 */
public class Radio100499 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by all instances because it is static. isParentReachable asks it whether the
     * "material" parent screen can be reached from this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * Starts at Color.WHITE, which onCreate treats as "not chosen yet" and replaces with
     * StationNames.getStationId. Both share paths pass it to StationNames.getName to build the
     * fallback text when no track title is available.
     */
    int stationId = Color.WHITE;
    /**
     * Holds a ringtone kind code (1 ringtone, 2 notification, 3 alarm) and the chosen list
     * position while a storage or write-settings permission round-trip is in progress. -1 means
     * nothing is pending. Every dialog outcome and every permission result resets both to -1, so a
     * stale request is never replayed.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart. The intents sent to the service in this
     * class carry the literal player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so a new shuffle or repeat message replaces the
     * text of the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set only when onToolbarSwatchReady reports a primary color other than white. It then paints
     * the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Both theme colors are overwritten by applyThemeColors, which onCreate calls at the end.
     * themeColor tints the play, pause and stop buttons and the title and time text.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * Cached lazily through findViewById. onStop and playTrack set trackTitleView back to null,
     * and updatePlaybackUi writes the title only while it is null, so nulling it forces the next
     * update to pull fresh text from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * serviceBound becomes true only inside onServiceConnected. serviceBinding is raised before
     * bindService so that a second onStart does not bind again while the first bind is still in
     * flight. onStop clears both flags, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag controls both whether a context-menu entry is added and whether its handler acts.
     * A stale menu item therefore does nothing once its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick. false hides the time text and true shows it.
     */
    private boolean blinkState = false;

    /**
     * Both service references come from the ServiceBinder's serviceReference once the matching
     * connection reports it is connected. Until then they are null, and every use in this class is
     * guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart only when
     * its field is null, and unregistered and nulled in onStop. A resumed activity therefore never
     * holds two registrations of the same receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Either built from resources, taken from the playlist manager, or replaced by the service's
     * own instance when both describe the same playlist. Sharing one instance lets the service's
     * current index show directly in the list.
     */
    private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable from the track types and files arrays and kept across
     * recreation. When true, the playlist is loaded, saved and expanded through the manager
     * service instead of being built inline.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot start request. autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra (-1
     * when absent), and autoPlayPending means "play the first track". Whichever of
     * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a service uses
     * it up.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that its progress view should expand as soon as the menu exists.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private ImageButton playButton, pauseButton, stopButton;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the looper of the thread that constructs the activity. showTrackInfo and the
     * lookup error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;

    /**
     * The last text passed to setTrackTitle, including empty text. It is saved in instance state
     * and checked against the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Contents of track-info dialog 2. They are kept in fields and in the saved Bundle so
     * onPrepareDialog can rebuild the same dialog after recreation. trackInfoScrollY restores the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean cacheBound;
    private CacheSyncTask refreshTask;

    /**
     * showingTrackInfo is true while dialog 2 should be visible. pendingTrackInfo is the item
     * whose lookup is running, and is saved so the lookup can restart. trackInfoTask is that
     * lookup, kept so it can be cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream location whose last lookup returned a reply that was not a status page, so
     * isNewHtml can skip repeating it. It is volatile, so a write on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    private ServiceHolder cacheBinding;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up the
     * dialog's child views through it.
     */
    private View trackInfoView;

    /**
     * On connect it first refreshes the controls, then reconciles the two playlists: an empty
     * service receives ours, and a service already on the same playlist lends us its instance.
     * Only after that does it run any pending auto-play, so playTrack sees the final playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The bound object is reached through the ServiceBinder, not by casting the IBinder
            // itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused service starts the blink, matching the state it was in before binding.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            // Nothing below runs until both the playlist and the service exist. If the playlist
            // arrives later, refreshPlaylistAdapter runs the same auto-play check.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this playlist, with auto-play off, so it
                // does not start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Takes over the service's instance rather than pushing ours, so the current
                    // track, state and index the service already has are kept and the adapter
                    // draws from the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Example: stopped service gives true; paused on this same playlist gives false,
                // leaving the user's paused track alone; paused on a different playlist gives
                // true; playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over the generic first-track request. Both flags
                // are cleared even when canAutoPlay is false, so an old request never fires on a
                // later connect.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is dropped here. audioService keeps its last value, and
            // serviceBinding is left as it is until onStop.
            serviceBound = false;
        }
    };

    /**
     * The current cache file is set before the merge loader starts, so the merge loads into an
     * already selected store. cacheBinding is cleared on disconnect along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100499_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the current-time text between invisible and visible. It is started when
     * playback pauses and stopped on Preparing, Playing, Stopped and onStop. Every stop also
     * forces the text visible, so it can never be left hidden mid-blink.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() { public void run() {
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }});

    /**
     * Builds the "listening to" sentence from an item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri
     * appended. With no title the uri alone is used, and a null item gives an empty name inside
     * the template.
     */
    private String buildTrackTitle(AudioItem item) {
        String itemTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                itemTitle = title;
                // The bracket is added only when at least one of artist, album or year is present.
                // The commas are placed so that any subset reads correctly, e.g. album plus year
                // gives "(Album, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artist;
                        if (haveAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        itemTitle += album;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Returns false without touching the file system when the cache service is unbound or the name
     * is null or empty. Otherwise it checks whether the path the cache service reports for that
     * name exists on disk.
     */
    private boolean hasCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * The ringtone kind code doubles as the permission request code, so onRequestPermissionsResult
     * can tell which kind was asked for. The list position waits in pendingTrackIndex. With
     * storage permission already granted, it acts at once and clears both pending fields.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        int permissionRequest = ringtoneType;
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the request is made only after the user presses
            // OK. Cancel, any other button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String title = getString(R.string.file_save_permission_request);
                showPermissionDialog(title, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio100499.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }}, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }});
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Maps the internal codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code does nothing here but still
            // clears the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. NOT_LOADED triggers a fresh expansion.
     */
    private void loadPlaylist(long validMilliseconds) {
        final String currentPlaylistFilename = "Radio100499_playlist.json";
        Intent serviceIntent = new Intent("com.ixlevan.usaindiana.Radio100499.PlaylistManager.action.LOAD", null,
                this, Radio100499_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", currentPlaylistFilename);
        serviceIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", validMilliseconds);
        startService(serviceIntent);
    }

    /**
     * RecyclerView reports -1 for a position it cannot resolve, so only non-negative positions
     * start playback.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the menu group id and the row position in the item id.
     * onContextItemSelected decodes both. The track-info entry, group 6, is offered only when the
     * row's item is present.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, since setRingtoneFromItem refuses
            // TYPE_RINGTONE without it.
            if (ringtoneAllowed && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100499_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key and this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ixlevan.usaindiana.R.array.activity_000_classes);
    }

    /**
     * A white primary color is treated as "no color supplied" and leaves the controls bar alone.
     * The accent is always forwarded, and applyThemeColors likewise treats white as "derive from
     * the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        if (colorPrimary != Color.WHITE) {
            toolbarColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorAccent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the system write-settings screen opened by showWriteSettingsDialog. If
     * the permission is now granted, the stored request replays through setRingtoneWithPermission,
     * which then checks storage permission. If it is not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // super still runs for every request code, including 50, so the base class sees all
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a stream location. It returns false for null and for the location stored in
     * lastBadHtml, so that location is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task references on the calling thread right away, then posts the dialog work to
     * the handler. The UI changes therefore run on the handler's thread even when the caller is a
     * background callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                // Progress dialog 3 is removed before dialog 2 is shown, so the two never sit on
                // screen together.
                removeDialog(3);

                String title = item.title, info = "";
                // A real lookup result enriches the title. Example: item title "Radio One" and
                // song title "Tune" give "Radio One", two line separators, then "Tune". The status
                // block lists online state, current and unique listeners, peak, maximum and
                // bitrate, one per line.
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    String lineEnd = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        title += lineEnd + lineEnd + trackInfo.getSongTitle();
                    }
                    trackInfoTitle = title;
                    int statusResId = trackInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;

                    info = getString(statusResId) + lineEnd
                        + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd
                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd
                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd
                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else {
                    trackInfoTitle = title;
                }

                // Artist, album and year are blanked because stream lookups do not supply them, so
                // dialog 2 hides those sections.
                trackInfoShoutcast = info;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }});
        }
    }

    /**
     * Play always hands this activity's playlist to the service and starts at the playlist's
     * current index (0 without a playlist). Pause and stop only send the matching action. All
     * three do nothing while the service is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next are sent to the service only when it is playing this playlist.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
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
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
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
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Two-state toggle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toast = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toast);
                }
                else {
                    String toast = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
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
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action. An item id of -1
     * or an unknown group goes to super. Every known group returns true even when its guard blocks
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm follow the same two-step path. On platforms
                // that need it, write-settings permission is obtained first through the system
                // screen, and storage permission is checked afterwards in
                // setRingtoneWithPermission.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            showWriteSettingsDialog(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            showWriteSettingsDialog(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            showWriteSettingsDialog(3, itemId);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareAllowed) {
                        // Exactly one of sendIntent and errorResId ends up set: a share intent
                        // when the row's item exists, otherwise an error toast for a missing item
                        // or missing playlist.
                        Intent sendIntent = null;
                        int errorResId = -1;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                String shareText = buildTrackTitle(currentItem);

                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorResId = R.string.error_no_playlist;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        else if (errorResId != -1) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog(3) reads pendingTrackInfo to decide which lookup to
                            // start.
                            pendingTrackInfo = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a non-live, downloadable track and plays it when the download
                // finishes. The play request is wrapped in a PendingIntent that the cache service
                // fires later, carrying the track index, playlist id, the manager's action prefix,
                // the title, and a nested PendingIntent that reloads the saved playlist.
                case 11: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same by
                            // the platform. The distinct request codes from IdGenerator keep this
                            // play intent and the reload intent from replacing earlier ones.
                            int uniqueID = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100499_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }

                            String playlistFilename = "Radio100499_playlist.json";
                            Intent updateIntent = Radio100499_PlaylistManager.createLoadIntent(this, playlistFilename);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), updateIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, uniqueID, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // auto-play extras, which starts the service if needed.
                                if (cacheService != null) {
                                    cacheService.downloadFile(currentItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", currentItem.uri);

                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download with no auto-play, limited to non-live, downloadable tracks,
                // through the bound cache service or a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFileDefault(currentItem.uri);
                            }
                            else {
                                Intent intentDownload = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", currentItem.uri);
                                intentDownload.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(intentDownload);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service. There is no intent fallback for
                    // this action.
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop from a row apply only when that row is the service's current
                // track on this same playlist. Auto-play is switched off first so the service does
                // not continue by itself.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // On the track currently held by the service, the player is released before the
                // cached size is zeroed. Other tracks only have their size zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18: {
                    boolean needNotify = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(itemId), 0);
                            }
                            needNotify = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(itemId), 0);
                                needNotify = true;
                            }
                        }
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the row's cache file through the bound cache service, or through a
                // DELETE intent to AudioCacheService when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(currentItem.uri);
                            }
                            else {
                                Intent intentDelete = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentDelete.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", currentItem.uri);
                                startService(intentDelete);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before the auto-play decision, and the playlist is created or requested after
     * both. Theme colors are applied last, once every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100499_activity_title);

        // Replaces the music_controls stub with the radio_controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(0xFFFFFFFF);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == Color.WHITE) {
            stationId = StationNames.getStationId(this);
        }

        boolean waitingForTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The Bundle keys here must match the ones written in onSaveInstanceState, including
            // the "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running when the activity was destroyed is resumed by the
            // next showDialog(3). It also makes the playlist load below pass a maximum age of 0.
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status line, even before the service reconnects.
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
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh launch that did not come from the notification.
        // Example: after rotation savedInstanceState is non-null, so it is false; a normal first
        // launch gives true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist. Expandability is recomputed only on a fresh create, since
        // recreation restored it above.
        if (Radio100499_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100499_track_types, R.array.Radio100499_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100499_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100499_track_types, R.array.Radio100499_track_files);

            // An expandable playlist is read from the saved JSON if it is at most 86400000 ms (one
            // day) old. A non-expandable one is built synchronously from the resource arrays with
            // repeat OFF and the current shuffle mode, then shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                final long lifetime = 86400000;
                loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? lifetime : 0);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100499/radio_playlist_0";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio100499_track_files,
                        R.array.Radio100499_track_titles, R.array.Radio100499_track_descriptions,
                        R.array.Radio100499_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);

        WindowManager defaultWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = defaultWindowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // White selects the colors derived from the toolbar theme, until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Managed dialogs: the platform calls this once per id and then onPrepareDialog on every show.
     * Id 2 is the track-info dialog and id 3 the lookup progress dialog. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup with interruption and
                // discards dialog 3, so the next request builds a new one. Without a running task
                // the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        removeDialog(3);
                    }
                }});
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
     * The share item stays only when showShareAction is true, and is then forced into the action
     * bar. The refresh item stays only when needRefreshAction is true, and is expanded now if
     * showRefreshAction ran before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container used by onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);
    }

    /**
     * The lookup is cancelled and the service reference dropped before super runs, so a late
     * callback finds no task or item to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items handled here and otherwise asks the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list scroll position before starting a fresh expansion, so the rebuilt
            // list can return to the same row.
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Prefers what the service is playing: its now-playing text, unless empty or equal to
            // no_track, plus the uri of a remote current item. Without a service track it uses the
            // local current item, and finally the station name. Example: text "Tune" and remote
            // uri U give the listening_to sentence for "Tune", a space, then U.
            case R.id.share: {
                handled = true;

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                handled = false;
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields on every show. Each section (artist, album, year,
     * stream status, description) is shown with its heading and divider only when its text is
     * non-empty, and otherwise set to GONE so the layout closes up.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        trackTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling before layout would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the lookup for pendingTrackInfo. Live streams query the stream location,
            // assets read the bundled file, and other items read the remote file. Every path
            // finishes by removing dialog 3, either through showTrackInfo, the callback, or
            // showMessageDialog.
            case 3: {
                AudioItem item = pendingTrackInfo;
                if (item != null) {
                    // A stream location already marked in lastBadHtml is not fetched again. The
                    // dialog opens at once with just the item's title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfo = item;
                            {
                                final AudioItem currentItem = item;
                                StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() { public void onResult(TrackInfo2 trackInfo) {
                                    // A non-empty result clears the bad-location mark. An empty
                                    // result still opens the dialog, without the status block.
                                    if (trackInfo != TrackInfo2.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(currentItem, trackInfo);
                                    }
                                    else {
                                        final TrackInfo2 emptyInfo = TrackInfo2.empty();
                                        showTrackInfo(currentItem, emptyInfo);
                                    }
                                } public void onError(String url, int code) {
                                    // A reply that is not a status page marks this location in
                                    // lastBadHtml. A failed request (-2) does not, so it can be
                                    // retried.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }};
                                StreamInfoTask task = new StreamInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(item.uri);
                            }
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackInfo = item;
                        {
                            final AudioItem currentItem = item;
                            // Receives file tag data. A null info leaves artist, album and year
                            // empty. The stream-status section is cleared because it applies only
                            // to live streams.
                            TrackInfoCallback listener = new TrackInfoCallback() { public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                removeDialog(3);
                                trackInfoTitle = currentItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = currentItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }};
                            if (item.isAsset()) {
                                final AssetInfoTask assetTask = new AssetInfoTask(listener);
                                trackInfoTask = assetTask;
                                AssetFileDescriptor fd = null;
                                try {
                                    String location = item.uri;
                                    // Asset paths are relative to the playlist folder. Without a
                                    // playlist the resource key folder is used. An empty folder
                                    // leaves the location unchanged.
                                    String folder = playlist != null ? playlist.folder : "Radio100499/radio_playlist_0";
                                    if (folder != null && !"".equals(folder)) {
                                        location = folder + "/" + location;
                                    }
                                    fd = getAssets().openFd(location);
                                    assetTask.execute(fd);
                                }
                                catch (IOException ioEx) {
                                    ioEx.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfo = null;

                                    final String audioFileName = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() { public void run() {
                                            String normalizedFileName = audioFileName;
                                            // Names longer than 30 characters keep their first and
                                            // last 14 characters around " ... ". Example: a
                                            // 40-character name becomes 33 characters.
                                            if (normalizedFileName != null && normalizedFileName.length() > 30) {
                                                normalizedFileName = normalizedFileName.substring(0, 14) + " ... " +
                                                        normalizedFileName.substring(normalizedFileName.length() - 14);
                                            }
                                            String msg = getString(R.string.track_info_no_file_found, normalizedFileName);
                                            showMessageDialog(msg);
                                        }});
                                    }
                                }
                            }
                            else {
                                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                                trackInfoTask = remoteTask;
                                remoteTask.execute(item.uri);
                            }
                        }
                    }
                }
                else {
                    // No pending item means nothing to look up, so the progress dialog is replaced
                    // by a "no info" message.
                    if (handler != null) {
                        handler.post(new Runnable() { public void run() {
                            showMessageDialog(getString(R.string.track_info_no_info));
                        }});
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. The chosen row is read from pendingTrackIndex. A denied or
     * empty result does nothing, and the pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are rechecked on return. An EXPANDED status triggers a new
     * expansion and SAVED reloads the JSON with the one-day limit. Any other status leaves things
     * as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long lifetime = 86400000;
                loadPlaylist(lifetime);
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
     * Marks that the instance is being retained across a configuration change. onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track-info scroll offset is read from the live view only while dialog 2 is showing.
     * Otherwise the key is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem pendingItem = pendingTrackInfo;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
     * type 3 travel in the binding intent. Each receiver is registered once, and updatePlaybackUi
     * redraws the controls immediately when the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all
            // arrive in AudioServiceReceiver, which ignores them unless the service is on this
            // playlist.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved on the way out unless the manager is busy saving or
     * expanding. Then the refresh task is cancelled, the service unbound, all three receivers
     * unregistered, blinking and progress ticks stopped, and cached views dropped so they are
     * looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100499_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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

        // The time text is forced visible so a stop during the hidden half of a blink does not
        // leave it invisible.
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunner);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * White means "use the primary color of the toolbar theme". Any other value is used as-is. If
     * white is passed and no toolbar theme resolves, themeColor keeps its previous value.
     * themeColorDark is the theme's accent, with themeColor as fallback, and equals themeColor
     * when no theme resolves.
     */
    private void applyThemeColors(int accentColor) {
        int newColor = accentColor;
        if (accentColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context colors = ThemeUtils.getThemedContext(this, themeResId);
                newColor = ThemeUtils.getPrimaryColor(colors);
                themeColor = newColor;
            }
        }
        else {
            themeColor = newColor;
        }

        themeColorDark = themeColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context colors = ThemeUtils.getThemedContext(this, themeResId);
            themeColorDark = ThemeUtils.getAccentColor(colors, themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The text is stored even when the view cannot be found, so saved state and the stop handling
     * still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, keeping the
        // listeners attached to the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100499));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // This is a one-shot request. Both flags are cleared whether or not playback starts.
            // It plays only when the service is stopped, or when it is paused on a different
            // playlist.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean wasServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !wasServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean wasServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !wasServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. A position of -1 shows "0:00". While
     * playing, any queued progress tick is removed before one is posted 1000 ms ahead, so only one
     * tick chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int sp = audioService.getPosition();
                setCurrentTimeText(sp != -1 ? TimeFormatter.format(sp) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button is shown only when the service is actually playing this playlist, and the
     * play button in every other case, so the two buttons are never both visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        String event = "Radio".toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Hands the manager a playlist skeleton (key, automatic source, current shuffle mode, repeat
     * OFF, owner class) through its static slot, then starts EXPAND with the resource array ids
     * and filename, asking it to save afterwards. The refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlevan.usaindiana.Radio100499.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100499_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio100499/radio_playlist_0";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        final Playlist expanderPlaylist = playlistExpander.build();
        Radio100499_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        final int trackFilesResId = R.array.Radio100499_track_files;
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", trackFilesResId);
        final int trackTitlesResId = R.array.Radio100499_track_titles;
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
        final int trackDescriptionsResId = R.array.Radio100499_track_descriptions;
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsResId);
        final int trackTypesResId = R.array.Radio100499_track_types;
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        String playlistFilename = "Radio100499_playlist.json";
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent.
     * PLAYLIST_SAVED is received but triggers no action here.
     */
    private void savePlaylist() {
        final String playlistFilename = "Radio100499_playlist.json";
        final Intent saveIntent = new Intent("com.ixlevan.usaindiana.Radio100499.PlaylistManager.action.SAVE", null,
                this, Radio100499_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio100499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Takes RingtoneManager type values (1, 2 and 4), not the internal codes 1 to 3. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId = -1;
        switch (ringtoneType) {
            case 1:
                typeResId = R.string.ringtone;
                break;

            case 2:
                typeResId = R.string.notification_sound;
                break;

            case 4:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * Records the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks up the result. Cancel, other buttons or
     * dismissal drop the request.
     */
    private void showWriteSettingsDialog(final int ringtoneType, final int itemIndex) {
        int permissionRequest = ringtoneType;
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;
        final String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(title, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                    startActivityForResult(permissionIntent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }}, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }});
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dlg = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Replaces the progress dialog with a message.
     */
    private void showMessageDialog(String message) {
        // removeDialog also discards the managed progress dialog, so the next track-info request
        // builds it anew.
        removeDialog(3);
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Only a service that holds no playlist, or one that isSamePlaylist the loaded list, is switched
        // over. If the service is on an unrelated playlist, the method returns before setPlaylist,
        // so background playback of another list is left untouched.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list already equals ours, no index mapping is needed and only
                // the playback state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the loaded list on the track the service is really playing. If the
                    // service's own index is -1 or points at a different item, the current item is
                    // searched in the loaded list, first as an item and then by its uri.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = loadedPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(trackItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so the rows draw the same
                // playing, paused or stopped mark.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the cache
     * preferences and with what the service is playing. It returns a Boolean telling whether the
     * list must be redrawn, and onPostExecute does the redraw on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100499 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist, the service's current item is replaced by
                    // AudioItem.empty() for the comparison, and isCurrentPlaylist already keeps
                    // the current-track branch below from running.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String playlistFile = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isCacheItemAvailable(playlistFile)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(playlistFile);
                            // A pinned entry stays pinned only when caching is enabled and its
                            // file exists. A downloaded, unpinned entry becomes pinned under the
                            // same condition, or is reset to NONE otherwise. Either change marks
                            // the list for redraw.
                            if (cacheItem.pinned) {
                                if (!(keepCache && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setCacheItemFlag(playlistFile, false);
                                    refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setCacheItemFlag(playlistFile, true);
                                }
                                else {
                                    activity.cacheService.setCacheItemStatus(playlistFile, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on, and only
                            // when the item is downloadable and not a live stream.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFileDefault(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setCacheItemStatus(playlistFile, CacheItem.CacheState.STOPPED);
                                refreshNeeded = true;
                            }
                        }
                        // The current row's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the row is skipped
                        // without a redraw mark.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheState itemState;
                            if (activity.audioService.isPlaying()) {
                                itemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                itemState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setCacheItemStatus(playlistFile, itemState);
                            refreshNeeded = true;
                        }
                    }
                }
                else {
                    // Without the service, only the pin and downloaded-state reconciliation runs,
                    // with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistFile = item.uri;
                            if (activity.cacheService.isCacheItemAvailable(playlistFile)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistFile);
                                if (cacheItem.pinned) {
                                    if (keepCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheItemFlag(playlistFile, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCacheItemFlag(playlistFile, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheItemStatus(playlistFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so this cast matches its result.
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Repeat and shuffle modes go to this named shared file. The list position and track state go
     * to the activity's own preferences through getPreferences.
     */
    private static final String PREF_NOTIFICATIONS = "com.ixlevan.usaindiana.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    /**
     * With no saved position the list scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE".
     * A null or empty toast, as the options menu passes, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist object, which may be the
     * same instance, then stores its name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty messages are ignored. The toast is created once with empty text and then only has its
     * text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The playlist's index is set first so the service receives the list already on that track.
     * Without an adapter item for the index, or without a service, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected redraws the controls once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks are made in order: external storage mounted, a playlist, a valid row, not a live
     * stream, and telephony for TYPE_RINGTONE. Only then does SetRingtoneService receive the item,
     * its folder and the type. Each failed check shows its own toast.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        boolean hasStorage = isExternalStorageMounted();
        if (!hasStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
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

    /**
     * With the menu item present, its progress view expands now. Otherwise the request is
     * remembered and onCreateOptionsMenu expands it when the menu is built.
     */
    private void showRefreshAction() {
        boolean isWaiting = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isWaiting = false;
        }
        startProgressWhenReady = isWaiting;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ticks once a second while the service is playing, moving the seek bar and the time text. A
     * position of -1 shows "0:00". The chain ends by itself at the first tick after playback
     * stops. The next tick is posted on the seek bar when there is one, otherwise on the time
     * view.
     */
    private Runnable progressRunner = new Runnable() { public void run() {
        if (audioService != null) {
            SeekBar seekBar = Radio100499.this.seekBar;
            if (seekBar != null) {
                int sp = audioService.getPosition();
                if (sp != -1) {
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                }
                else {
                    seekBar.setProgress(sp);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000);
                }
            }
            else {
                int sp = audioService.getPosition();
                if (sp != -1) {
                    setCurrentTimeText(TimeFormatter.format(sp));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            }
        }
    }};

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or is on the one this screen showed until now.
                boolean mostlySamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mostlySamePlaylist = true;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the shuffle mode of the old one.
                // Repeat is always reset to OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100499_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is saved straight back through the manager, and the
                    // list is then pushed to the service when it had none or was on the old one.
                    savePlaylist();
                    if (mostlySamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service that is paused on this list restarts the blinking time, matching
                    // what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mostlySamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mostlySamePlaylist = true;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio100499_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (mostlySamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Ignores every broadcast unless the service is on this playlist. State changes also redraw
     * the list so the current row's mark updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateItem = false;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button early, stops any blink, and resets progress
                    // to "0:00" with the service's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // Preparing resets progress to the start.
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress ticks, and the blink
                        // stops with the time text left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            // Blinking starts on pause.
                            blinkRunner.start();
                        }
                        break;

                    // The seek bar may not be cached yet, so it is looked up here before being
                    // reset. The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                updateItem = true;
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the start time.
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // the title is not already no_track is blanked instead, matching the Stopped
                // handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // The local statusText shadows the field. setTrackTitle still stores the error
                // text in the field.
                String statusText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }

            if (updateItem) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
