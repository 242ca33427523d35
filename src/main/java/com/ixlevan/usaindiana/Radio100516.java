/*
 * Shows one radio screen: a list of tracks built from resource arrays, or loaded and expanded by
 * the playlist manager service into "Radio100516_playlist.json", with play, pause and stop
 * controls. Playback runs in AudioService, which the activity binds in onStart and unbinds in
 * onStop; every play path first gives the service this screen's Playlist, and isPlayingPlaylist
 * (the service's playlist is the same as ours) decides whether service broadcasts and state may
 * change the UI. Three local broadcast receivers carry playback state, position, now-playing text
 * and playlist manager results back into the title, elapsed time, seek bar, buttons and list.
 * Track context-menu entries set ringtones (after the write-settings and storage permission
 * steps), share, drive cache downloads, and open a track info dialog filled by background lookup
 * tasks. Shuffle and repeat modes persist in a shared preferences file, and the list position
 * persists in the activity's own preferences.
 */
package com.ixlevan.usaindiana;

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

public class Radio100516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen asks the same checker; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle; saved as "StatusText", restored in onCreate, and compared
     * with the no_track string when playback stops or a new now-playing text arrives.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * playback action checks it for null and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the context-menu cache actions start AudioCacheService with DELETE or
     * DOWNLOAD intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync started while visible cannot report into a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved only while the dialog shows, reset
     * to 0 for each new lookup, and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The info dialog fields below are filled by setTrackInfo or the tag callback in
     * onPrepareDialog, and are saved and restored through the bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as the "GettingTrackInfo" parcelable, and its
     * presence at onCreate makes the playlist load use a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL whose metadata lookup last failed with code -3 or -1; isNewHtml compares against
     * it, so asking again for that URL shows empty metadata at once instead of running another
     * lookup. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the manager must expand; then the list is
     * loaded from the manager, saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from a notification; consumed by onServiceConnected or
     * refreshList, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view shows progress; null until onCreateOptionsMenu
     * runs, and null whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is found; also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; cleared by its OK button or cancel, and
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks StationNames; used for the station name in share text when no track
     * text is available.
     */
    int stationId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 means nothing pending. The type doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColors, which onCreate calls.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while a bind is already in flight;
     * onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts; ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareOnActionBar = true;
    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts onto the main thread; lookup callbacks use it to
     * touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent; when set it wins over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the service from the binder, refreshes the UI, then reconciles playlists:
     * a non-empty service playlist that is the same as ours replaces the activity's object so both
     * share one instance; an empty or missing one is replaced by ours; a different non-empty one
     * is left alone. A pending auto-play then starts only if canAutoPlay allows it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Radio100516.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio100516.this.audioBound = true;
            Radio100516.this.updatePlaybackUi();
            // Resumes the paused-time blink for a session that was already paused on this playlist
            // before the bind.
            if (Radio100516.this.audioService != null && Radio100516.this.isPlayingPlaylist()
                    && Radio100516.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio100516.this.startTimeBlink();
            }
            // Needs both objects; if the playlist is not built yet, refreshList handles the
            // auto-play later.
            if (Radio100516.this.playlist != null && Radio100516.this.audioService != null) {
                final Playlist servicePlaylist = Radio100516.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio100516.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio100516.this.playlist = servicePlaylist;
                        Radio100516.this.audioService.playerType = 3;
                        Radio100516.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio100516.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no playlist or an empty one, so it receives ours with
                    // auto-play off.
                    Radio100516.this.audioService.setPlaylist(Radio100516.this.playlist);
                    Radio100516.this.audioService.playerType = 3;
                    Radio100516.this.audioService.setAutoPlay(false);
                }
                // Avoids interrupting a live session: stopped service → true; paused on another
                // station's playlist → isPaused true and isSamePlaylist false → true; paused or
                // playing on this playlist → false.
                boolean canAutoPlay = Radio100516.this.audioService.isStopped()
                        || (Radio100516.this.audioService.isPaused()
                        && !Radio100516.this.playlist.isSamePlaylist(Radio100516.this.audioService.getPlaylist()));
                // An explicit track takes precedence, and both auto-play requests are cleared
                // whether or not it played, so a later reconnect does not start playback again.
                if (Radio100516.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio100516.this.playTrackAt(Radio100516.this.autoPlayTrack);
                    }
                    Radio100516.this.autoPlayTrack = -1;
                    Radio100516.this.autoPlayPending = false;
                    return;
                }
                // Fresh launch with no explicit track: play from index 0 when allowed.
                if (Radio100516.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio100516.this.playTrackAt(0);
                    }
                    Radio100516.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio100516.this.audioBound = false;
        }
    };
    /**
     * Once connected, the cache service is pointed at "audio_cache.dat" and its merge loader
     * started on this screen's "Radio100516_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Radio100516.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio100516.this.cacheBound = true;
            Radio100516.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio100516.this.audioCacheService.startLoaderForMerge("Radio100516_cache.dat");
        }

        // A lost connection also drops the held cacheHolder.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio100516.this.cacheBound = false;
            Radio100516.this.cacheHolder = null;
        }
    };
    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio100516.this.currentTimeView != null) {
                // Each tick applies the flag and then flips it, so consecutive ticks alternate
                // shown and hidden.
                if (Radio100516.this.timeBlinkVisible) {
                    Radio100516.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio100516.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio100516.this.timeBlinkVisible = !Radio100516.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * isPlaying, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio100516.this.audioService != null) {
                if (Radio100516.this.seekBar != null) {
                    // A position of -1 shows "0:00" in the time view while -1 is still given to
                    // the seek bar.
                    final int position = Radio100516.this.audioService.getPosition();
                    if (position != -1) {
                        Radio100516.this.seekBar.setProgress(position);
                        Radio100516.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Radio100516.this.seekBar.setProgress(position);
                        Radio100516.this.setCurrentTime("0:00");
                    }
                    // Reposts on the seek bar when one was found, otherwise on the time view
                    // further down.
                    if (Radio100516.this.audioService.isPlaying()) {
                        Radio100516.this.seekBar.postDelayed(Radio100516.this.progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = Radio100516.this.audioService.getPosition();
                if (position != -1) {
                    Radio100516.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Radio100516.this.setCurrentTime("0:00");
                }
                if (Radio100516.this.audioService.isPlaying()) {
                    Radio100516.this.currentTimeView.postDelayed(Radio100516.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (artist, album, year)", skipping empty parts and
     * dropping the brackets when all three are empty, adds the URI for remote items, and uses the
     * bare URI when there is no title. Example: title "Song", artist "", album "Live", year "1999"
     * gives "Song (Live, 1999)"; the result is wrapped by the listening_to string.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                s = title;
                // The first present part follows "(" directly and later parts get ", ", so artist
                // absent but album present starts with the album.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(s);
                        sb.append(artist);
                        s = sb.toString();
                        if (hasAlbum) {
                            final StringBuilder sb2 = new StringBuilder();
                            sb2.append(s);
                            sb2.append(", ");
                            sb2.append(album);
                            s = sb2.toString();
                        }
                        if (hasYear) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(s);
                            sb3.append(", ");
                            sb3.append(year);
                            s = sb3.toString();
                        }
                    }
                    else if (hasAlbum) {
                        final StringBuilder sb4 = new StringBuilder();
                        sb4.append(s);
                        sb4.append(album);
                        s = sb4.toString();
                        if (hasYear) {
                            final StringBuilder sb5 = new StringBuilder();
                            sb5.append(s);
                            sb5.append(", ");
                            sb5.append(year);
                            s = sb5.toString();
                        }
                    }
                    else if (hasYear) {
                        final StringBuilder sb6 = new StringBuilder();
                        sb6.append(s);
                        sb6.append(year);
                        s = sb6.toString();
                    }
                    final StringBuilder sb7 = new StringBuilder();
                    sb7.append(s);
                    sb7.append(")");
                    s = sb7.toString();
                }
                // Remote items get their address after a space, so "Song (Live)" becomes "Song
                // (Live) " followed by the URI.
                if (audioItem.isRemote()) {
                    String string = s;
                    if (s.length() > 0) {
                        final StringBuilder sb8 = new StringBuilder();
                        sb8.append(s);
                        sb8.append(" ");
                        string = sb8.toString();
                    }
                    final StringBuilder sb9 = new StringBuilder();
                    sb9.append(string);
                    sb9.append(audioItem.uri);
                    s = sb9.toString();
                }
            }
            else {
                // No title: the URI is used when present, otherwise s stays empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // listening_to is formatted with s even when s is empty.
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Records the pending request so dialog callbacks and onRequestPermissionsResult can find it,
     * then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the platform
     * says one is due. If the permission is already held, the sound is set at once and the pending
     * values cleared here; otherwise the dialog or the result callback clears them.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // Reached after canWriteSettings passed or after the settings screen returned in
        // onActivityResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the system request is only made if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The request code is the stored type, which onRequestPermissionsResult
                        // switches on.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio100516.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio100516.this.pendingPermissionType);
                                return;
                            }
                            // Negative or any other button abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio100516.this.pendingPermissionType = -1;
                                Radio100516.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio100516.this.pendingPermissionType = -1;
                        Radio100516.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly with the type as request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Maps type 1, 2, 3 to the RingtoneManager sound kinds; any other type sets nothing but
        // still clears the pending values.
        switch (type) {
            case 1: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load "Radio100516_playlist.json"; maxAgeMillis is passed
     * through as the allowed age (86400000 ms is one day, from onCreate and onRestart, or 0 when a
     * track info lookup is involved). The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.LOAD", null, this, Radio100516_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100516_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Stream-metadata result path: clears the pending lookup immediately, then on the main thread
     * replaces the progress dialog (3) with the info dialog (2).
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Posted because lookup callbacks may arrive off the main thread, and dialogs must be
            // touched from it.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio100516.this.removeDialog(3);
                    Radio100516.this.setTrackInfo(audioItem, metadata);
                    Radio100516.this.trackInfoScrollY = 0;
                    Radio100516.this.showingTrackInfo = true;
                    Radio100516.this.showDialog(2);
                    Radio100516.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields for a stream. Real metadata, meaning not the shared
     * TrackInfo2.empty() instance (compared by reference), adds the song title under the item
     * title after two line separators and builds five statistic lines; otherwise only the item
     * title is kept and the statistics text is empty. Example: title "Station", song "Tune" gives
     * "Station", a blank line, then "Tune".
     */
    private void setTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        String trackInfoShoutcast;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the dialog title as the item title alone.
            if (metadata.getSongTitle().length() > 0) {
                final StringBuilder sb = new StringBuilder();
                sb.append(audioItem.title);
                sb.append(lineSeparator);
                sb.append(lineSeparator);
                sb.append(metadata.getSongTitle());
                this.trackInfoTitle = sb.toString();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            int statusRes;
            // Any non-zero online counts as online.
            if (metadata.online != 0) {
                statusRes = R.string.metadata_status_online;
            }
            else {
                statusRes = R.string.metadata_status_offline;
            }
            final String status = this.getString(statusRes);
            // The current-listeners line takes two values, current and unique listeners.
            final String currentListeners = this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            final String peakListeners = this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            final String maxListeners = this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
            final String bitrate = this.getString(R.string.metadata_bitrate, metadata.bitrate);
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(status);
            sb2.append(lineSeparator);
            sb2.append(currentListeners);
            sb2.append(lineSeparator);
            sb2.append(peakListeners);
            sb2.append(lineSeparator);
            sb2.append(maxListeners);
            sb2.append(lineSeparator);
            sb2.append(bitrate);
            trackInfoShoutcast = sb2.toString();
        }
        else {
            // No usable metadata, for example after a lookup error or a URL already known to fail.
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Streams carry no artist, album or year here, so those sections are hidden by
        // onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same instance, saves it under "PLAYLIST_MODE" and toasts the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Without a playlist, the mode still reaches the service and the preferences.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        // A null service leaves only the local playlist and the preferences updated.
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Modes go to the shared "com.ixlevan.usaindiana.AudioActivity" file as the enum name. commit
        // writes synchronously.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setRepeatMode rather than its playlist field, then to the
     * local playlist and the "REPEAT_MODE" preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // With no service bound, only the local playlist and preferences change; the service sees
        // the mode when it next receives this playlist.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; cancel
     * goes to the separate listener so back or an outside tap also clears the pending request.
     */
    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns true when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE
     * counts as a device without telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the play and pause buttons so exactly one of those found shows; buttons are looked up
     * lazily and kept.
     */
    private void updateControls(final boolean playing) {
        // Pause shows only when the service plays this screen's own playlist; playing another list
        // still shows play here.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for null, so a missing URI never starts a stream lookup.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list differs from the activity's old one but is the same playlist, the current
     * index is carried over; if it is another playlist altogether the method returns and the
     * service is left alone. Whenever the service had a list, the new list takes its playback
     * state before becoming the service's playlist with player type 3.
     */
    private void syncWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal playlist needs no index transfer; it still takes the playback state
                // below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // The service is on a different station's list; leave it playing that list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 4 still matches the service's current
                    // item, so 4 is kept; if it does not match, indexOf(currentItem) in the new
                    // list gives the index, then indexOf(uri) if the item is not found by
                    // identity.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 means the service list has no current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range result leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Lets the new list report the same playing, paused or stopped state the service
                // is in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached with a null service playlist too, so a service holding no list adopts the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Created once and reused.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Records the pending sound request and explains why write-settings access is needed; OK opens
     * the system screen, and onActivityResult with request code 50 continues to the storage
     * permission step.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The "package:" URI selects this app on the write-settings screen.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        Radio100516.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio100516.this.pendingPermissionType = -1;
                        Radio100516.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio100516.this.pendingPermissionType = -1;
                Radio100516.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the time view up once and keeps it; onStop does not clear it.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 means take the primary colour of the toolbar_theme attribute; any other value
     * is used directly. The accent colour is derived from the same theme with the chosen colour
     * passed in, and the chosen colour tints the play, pause and stop icons and colours the title
     * and time text. Called with -1 from onCreate and with the swatch text colour from
     * onToolbarSwatchReady.
     */
    private void applyToolbarColors(final int color) {
        // If the theme attribute resolves to 0, the colour set at field initialisation is kept.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.toolbarThemeColor = color;
        }
        // Without a toolbar theme, the accent equals the chosen colour.
        this.toolbarAccentColor = this.toolbarThemeColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarThemeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony when the type is a ringtone; each failure shows a long toast and stops. On
     * success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // getRingtoneTypeName throws for types other than the three RingtoneManager constants;
        // every caller here passes one of them.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem track;
            if (this.playlist.isValidIndex(trackIndex)) {
                track = this.playlist.getItem(trackIndex);
            }
            else {
                track = null;
            }
            if (track != null) {
                // A live stream has no finite file to use as a sound.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // The same telephony test also hides the ringtone entry in onCreateTrackMenu.
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The folder lets the service find asset-based tracks; the result comes back as
                // RINGTONE_SET or ERROR broadcasts.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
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
     * Remembers the text for saving and for the no_track comparisons, even when the view is not
     * found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the playlist index, reads the item through the adapter, and when both item and service
     * exist gives the service this playlist and starts its play action with the index. Without the
     * service nothing is played, though the index has already moved.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // Sets the index first so the list and the playlist handed to the service agree on the
            // current track.
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not run before it.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter, which holds the same playlist after refreshList or
        // setPlaylist.
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view makes updatePlaybackUi look it up again and refill the
            // title, since it only sets the title when this view is null.
            this.trackTitleView = null;
            // Not bound: bind with the same intent; onServiceConnected refreshes the UI, so the
            // refresh below is skipped.
            if (!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameRes;
        switch (type) {
            default: {
                final StringBuilder sb = new StringBuilder();
                sb.append("Invalid type: ");
                sb.append(type);
                throw new IllegalArgumentException(sb.toString());
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with this screen's key, automatic source, the current shuffle mode, repeat
     * off and the owner class, without the track arrays that onCreate's non-expandable path adds.
     * It becomes the manager's current playlist, and the manager is asked to expand it from the
     * four resource arrays and save the result to the JSON file. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides the refresh progress started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100516_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio100516/radio_playlist_16";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The manager reads the playlist through this static slot, so it must be set before
        // startService.
        Radio100516_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100516_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100516_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100516_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100516_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100516_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh progress now, or defers it until the menu exists.
        this.showRefreshItem();
    }

    /**
     * Creates the adapter the first time, otherwise gives it the current playlist, restores the
     * saved scroll position, then applies pending auto-play with the same rule as
     * onServiceConnected. Returns early before the adapter is set when there is no list view.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter receives this activity as click and menu listener and the playlist row
        // layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100516));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Uses the index saved by saveListPosition, so a re-expanded list returns to where the
        // user was.
        this.restoreListPosition();
        // Without both objects the auto-play flags stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing pending, so nothing to play or clear.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            // Reached after an explicit-track or pending auto-play attempt, so neither repeats.
            this.autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode in priority order: the activity's playlist, then the service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the index saved by saveListPosition from the activity-private preferences; 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), and with a playlist
     * also its playback state name and current index. commit writes synchronously. Runs in onPause
     * and before a refresh re-expands the list.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 happens when no row fits completely, for example when the list is empty.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // playbackState.name() needs a non-null playback state on the playlist.
                        edit.putString("playbackState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time view visible, so stopping between ticks never leaves the
     * time hidden; needs the time view to have been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central test for whether this screen owns the current playback: a bound service whose
     * playlist is the same as this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant write-settings access explicitly; earlier releases grant it
     * with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Looks up the seek bar lazily, zeroes it and shows "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Environment reports "mounted" only when external storage is present and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item shows its progress view; before the menu exists the request is
     * stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item when present and always drops a deferred request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The blink timer's runnable flips the time view each tick.
     */
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Runs only when the service plays this screen's playlist. It fills the title (only when the
     * title view has not been looked up yet), shows the position or "0:00", restarts the
     * once-a-second polling while playing, and swaps the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                // playTrackAt and onStop null the view so this refreshes the title after a track
                // change or restart.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.setCurrentTime("0:00");
                }
                // Removing before posting keeps a single polling loop when this runs repeatedly,
                // for example on each Playing broadcast.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, then the SAVE action writes it to
     * "Radio100516_playlist.json".
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaindiana.Radio100516.PlaylistManager.action.SAVE", null, this, Radio100516_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100516_playlist.json");
        // Must be set before startService so the manager saves this list.
        Radio100516_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the item id is the row index and the group id
     * selects the action in onContextItemSelected. The track info entry appears only when the
     * track exists; the sound entries follow their allowed flags.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                // Group 6 opens the track info progress dialog.
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, the same test setAsRingtone applies.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100516_activity_title);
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
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static checker is asked with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio100516.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If access
     * is now granted and a request is still pending, the storage permission step continues for the
     * stored type and track; if not granted, the request is dropped. Every result still reaches
     * super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Dialog cancel paths reset these to -1, so -1 means nothing to continue.
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play gives the service this playlist and plays its current
     * index (0 when there is no playlist) with player type 3; pause and stop send the matching
     * service actions. Previous and next go through the service only when it plays this playlist,
     * otherwise they just move the local index and redraw the list. Shuffle toggles between two
     * modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Handing over the playlist first makes play start this screen's list even
                    // when the service held another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    // Play without a playlist still starts index 0 on the service.
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // The service only skips within the list it is playing, so another station's
                // session is not skipped from here.
                if (this.isPlayingPlaylist()) {
                    final Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist the current mode counts as OFF, so a tap selects ONE_TRACK,
                // which setRepeatMode applies to the service and preferences.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackMenu, and the group id picks the
     * action. Id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Group 19 deletes the cached file of the row's track: directly when the cache service
            // is bound, otherwise through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.deleteCacheFile(track.uri);
                        }
                    }
                }
                break;
            }
            // Group 18: when the row is the service's current track, playback is released with
            // auto-play off before its cache size is set to 0; any other row only has its cache
            // size reset when the cache service is bound. The list is redrawn when something
            // changed.
            case 18: {
                boolean changed = false;
                if (this.audioService != null && this.playlist != null) {
                    // Releasing applies only to this playlist's current row, so resetting another
                    // row never stops playback.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.releasePlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 17 stops playback, but only when the row is the service's current track of
            // this playlist.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
                break;
            }
            // Group 16 pauses under the same current-track condition.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent intent3 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent3);
                }
                break;
            }
            // Groups 15 and 14 both play the row's track.
            case 15:
            case 14: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Group 13 cancels a download; it needs a bound cache service, since no intent
            // fallback exists here.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Group 12 downloads without playing, and only for downloadable tracks that are not
            // live streams.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.downloadFileDefault(track.uri);
                        }
                    }
                }
                break;
            }
            // Group 11 downloads and then plays: it builds a PLAY intent carrying the index,
            // player type 3, the playlist id, the manager prefix, the title when present, and a
            // nested PendingIntent that reloads the playlist JSON. The cache service fires that
            // PendingIntent once the download completes.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since the system
                        // returns an existing PendingIntent when the request code and intent
                        // match.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and load intent let the service rebuild this playlist
                        // if it needs to.
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100516_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                        }
                        // Wrapped as a service PendingIntent so it can run later, outside this
                        // activity.
                        final Intent loadIntent = Radio100516_PlaylistManager.createLoadIntent(this, "Radio100516_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService can return null; the toast below reports that case.
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                // The boolean arguments differ from group 12's downloadFileDefault path.
                                // The PendingIntent starts playback once the download completes.
                                this.audioCacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            // Without a PendingIntent neither download nor playback is started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 6 stores the track and shows progress dialog 3; its onPrepareDialog starts the
            // lookup that leads to dialog 2.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Group 4 shares the row's description as plain text, or the station name when the
            // description is empty.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String shareText = this.describeNowPlaying(track);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Groups 3, 2 and 1 set alarm, notification or ringtone sounds: write-settings access
            // is asked for first if missing, then storage permission; each path ends in
            // setAsRingtone.
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: inflates the radio controls into the stub and wires the buttons,
     * sets up the list, restores saved state, decides whether to auto-play, then chooses the
     * playlist source. An expandable list is loaded from the manager unless it is already working;
     * a fixed list is built from resources and shown immediately. Finally sets the volume stream,
     * loads the ad, records rotation and applies the toolbar colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio100516_activity_title);
        // If the stub cannot be inflated it is hidden, and the button lookups below return null.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons send clicks to onClick; prev, next, shuffle and repeat are not wired here.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView must exist in the layout: later code calls it without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The id is looked up only once per instance.
        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }
        boolean gettingTrackInfo = false;
        // A saved bundle restores the info dialog contents, the title text and the refresh and
        // expandable flags.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending track means a lookup was running when the activity was torn down.
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Shows the previous title before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Notification launches count as returning to existing playback, so they never auto-play
        // from index 0.
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from index 0 only on a fresh start: no bundle and not from a notification.
        // Example: a rotation passes a bundle, so autoPlayPending is false even if the first
        // launch requested it.
        boolean autoPlayPending = true;
        if (bundle != null) {
            autoPlayPending = false;
        }
        this.autoPlayPending = (autoPlayPending && !fromNotification);
        // While the manager is loading or expanding, its broadcast delivers the playlist; starting
        // another load is skipped.
        if (Radio100516_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation the restored flags are kept.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100516_track_types, R.array.Radio100516_track_files));
            }
            // An expansion in progress shows the refresh progress again.
            if (Radio100516_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        else {
            // Expandable lists come from the saved JSON; PLAYLIST_NOT_LOADED makes the receiver
            // expand them.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100516_track_types, R.array.Radio100516_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A max age of 0 is requested when the info dialog is showing or a lookup was
                // pending.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Fixed lists are built directly from the four resource arrays with this screen's
                // key.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100516/radio_playlist_16";
                final Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Radio100516_track_files, R.array.Radio100516_track_titles, R.array.Radio100516_track_descriptions, R.array.Radio100516_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        // The ad goes into the contentAdLayout container; onDelayedAdLoad retries it.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Cast of the "window" system service to reach the default display.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colour; onToolbarSwatchReady may reapply with the swatch colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view, recreated with a fresh inflated view each time the system
     * creates it; dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the views
            // inside.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing the flag stops a recreated activity from showing the dialog
                        // again.
                        Radio100516.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio100516.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // The lookup itself starts in onPrepareDialog, not here.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task, cancelling just dismisses the dialog.
                        if (Radio100516.this.pendingTask != null) {
                            Radio100516.this.pendingTask.cancel(true);
                            Radio100516.this.pendingTask = null;
                            Radio100516.this.pendingTrackItem = null;
                            Radio100516.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon or removed; refresh is kept only when
     * needRefreshAction, and a deferred progress request is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The second identical check repeats the setting and also sets the icon.
        if (this.shareOnActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh is only offered for expandable playlists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        // Prevents late callbacks from reaching a service after the activity is gone.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Repeat items count as handled only when a playlist exists; shuffle items
     * change the mode but still pass to super. Refresh saves the list position and re-expands the
     * list; share builds text from the service's now-playing text, the playlist's current item or
     * the station name; stop sends the service stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Without a playlist the item goes to super unhandled.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            // The shuffle items set handled false, so super also sees them after the mode changes.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The position is saved first so refreshList can scroll back after expansion.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Share text priority: the service's now-playing text when it has a track (with the
            // URI appended for remote items), otherwise the playlist's current item, otherwise
            // "listening to" plus the station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // A remote item's URI is appended even when the now-playing text was rejected,
                    // giving just the URI.
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String nowPlayingText = text;
                        if (text.length() > 0) {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(text);
                            sb.append(" ");
                            nowPlayingText = sb.toString();
                        }
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(nowPlayingText);
                        sb2.append(currentItem.uri);
                        text = sb2.toString();
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                // An empty result falls back to the station name so the share is never blank.
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
                break;
            }
        }
        // Unhandled ids and the shuffle items reach super.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    /**
     * Dialog 2: fills the title and shows each of the five sections (artist, album, year, stream
     * statistics, description) only when its text is non-empty, hiding heading, divider line and
     * text otherwise. Dialog 3: starts the lookup for pendingTrackItem by type: a live stream with
     * a new URL runs StreamInfoTask, a URL known to fail gets empty metadata, an asset runs
     * AssetInfoTask and anything else RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // super runs first, then the views inside trackInfoView are updated.
        if (id == 2) {
            // Skips filling when the dialog should not be up or its view was not inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, statistics and description blocks below all follow this
                // show-or-hide pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio100516.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            // Copied to a final local so the callbacks below use this item even if the field
            // changes.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are queried for stream metadata instead of file tags.
                if (item.type.isLiveStream()) {
                    // Only a URL that has not failed before is queried.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final StreamInfoTask metadataTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(final TrackInfo2 metadata) {
                                Radio100516.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Codes -3 and -1 mark the URL as bad so the next request shows
                                // empty metadata at once; other codes leave it to be retried.
                                if (code == -3 || code == -1) {
                                    Radio100516.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Known-bad URL: skip the network and show the info dialog with empty
                    // metadata.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Shared by the asset and remote tag tasks: a null info gives a null title and
                // empty artist, album and year, and the dialog fields are set on the main thread.
                final TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null or empty tag title falls back to the item title in the posted
                        // runnable.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        // Cleared before posting, so a later cancel or onDestroy does not cancel a
                        // finished task.
                        Radio100516.this.pendingTask = null;
                        Radio100516.this.pendingTrackItem = null;
                        // Dialog changes happen on the main thread via the handler.
                        if (Radio100516.this.handler != null) {
                            Radio100516.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio100516.this.removeDialog(3);
                                    // File tags have no stream statistics, so that section stays
                                    // hidden.
                                    Radio100516.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio100516.this.trackInfoArtist = artist;
                                    Radio100516.this.trackInfoAlbum = album;
                                    Radio100516.this.trackInfoYear = year;
                                    Radio100516.this.trackInfoShoutcast = "";
                                    Radio100516.this.trackInfoDescription = item.description;
                                    Radio100516.this.trackInfoScrollY = 0;
                                    Radio100516.this.showingTrackInfo = true;
                                    Radio100516.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the APK; other tracks are read by URI.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        final String uri = item.uri;
                        // Without a playlist the default asset folder is used.
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio100516/radio_playlist_16";
                        // Example: folder "Radio100516/radio_playlist_16" and uri "a.mp3" give
                        // "Radio100516/radio_playlist_16/a.mp3"; an empty folder gives "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // The dialog is still shown with just the item's title and description.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio100516.this.removeDialog(3);
                                    Radio100516.this.setTrackInfo(item, null);
                                    Radio100516.this.trackInfoScrollY = 0;
                                    Radio100516.this.showingTrackInfo = true;
                                    Radio100516.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything that is neither live nor an asset has its tags read from the URI.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // Nothing to fetch, so the progress dialog is removed and an error toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio100516.this.removeDialog(3);
                        Toast.makeText(Radio100516.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by requestStoragePermission; on a grant the
     * pending track is set as that sound. Other codes go to super, and the pending values are
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every outcome, so a refused request cannot be replayed.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list refreshes the ad and catches up with the manager: an
     * EXPANDED status re-expands the list, a SAVED one reloads it with a one-day max age; other
     * statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists were built in onCreate and need no reload.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio100516_PlaylistManager.getStatus(this);
            // Expanding again also restarts the refresh progress.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            // Waits for PLAYLIST_LOADED in the receiver.
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change, until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last bad URL, the info dialog fields and flags, and the
     * title text, so onCreate can restore the dialog and the refresh state.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a pending lookup is saved; onCreate treats its presence as a lookup in progress.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService once, registers the three local receivers if they are not registered,
     * then refreshes the UI. onStop undoes each step, so each start registers fresh receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested avoids a second bind while the first is still pending.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        // Results of the playlist manager's load, save and expand actions.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Uses the already bound service on restart; on first start audioService is null and this
        // does nothing.
        this.updatePlaybackUi();
    }

    /**
     * Persists an expandable list unless the manager is already saving or expanding it, cancels
     * cache sync, unbinds from the service, unregisters the receivers, stops the blink and
     * polling, and drops cached views so they are found again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Fixed lists come from resources and are not saved.
        if (this.playlistExpandable && !Radio100516_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Clearing bindRequested lets onStart bind again.
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Stopping the blink leaves the time view visible.
        this.stopTimeBlink();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // A null title view makes updatePlaybackUi reload the title on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and drops any deferred request.
        this.hideRefreshItem();
    }

    /**
     * A swatch colour other than -1 paints the controls background; the text colour always goes to
     * applyToolbarColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no swatch colour, so the previous background stays.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Icons and text are tinted with the text colour so they read on the new background.
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat reset to OFF and the previous shuffle mode, sync it with the service and refresh
     * the list; LOADED also saves it and refreshes the playback UI. NOT_LOADED expands the list
     * from resources, and an ERROR carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service gets the new list when it has none or
                // already plays this screen's old list.
                boolean updateService = false;
                if (Radio100516.this.audioService != null) {
                    if (Radio100516.this.audioService.getPlaylist() != null) {
                        updateService = Radio100516.this.audioService.getPlaylist().isSamePlaylist(Radio100516.this.playlist);
                    }
                    else {
                        updateService = true;
                    }
                }
                // Read before the swap, so the new playlist object keeps the current shuffle
                // setting.
                final Playlist.ShuffleMode playlistMode = Radio100516.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio100516_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio100516.this.playlist = currentPlaylist;
                    Radio100516.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio100516.this.playlist.shuffleMode = playlistMode;
                    // Carries the service's current index and state into the new list.
                    Radio100516.this.syncWithService(Radio100516.this.playlist);
                    Radio100516.this.refreshList();
                    // Writes the loaded list back through the manager.
                    Radio100516.this.savePlaylist();
                    // updateService is true only with a bound service.
                    if (updateService) {
                        Radio100516.this.audioService.setPlaylist(Radio100516.this.playlist);
                        Radio100516.this.audioService.playerType = 3;
                    }
                    Radio100516.this.updatePlaybackUi();
                    // A session already paused on this list resumes its blinking time.
                    if (Radio100516.this.audioService != null && Radio100516.this.isPlayingPlaylist() && Radio100516.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio100516.this.startTimeBlink();
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load: build one from resources.
                Radio100516.this.expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch, without saving; the manager was told to save
                // after expanding.
                boolean updateService = false;
                if (Radio100516.this.audioService != null) {
                    if (Radio100516.this.audioService.getPlaylist() != null) {
                        updateService = Radio100516.this.audioService.getPlaylist().isSamePlaylist(Radio100516.this.playlist);
                    }
                    else {
                        updateService = true;
                    }
                }
                final Playlist.ShuffleMode playlistMode = Radio100516.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio100516_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio100516.this.playlist = currentPlaylist;
                    Radio100516.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio100516.this.playlist.shuffleMode = playlistMode;
                    Radio100516.this.syncWithService(Radio100516.this.playlist);
                    Radio100516.this.refreshList();
                    if (updateService) {
                        Radio100516.this.audioService.setPlaylist(Radio100516.this.playlist);
                        Radio100516.this.audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress even when the manager had no playlist.
                Radio100516.this.hideRefreshItem();
            }
            else if (!"com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlevan.usaindiana.Radio100516.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name.
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Radio100516.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls, time and title, but only while the service
     * plays this screen's playlist, so another station's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Checked before the action, so every broadcast type is ignored for another playlist.
            if (!Radio100516.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant.
                final String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new now-playing text, switch to pause, and zero the seek
                    // bar and time.
                    case Preparing: {
                        if (Radio100516.this.audioService != null) {
                            Radio100516.this.setTrackTitle(Radio100516.this.audioService.getNowPlayingText());
                        }
                        Radio100516.this.updateControls(true);
                        Radio100516.this.stopTimeBlink();
                        if (Radio100516.this.seekBar != null) {
                            Radio100516.this.seekBar.setProgress(0);
                        }
                        Radio100516.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: reset progress, show play, stop blinking and blank the title.
                    case Stopped: {
                        Radio100516.this.resetProgress();
                        Radio100516.this.updateControls(false);
                        Radio100516.this.stopTimeBlink();
                        // A title already showing no_track is left as is.
                        if (Radio100516.this.statusText != null && !Radio100516.this.statusText.equals(Radio100516.this.getString(R.string.no_track))) {
                            Radio100516.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updatePlaybackUi restarts position polling, then the pause button
                    // shows.
                    case Playing: {
                        Radio100516.this.updatePlaybackUi();
                        Radio100516.this.updateControls(true);
                        Radio100516.this.stopTimeBlink();
                        break;
                    }
                    // Paused: show play and blink the elapsed time.
                    case Paused: {
                        Radio100516.this.updateControls(false);
                        Radio100516.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Redraws rows after any state change so row indicators follow playback.
                final RecyclerView.Adapter adapter = Radio100516.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when it was found and always update the time
            // text.
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio100516.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    Radio100516.this.seekBar.setProgress(position);
                    Radio100516.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                Radio100516.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // Empty or null text shows no_track; non-empty text arriving while stopped is blanked
            // unless the title already shows no_track.
            if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Keeps a stopped screen from showing stale metadata.
                    if (Radio100516.this.audioService != null && Radio100516.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio100516.this.statusText != null && !Radio100516.this.statusText.equals(Radio100516.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    // Empty text means no current track.
                    nowPlayingText = Radio100516.this.getString(R.string.no_track);
                }
                Radio100516.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is not handled here; ERROR shows its message as the title.
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action) && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio100516.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list view the task reads.
         */
        Radio100516 radio;

        /**
         * Reconciles cache entries with files and player state. With a service bound, for each
         * playlist track with a cache entry: a flagged entry whose file is missing, or with
         * storage unavailable, gets its flag cleared; an unflagged DOWNLOADED entry is flagged
         * when its file exists, else reset to NONE; QUEUED entries download when auto-download is
         * on; PLAYING or STREAMING entries that are not current become STOPPED. The current track
         * then gets STREAMING, PLAYING or PAUSED. Without a service only the flag checks run.
         * Stops early when cancelled and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                final boolean storageAvailable = CachePrefs.isStorageAvailable();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // The player-state pass needs the service; the else branch does only the flag
                // checks.
                if (this.radio.audioService != null) {
                    final boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item, and the current-track update below also requires
                    // samePlaylist.
                    final AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.radio.playlist.size();
                    changed = false;
                    // Checking isCancelled on each iteration lets onStop's cancel end the loop
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem track = this.radio.playlist.getItem(index);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            // Tracks without a cache entry skip to the current-track update.
                            if (this.radio.audioCacheService.isCacheItemAvailable(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only while storage is available
                                // and its file exists.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setCacheItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setCacheItemFlag(uri, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only for queued tracks that are
                                // downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFileDefault(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Only the current track of the service's playlist may stay
                                    // PLAYING or STREAMING.
                                    this.radio.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: streaming or playing
                            // while it plays, paused while paused; a stopped service leaves it as
                            // it is.
                            if (samePlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        service = this.radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused: no update, and changed is not
                                    // set for this track.
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem track = this.radio.playlist.getItem(index);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.radio.audioCacheService.isCacheItemAvailable(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setCacheItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setCacheItemFlag(uri, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.radio.playlist != null) {
                final AudioCacheService service = this.radio.audioCacheService;
            }
            // Returned as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // The result is unboxed; doInBackground returns a non-null Boolean on every path.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
