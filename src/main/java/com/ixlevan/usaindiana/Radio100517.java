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
 * Acts as the click listener for the control buttons, and as the row-click and context-menu
 * callback that PlaylistAdapter calls with a list position.
 */
public class Radio100517 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Joined as "Radio100517/" + PLAYLIST to form the playlist key, and used with the same prefix
     * as the asset folder when no playlist exists yet.
     */
    private static final String PLAYLIST = "radio_playlist_17";
    private static final String EVENT_LABEL = "Radio";
    /**
     * Extra name under which the playlist JSON file name (PLAYLIST_FILE) is sent with each load,
     * expand and save request.
     */
    private static final String PLAYLIST_EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER = "com.ixlevan.usaindiana.Radio100517.PlaylistManager";
    /**
     * Keys in the activity's own preferences (getPreferences), written by saveListState and read
     * by restoreListScroll; kept apart from the named file that getPrefs returns.
     */
    private static final String AUDIO_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * This key and those up to STATUS_TEXT name Bundle entries that onSaveInstanceState writes and
     * onCreate reads back, so an open track-info dialog, a running fetch and the refresh indicator
     * survive recreation.
     */
    private static final String METADATA_EXTRA = "GettingTrackInfo";
    private static final String BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_METADATA = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Launching-intent extra read into autoPlayTrackIndex; when present it picks the track to
     * start instead of track 0.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usaindiana.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usaindiana.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ixlevan.usaindiana.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixlevan.usaindiana.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD";
    /**
     * Assigned to audioService.playerType and sent as EXTRA_PLAYER_TYPE every time this activity
     * hands its playlist to the service or asks it to play.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, opaque white; applyThemeColor treats it as a request to
     * take the primary color from the toolbar theme instead.
     */
    private static final int TOOLBAR_COLOR_WHITE = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to retry a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); sent as the maximum age when the saved
     * playlist is loaded.
     */
    private static final long REFRESH_INTERVAL_MSECS = 86400000;
    /**
     * Cache file name given to the cache service each time it connects.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String PLAYLIST_FILE = "Radio100517_playlist.json";
    // Sound types, also used as permission request codes
    private static final int SOUND_RINGTONE = 1;
    /**
     * Because each value is also a permission request code, onRequestPermissionsResult maps the
     * code straight back to a RingtoneManager type.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * onCreateTrackMenu adds only the track info, ringtone, notification, alarm and share groups;
     * onContextItemSelected also handles the download, playback and delete groups when an item
     * carries them.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE_CACHED = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Last text passed to setTrackTitle; saved as STATUS_TEXT and compared with the no_track
     * string so a stopped player clears the title just once.
     */
    private String statusText;
    /**
     * True while the track-info dialog should be on screen; set before showDialog, cleared by its
     * OK button or cancel, and restored in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Content for the track-info dialog; onPrepareDialog hides each section whose value is null or
     * empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the description; captured in onSaveInstanceState and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; onPrepareDialog reads it when DIALOG_LOADING is shown,
     * and it is saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch, or null; cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of a stream whose lookup failed with one of the handled error codes; isNewHtml compares
     * against it so that stream is not looked up again. volatile makes writes from a callback
     * visible to other threads.
     */
    volatile String lastFetchedUrl;
    /**
     * playlistExpandable says the list comes from the playlist manager rather than straight from
     * resources; autoPlayPending asks to start track 0 once both service and list are ready.
     */
    private boolean playlistExpandable, autoPlayPending, retainedConfig;
    /**
     * Playlist shown in the list; it is swapped for the service's instance when both describe the
     * same playlist, so indexes and state match playback.
     */
    private Playlist playlist;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private static boolean enabled               = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();
    /**
     * Refresh menu entry; set only when needsRefresh is true, otherwise null and the entry is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressPending records a progress request made before the menu existed, so
     * onCreateOptionsMenu can replay it; needsRefresh keeps the refresh entry in the menu.
     */
    private boolean refreshProgressPending, needsRefresh;
    private ServiceHolder connectionHelper;
    private boolean cacheBound;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * String resource id of the station name, used as the share text fallback; -1 until onCreate
     * asks StationNames for it.
     */
    int defaultTitleResId = -1;
    /**
     * SOUND_* type and list position of a ringtone request waiting on a dialog or permission
     * result; -1 means none is pending.
     */
    private int pendingPermissionType                   = -1;
    private int pendingTrackIndex                      = -1;
    private PlayerType playbackMode                        = PlayerType.STREAM;
    /**
     * One Toast is kept so a new message replaces the text of the previous one instead of queuing
     * behind it.
     */
    private Toast toast                                    = null;
    /** ARGB theme color. */
    private int themeColor = 0xdfffffff;
    /**
     * Accent color derived from the toolbar theme; falls back to themeColor when the theme
     * attribute is missing.
     */
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback; serviceBindRequested stops onStart and
     * playTrack from calling bindService twice while a bind is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which sound and share entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null only while registered: onStart registers it with the local
     * broadcast manager and onStop unregisters it and clears the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blinking time display; flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent, or -1; consumed once by whichever of the connection
     * callback or refreshPlaylistView sees both service and playlist first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Background cache-state check; onStop cancels it and drops the reference.
     */
    private Radio100517.PlaylistSyncTask playlistSyncTask;

    /**
     * Binding callback: once the service is known it merges the activity's and service's playlists
     * and then performs any autoplay still waiting.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /** Called when audio service is connected. */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service runs in our own process, so the binder hands out the service object directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because updatePlaybackUi does nothing without it.
            updatePlaybackUi();
            // A service already paused on this playlist makes the time text blink, as the Paused
            // broadcast would.
            if( audioService != null && isPlayingOurPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                blinkTime();
            }
            if( playlist != null && audioService != null ){
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; it is adopted here only when it
                // is the same playlist, so the list shows the live current index and state.
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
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
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // Autoplay must not interrupt other audio: it is allowed only when the service is
                // stopped, or paused on some other playlist. Paused on this playlist gives false,
                // so a resumed screen does not restart the track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index from the intent wins over generic autoplay; both flags
                // are cleared whether or not playback started, so they act once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Generic autoplay on a fresh launch starts the first track.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        /** Called when audio service is disconnected. */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the audio cache service, used for download, cancel and delete actions; when it
     * is not connected those actions are sent as intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when audio cache service is connected. */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is given the file name and then told to merge the entries from
            // "Radio100517_cache.dat".
            cacheService.setCurrentFile(AUDIO_CACHE_FILE);
            cacheService.startLoaderForMerge("Radio100517_cache.dat");
        }

        /** Called when audio cache service is disconnected. */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            connectionHelper = null;
        }

    };

    /**
     * Each tick shows or hides the time text and flips blinkOn, so the display alternates between
     * visible and invisible; showTimeSteady stops it and leaves the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer( new Runnable() {

        @Override
        public final void run() {
            if( timeCurrentView != null ){
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Reads the position from the service, writes it to the seek bar and time text, and posts
     * itself again 1000 ms later while the service is playing, so the chain ends by itself when
     * playback stops.
     */
    private Runnable positionUpdater = new Runnable(){
        @Override
        public final void run() {
            if( audioService != null ){
                if( seekBar != null ){
                    int newPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the time shows "0:00" and the
                    // seek bar gets -1.
                    if( newPosition != -1 ){
                        seekBar.setProgress(newPosition);
                        setTimeText( TimeFormatter.format(newPosition) );
                    }
                    else {
                        seekBar.setProgress(newPosition);
                        setTimeText( "0:00" );
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // timeCurrentView.
                int newPosition = audioService.getPosition();
                if (newPosition != -1) {
                    setTimeText( TimeFormatter.format(newPosition) );
                } else {
                    setTimeText( "0:00" );
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, album, artist and year are added in
     * brackets, comma separated, skipping empty ones; remote items get a space and their uri
     * appended. With no title the uri alone is used. Example: title "Jazz", no album, artist
     * "Ann", year "1999" gives "Jazz (Ann, 1999)". The result is always passed through the
     * listening_to format string, even when empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title     = track.title;
            if (title != null && title.length() > 0){
                String album     = track.album;
                String artist    = track.artist;
                String year      = track.year;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year  != null && year.length() > 0;
                // The bracket is opened only when at least one of the three extra fields is
                // non-empty, so a bare title gets no "()".
                if( hasAlbum || hasArtist || hasYear ){
                    title += " (";
                    if( hasAlbum ){
                        title += album;
                        if( hasArtist ){
                            title += ", " + artist;
                        }
                        if( hasYear ){
                            title += ", " + year;
                        }
                    }
                    else if( hasArtist ){
                        title += artist;
                        if( hasYear ){
                            title += ", " + year;
                        }
                    }
                    else if( hasYear ){
                        title += year;
                    }
                    title += ")";
                }
                if (track.isRemote()) {
                    // append URL since it might help with identifying certain streams
                    if( title.length() > 0 ){
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            }
            else {
                // No title from the stream.  Just see if we can get a URL
                String url = track.uri;
                if( url != null && url.length() > 0 ){
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks for storage permission before setting a sound. The SOUND_* type doubles as request
     * code, so the answer reaches onRequestPermissionsResult; when permission is already held the
     * sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( hasPermission != PackageManager.PERMISSION_GRANTED ){
            // Permission has not been granted.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and ask again after showing the explanation
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingPermissionType as the request code, which is the
                                // SOUND_* value stored above.
                                ActivityCompat.requestPermissions(Radio100517.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            // The negative button and any other button drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Cancelling the rationale (back or outside touch) drops the pending request too.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        click, cancel);
                return;
            }
            // Request the permission directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission is already available, start making the ringtone
        switch (ringtoneType) {
            case SOUND_RINGTONE: {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SOUND_NOTIFICATION: {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SOUND_ALARM: {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum accepted age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
     * come back.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER + ".action.LOAD", null, this,
                Radio100517_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA, PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a stream lookup. Task and pending item are cleared first, then the dialog work
     * is posted to the main-thread handler so callers off that thread can call it: the loading
     * dialog goes, fields are filled, scroll resets to 0, and the info dialog opens.
     */
    private void showTrackInfo(final AudioItem pending, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING);
                    fillTrackInfo(pending, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(pending.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be separate objects, then stores the enum name under PLAYLIST_MODE in the named preferences.
     */
    private void setPlaylistMode( Playlist.ShuffleMode playlistOrder, String toastMessage ){
        if( playlist != null ){
            playlist.shuffleMode = playlistOrder;
        }
        // Service may not be started yet
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if( servicePlaylist != null ){
            servicePlaylist.shuffleMode = playlistOrder;
        }
        SharedPreferences prefs = getPrefs();
        if( prefs != null ){
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ){
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 ){
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: service, activity playlist, then the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ){
        if( audioService != null ){
            audioService.setRepeatMode(mode);
        }
        if( playlist != null ){
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if( prefs != null ){
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ){
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 ){
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog fields from a stream lookup. Real info sets the title to the item title, a
     * blank line and the song title, plus status, listener counts and bitrate, one per line, in
     * trackInfoShoutcast. Null or empty info leaves only the item title. Artist, album and year
     * are always cleared so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
        // The comparison with TrackInfo2.empty() is by reference, so only that exact returned
        // object counts as no info.
        if( info != null && info != TrackInfo2.empty() ){
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + info.getSongTitle()
                    : item.title;
            // online == 0 selects the offline text; any other value selects the online text.
            shoutcastInfo = getString( info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) + lineBreak
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineBreak
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineBreak
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineBreak
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * separate cancel listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible; playing is forced false when the service is on
     * another playlist, so this screen offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingOurPlaylist();
        if( null == playButton ){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( null == pauseButton ){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ){
            if( playing ){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A file counts as cached only with a connected cache service, a non-empty name and an
     * existing file at the path the service derives from it.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * Null is never new; any other value is new unless it equals lastFetchedUrl, so every URL is
     * new while lastFetchedUrl is null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFetchedUrl);
    }

    /**
     * Shown when the app cannot write system settings. OK opens the system write-settings screen
     * for this package, and onActivityResult retries setRingtoneWithPermission with the stored
     * pending values once access is granted.
     */
    private void showWriteSettingsRationale(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(
                getString(R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping playback in place.
     * If the old list differs from the activity's list but is the same playlist, the current index
     * is carried over: the old index is kept if it still points at the service's item, otherwise
     * the item is searched in the new list, then its uri. A list that is not the same playlist
     * leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.isEqualTo(playlist)) {
                    // A different playlist leaves the service's list alone; the early return also
                    // skips setPlaylist below.
                    if( !oldList.isSamePlaylist(newPlaylist) ){
                        return;
                    }
                    int position = oldList.getCurrentIndex();
                    if( position == -1 ||
                            !AudioItem.areSame(oldList.getItem(position), audioService.getCurrentItem()) ){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ){
                            position = newPlaylist.indexOf(currentItem);
                            // Example: a track whose title changed in the new list is not found as
                            // an item, but its unchanged uri still finds it.
                            if( position == -1 ){
                                // The item may have changed, so try matching the url instead.
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, and the new list keeps its
                    // own current index.
                    if( newPlaylist.isValidIndex(position) ){
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state so rows show the right play or
                // pause state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ){
            if( toast == null ){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets themeColor and accentColor and tints play, pause and stop and the title and time texts.
     * For -1 the primary color comes from the toolbar theme; if that attribute is missing
     * themeColor keeps its old value, starting at 0xdfffffff.
     */
    private void applyThemeColor(int color) {
        if (color == TOOLBAR_COLOR_WHITE) {
            int menuId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (menuId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, menuId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        accentColor = themeColor;
        int menuId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (menuId != 0) {
            // The accent is read from the same toolbar theme, with themeColor as fallback.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, menuId), themeColor);
        }
        // Set the colors of various controls on the screen
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each failure shown as a long toast: external storage mounted, a
     * playlist, a valid item, not a live stream, and a phone for the ringtone type only. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds can be set on a device without a phone;
                        // only the ringtone type needs one.
                        if( isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE ){
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else{
                            // Can't set ringtone since no phone is available
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily and does nothing when the layout has none.
     */
    private void setTimeText(String time) {
        if( timeCurrentView == null ){
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ){
            timeCurrentView.setText(time);
        }
    }

    /**
     * Starts one track: sets the playlist index, gets the item from the adapter and, when both
     * item and service exist, hands over the playlist and sends a play intent with the index.
     * Unbound, it binds with the same intent and the connection callback refreshes the screen;
     * bound, the screen refreshes now.
     */
    private void playTrack(int index) {
        if( playlist != null ){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the title again, because
            // it only reads audioService.getNowPlayingText() while trackTitleView is null. Without this
            // line the previous track's title would stay on screen.
            trackTitleView = null;
            if( !serviceBound ){
                serviceBindRequested = true;
                // Binding requests that the service be started and
                // automatically destroyed when no longer bound
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is saved even when no title view exists, so the text still comes back after
     * recreation.
     */
    private void setTrackTitle(String title) {
        // Save in case activity gets recreated
        statusText = title;
        if( trackTitleView == null ){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ){
            trackTitleView.setText( title );
        }
    }

    /**
     * Gives the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String nameString = null;
        switch ( ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                nameString = getString(R.string.alarm_sound);
                break;
            default:
                // We can't do anything if we don't know the name
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return nameString;
    }

    /**
     * Lowercases EVENT_LABEL in the default locale and adds "_event", so "Radio" gives
     * "radio_event".
     */
    private static String buildEventName() {
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The template from setLastPlaylist carries key, source, shuffle mode, repeat OFF
     * and owner class; the manager gets resource ids, not the strings. Progress shows until the
     * PLAYLIST_EXPANDED or error broadcast hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(PLAYLIST_MANAGER + ".action.EXPAND", null, getApplicationContext(),
                Radio100517_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100517/" + PLAYLIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100517_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100517_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100517_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100517_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100517_track_types);
        intent.putExtra(PLAYLIST_EXTRA, PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list: a new adapter the first time, a swapped playlist
     * later. Then the saved scroll position is restored and a waiting autoplay runs, with the same
     * stopped-or-paused-elsewhere rule as the connection callback. Without a service the autoplay
     * flags stay set for the callback.
     */
    private void refreshPlaylistView() {
        if( recyclerView == null ){
            // No list view defined so we can't do anything.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio100517));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playingOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file shared by every activity that uses this name, unlike getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Priority: the activity's playlist, then the service, then SEQUENTIAL. In onCreate no
     * playlist exists yet and the service is only bound in onStart, so a fresh instance gets
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if( null == order ){
            if( playlist != null ){
                order = playlist.shuffleMode;
            }
            else {
                order = audioService != null
                        ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the first row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ){
            int listIndex = prefs.getInt(AUDIO_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (-1, meaning none, becomes 0) and, when a playlist exists,
     * its playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ){
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ){
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ){
                    // Only remember (and scroll) first in list
                    editor.putInt(AUDIO_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Stops the time display from blinking and makes it visible. */
    private void showTimeSteady() {
        if( blinkController != null && timeCurrentView != null ){
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service and a playlist exist and the service holds the same playlist;
     * most UI updates and receiver handling depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so writing counts as allowed;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Puts the seek bar and time text back to the start.
     */
    private void resetPosition() {
        if( seekBar == null ){
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if( seekBar != null ){
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh entry's action view to show progress. Before the menu exists only the
     * flag is set, and onCreateOptionsMenu calls this again once the entry is found.
     */
    private void showRefreshProgress() {
        if( refreshMenuItem != null ){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the progress view if there is one and always clears the pending flag, so a later
     * menu rebuild does not show it again.
     */
    private void hideRefreshProgress() {
        if( refreshMenuItem != null ){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /** Makes the time display blink. */
    private void blinkTime() {
        if( blinkController != null ){
            blinkController.start();
        }
    }

    /**
     * Refreshes the controls only while the service plays this playlist. The title is fetched only
     * when trackTitleView is null, which playTrack and onStop arrange. The updater is removed
     * before posting so at most one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                // Only get the name if this is a new track.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newPosition = audioService.getPosition();
                setTimeText( newPosition != -1
                        ? TimeFormatter.format(newPosition)
                        : "0:00" );
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static setLastPlaylist before the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER + ".action.SAVE", null, this,
                Radio100517_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA, PLAYLIST_FILE);
        Radio100517_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions are ignored.
        if( index < 0 ){
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as item id and the action as group id, so
        // onContextItemSelected can decode both; an invalid position adds nothing.
        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if( shareMenuEnabled ){
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100517_activity_title);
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
     * @return The array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. With access granted, the stored request goes
        // on to the storage permission step, but only when both pending values are set; without
        // access both are cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if( canWriteSettings() ){
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // Permission not granted, clear the pending data
                pendingPermissionType = -1;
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
     * Button clicks. Play sends the playlist's current index, or 0 with no playlist; pause and
     * stop go to the service. Prev and next go to the service only when it plays this playlist;
     * otherwise they move this playlist's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if( view != null ) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if ( audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if( audioService != null ){
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if( audioService != null ){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if( isPlayingOurPlaylist() ){
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if( playlist != null ){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ){
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if( isPlayingOurPlaylist() ){
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if( playlist != null ){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ){
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if( viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if( getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ){
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if( viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF and becomes ONE_TRACK. Any other mode returns without change.
                Playlist.RepeatMode nextMode = playlist != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                int textResId = 0;
                switch (nextMode) {
                    case ALL_TRACKS: { // Repeat all the way through, we want repeat off
                        nextMode = Playlist.RepeatMode.OFF;
                        textResId = R.string.repeat_is_off;
                        break;
                    }
                    case OFF: // Not repeating, we want next to be repeat single
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        textResId = R.string.repeating_current_song;
                        break;
                    case ONE_TRACK: // Repeat single, we want next to be repeat all
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        textResId = R.string.repeating_all_songs;
                        break;
                    default:
                        return;
                }
                setRepeatMode(nextMode, getString(textResId));
            }
        }
    }

    /**
     * Context menu items encode the list position as the item id and the action as the group id,
     * as set up in onCreateTrackMenu. An id of -1 is not one of ours and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if( position == -1 ){
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only pendingItem is set here; showing DIALOG_LOADING makes onPrepareDialog start the
        // fetch for it, so the order of these two steps matters.
        if( groupId == MENU_GROUP_TRACK_INFO ){
            if( playlist != null ){
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOADING);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Each sound action checks write-settings access first: with it, the storage
            // permission step follows; without it, the rationale leads to the settings screen and
            // onActivityResult resumes.
            case MENU_GROUP_RINGTONE: {
                if( ringtoneMenuEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SOUND_RINGTONE, position);
                    }
                    else {
                        showWriteSettingsRationale(SOUND_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if( notificationMenuEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SOUND_NOTIFICATION, position);
                    } else {
                        showWriteSettingsRationale(SOUND_NOTIFICATION, position);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if( alarmMenuEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SOUND_ALARM, position);
                    } else {
                        showWriteSettingsRationale(SOUND_ALARM, position);
                    }
                }
                break;
            }
            // Shares the item's now-playing text as plain text through the system chooser, or
            // toasts when the playlist or item is missing.
            case MENU_GROUP_SHARE: {
                if( shareMenuEnabled ) {
                    if( playlist != null ){
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                // No track metadata, so use the station name.
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultTitleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if( intent != null ){
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable item and plays it afterwards. The play intent
            // carries index, player type, playlist id, manager prefix, title and a PendingIntent
            // to reload the saved playlist; its own PendingIntent goes to the cache service,
            // directly or by intent.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from IdGenerator, keeping the play
                        // and load PendingIntents apart from each other and from earlier requests.
                        int requestCode = IdGenerator.next();
                        // Start the audio service for playing the downloaded file.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                        if ( currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100517_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                        }
                        // Setup to load playlist
                        Intent loadIntent = Radio100517_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILE);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Play the downloaded file when the download completes.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);
                        if( autoPlayIntent != null ){
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // A plain download with no autoplay, made through the bound cache service if
            // connected, else through a DOWNLOAD intent.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFileDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_STREAM: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex(position) ) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Drops a cached file by setting its cache size to 0. If the row is playing from the
            // service, the player is released first; the rows redraw only when something was done.
            case MENU_GROUP_DELETE_CACHED: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist( audioService.getPlaylist() )
                            && playlist.isCurrentIndex(position) ) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if( cacheService != null ){
                            cacheService.setCacheSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if( cacheService != null ){
                        cacheService.setCacheSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the item's cache file, directly through the bound service or with a DELETE
            // intent otherwise.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if( audioItem != null ) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the radio controls, wires the buttons, sets up the list, restores saved state,
        // reads the launch extras, and then gets the playlist: from the manager when expandable,
        // otherwise built from resources at once.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100517_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ){
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if( playButton == null ){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ){
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ){
            pauseButton.setOnClickListener(this);
        }
        if( stopButton == null ){
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if( stopButton != null ){
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if( defaultTitleResId == -1 ) {
            defaultTitleResId = StationNames.getStationId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The dialog flag is restored, and trackInfoPending starts from it; a saved
            // pendingItem also makes it true.
            this.showingTrackInfo = trackInfoPending
                    = savedInstanceState.getBoolean(SHOWING_METADATA);
            lastFetchedUrl = savedInstanceState.getString(BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(METADATA_EXTRA);
            if( pendingItem != null ){
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if( statusText != null ){
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if( intent != null ){
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch that did not come from a notification; a
        // recreated screen or a notification tap leaves playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is loading or expanding, no new request is sent; a fresh instance only
        // works out whether the list is expandable, and progress shows if an expansion is under
        // way.
        if( Radio100517_PlaylistManager.isLoadingOrExpanding(this) ){
            if( savedInstanceState == null ){
                // Fresh entry so have to figure out whether current playlist supports
                // on-the-fly expansion.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio100517_track_types,
                        R.array.Radio100517_track_files);
                needsRefresh = playlistExpandable;
            }
            if( Radio100517_PlaylistManager.isExpanding(this) ){
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100517_track_types,
                    R.array.Radio100517_track_files);
            if (playlistExpandable) {
                // Load playlist, and then expand it.
                needsRefresh = true;
                // Normally a saved list up to 24 hours old is accepted; with a track-info dialog
                // open or pending the maximum age is 0.
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoPending
                        ? REFRESH_INTERVAL_MSECS
                        : 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Not expandable: the playlist is built from the resource arrays here and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100517/" + PLAYLIST;
                Playlist.PlaylistExpander loaded = builder.withResources(
                        this,
                        R.array.Radio100517_track_files,
                        R.array.Radio100517_track_titles,
                        R.array.Radio100517_track_descriptions,
                        R.array.Radio100517_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if( display != null ){
            initialRotation = display.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyThemeColor(TOOLBAR_COLOR_WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id){
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The OK button and cancel both clear showingTrackInfo so
                                        // a recreated activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_LOADING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops a running fetch and discards its item; with no task
                // running, nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if( shareActionEnabled ){
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( shareItem != null ){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( refreshProgressPending ){
                showRefreshProgress();
            }
        }
        else {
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

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = playlist != null;
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = playlist != null;
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = playlist != null;
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Share text prefers the service's now-playing text, unless empty or no_track, plus
            // the uri for a remote item. Without a service track it uses the playlist's current
            // item, and the station name as last fallback.
            case R.id.share: {
                String nowPlaying = "";
                if( audioService != null && audioService.hasTrack() ){
                    String currentTitle = audioService.getNowPlayingText();
                    if( currentTitle != null
                            && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)) ){
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if( nowPlaying.length() > 0 ){
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ){
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // No track metadata, so use the station name.
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, defaultTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if( audioService != null ){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if( id == DIALOG_TRACK_INFO ){
            if( showingTrackInfo && trackInfoView != null){
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( titleText != null ){
                    // A missing or empty title shows the track_has_no_title text instead.
                    String titleToDisplay = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleToDisplay);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new description text is laid
                        // out; trackInfoScrollY is 0 for a fresh result and the saved offset after
                        // recreation.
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
        }
        else if( id == DIALOG_LOADING ){
            // The metadata fetch depends on the item type. A stream is fetched only when its URL
            // differs from lastFetchedUrl, otherwise empty info is shown. An asset is read through
            // a file descriptor, and anything else is fetched remotely. Each result clears
            // pendingItem and metadataTask.
            final AudioItem item1 = pendingItem;
            if( item1 != null ){
                if (item1.type.isLiveStream()) {
                    // If the HTML document hasn't changed then this is a repeat or there's
                    // been an error so just show what we have
                    if( isNewHtml(item1.uri) ){
                        pendingItem = item1;
                        StreamInfoTask.LookupListener callback = new StreamInfoTask.LookupListener() {

                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item1, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // For error codes -3 and -1 the URL is kept in lastFetchedUrl, so
                                // the next request for that stream shows empty info without a new
                                // lookup.
                                if( code == -3 || code == -1 ){
                                    lastFetchedUrl = url;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item1.uri});
                        return;
                    }
                    // A stream already marked in lastFetchedUrl shows only its title and
                    // description.
                    showTrackInfo(item1, TrackInfo2.empty());
                    return;
                }
                pendingItem = item1;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOADING);
                        trackInfoTitle = item1.title;
                        // A null result leaves artist, album and year empty, hiding those
                        // sections.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item1.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if( item1.isAsset() ){
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String url = item1.uri;
                        // Asset paths are "<folder>/<uri>"; with no playlist the folder is
                        // "Radio100517/" + PLAYLIST, and a null or empty folder uses the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Radio100517/" + PLAYLIST;
                        String assetName = folder != null && !"".equals(folder)
                                ? folder + "/" + url
                                : url;
                        // openFd throws IOException for a missing or unreadable asset, which the
                        // catch below reports with a toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if( handler != null ){
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_LOADING);
                                    String message = getString(R.string.error_invalid_asset_file, item1.title);
                                    Toast.makeText(Radio100517.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item1.uri});
                return;
            }
            // No pending item, for example after a cancel: the spinner is removed and an
            // invalid-track toast shown.
            if( handler != null ){
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING);
                        Toast.makeText(Radio100517.this, R.string.error_invalid_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track to be the ringtone.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SOUND_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track to be the notification sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SOUND_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the track to be the alarm sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Everyone gets here
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable ){
            AdManager.refresh();
            PlaylistStatus expansionStatus = Radio100517_PlaylistManager.getStatus(this);
            if( expansionStatus == PlaylistStatus.EXPANDED ){
                startPlaylistExpand();
            }
            else if( expansionStatus == PlaylistStatus.SAVED ){
                startPlaylistLoad(REFRESH_INTERVAL_MSECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( pendingItem != null ){
            outState.putParcelable(METADATA_EXTRA, pendingItem);
        }
        outState.putString(BAD_7_HTML, lastFetchedUrl);
        outState.putBoolean(SHOWING_METADATA, showingTrackInfo);
        if( showingTrackInfo && trackInfoView != null ){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if( !serviceBound && !serviceBindRequested ){
           serviceBindRequested = true;
           Intent intent = new Intent( "com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class );
           intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
           // Binding requests that the service be started and
           // automatically destroyed when no longer bound
           bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if( audioReceiver == null ){
            IntentFilter mFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            mFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            mFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            mFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ){
                broadcastManager.registerReceiver(audioReceiver, mFilter);
            }
        }
        if( ringtoneReceiver == null ){
            IntentFilter filter2 = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ){
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if( playlistReceiver == null ){
            IntentFilter filter2 = new IntentFilter(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED");
            filter2.addAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED");
            filter2.addAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED");
            filter2.addAction(PLAYLIST_MANAGER + ".broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ){
                broadcastManager.registerReceiver(playlistReceiver, filter2);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if( playlistExpandable && !Radio100517_PlaylistManager.isSavingOrExpanding(this) ){
            savePlaylist();
        }
        if( playlistSyncTask != null ){
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        if( serviceBound ){
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if( audioReceiver != null ){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( ringtoneReceiver != null ){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        showTimeSteady();
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int light) {
        if( swatchColor != -1 ){
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if( controlsLayout != null ){
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(light);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if( !"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(actionName) ){
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Handles playlist manager results: LOADED adopts the list, NOT_LOADED falls back to expanding
     * from resources, EXPANDED adopts the list and hides progress, and ERROR with ERROR_EXPANDING
     * hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if( (PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action) ){
                // The service is not given the list when it is missing or holds a different
                // playlist; a service with no playlist does get it.
                if( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ){
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The loaded list is fetched through the manager's static handoff, not from the
                // intent.
                Playlist newList = Radio100517_PlaylistManager.getLastPlaylist();
                if( newList != null ){
                    playlist = newList;
                    // Repeat is forced to OFF and shuffle keeps the previous choice, because the
                    // stored list does not decide these.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Write updated playlist to storage.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    if( audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        blinkTime();
                    }
                }
                return;
            }
            if( (PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action) ){
                // No saved copy was usable, so the list is rebuilt from resources; that request's
                // EXPANDED broadcast completes the cycle.
                startPlaylistExpand();
                return;
            }
            if( (PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action) ){
                if( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ){
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newList = Radio100517_PlaylistManager.getLastPlaylist();
                if( newList != null ){
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Saving needs no reaction, so this is true only for ERROR.
            if( !(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_MANAGER + ".broadcast.ERROR").equals(action) ){
                String statusString = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if( statusString != null ){
                    // valueOf throws IllegalArgumentException when the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch( status ){
                        case ERROR_EXPANDING:{
                            // Abort pending action
                            hideRefreshProgress();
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

    /**
     * Mirrors service broadcasts onto the screen, ignoring them all while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Update UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if( !isPlayingOurPlaylist() ){
                return;
            }
            if( "com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(actionName) ){
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant: valueOf throws for unknown
                // names and for null.
                switch( AudioService.PlaybackState.valueOf(state) ){
                    // Preparing shows the new title and the pause button and resets time to "0:00"
                    // before any position arrives.
                    case Preparing:{
                        if( audioService != null ){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeSteady();
                        if( seekBar != null ){
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
                        resetPosition();
                        updatePlayPauseButtons(false);
                        showTimeSteady();
                        if( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ){
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeSteady();
                        break;
                    }
                    // Paused shows play and starts the blinking time display; Playing and
                    // Preparing make it steady again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkTime();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ){
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0 when missing.
            if( "com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(actionName) ){
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText( TimeFormatter.format(seekPosition) );
                    return;
                }
                int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                setTimeText( TimeFormatter.format(seekPosition) );
                return;
            }
            // An empty or missing text becomes the no_track string. A non-empty text while stopped
            // is blanked unless the title already shows no_track; so "Song A" arriving after stop,
            // with title "Song A", gives "".
            if( "com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName) ){
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if( text != null && text.length() != 0 ){
                    if( audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)) ){
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR does anything here; its message replaces the title, and a missing message
            // leaves it unchanged.
            if( !"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(actionName)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(actionName) ) {
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings each cached entry's state into line with the files on disk and with what the service
     * plays, working in the background and reading all state through owner. The returned Boolean
     * says whether any entry changed, so onPostExecute redraws only when needed.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Radio100517 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // True when the service holds this playlist; only then is its current item
                    // used, otherwise AudioItem.empty() is the comparison target.
                    boolean playlistContainsCurrentTrack = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistContainsCurrentTrack
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each item so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isCacheItemAvailable(url)) {
                                // The cached item needs its state updated
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A pinned entry loses its flag when caching is disabled or its
                                // file no longer exists.
                                if( cacheItem.pinned ){
                                    if( !(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) ){
                                        // Cached file is gone, clear the flag
                                        owner.cacheService.setCacheItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ){
                                    if( cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName) ){
                                        owner.cacheService.setCacheItemFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live starts downloading.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFileDefault(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistContainsCurrentTrack || !isCurrentItem)) {
                                    // wrong item playing, so need to reset state
                                    owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check if audio service is playing this track
                            if (playlistContainsCurrentTrack && isCurrentItem) {
                                if( owner.audioService.isPlaying() ){
                                    if( owner.audioService.isStreaming() ){
                                        owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if( owner.audioService.isPaused() ){
                                    owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: pinned entries whose file is
                    // present are skipped, and non-pinned entries other than DOWNLOADED are left
                    // as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String url = item.uri;
                            if (owner.cacheService.isCacheItemAvailable(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if( cacheItem.pinned ){
                                    if( cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName) ){
                                        continue;
                                    }
                                    owner.cacheService.setCacheItemFlag(url, false);
                                }
                                else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ){
                                        continue;
                                    }
                                    if( cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName) ){
                                        owner.cacheService.setCacheItemFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter may be redrawn here, and only
            // when not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if( !isCancelled() && changed && owner.recyclerView != null ){
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
