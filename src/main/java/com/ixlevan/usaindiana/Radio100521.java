/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the controls, title and elapsed time in step with what the service
 * reports. onCreate either builds the playlist from resource arrays or asks
 * Radio100521_PlaylistManager to load or expand it. Results come back as local broadcasts, and the
 * list itself is passed through the manager's static current-playlist slot. onStart binds the
 * service and registers three receivers, and onStop unbinds, unregisters them and saves the list.
 * Context-menu groups start ringtone setting behind two permission checks, sharing, a track-info
 * dialog, and cache downloads or deletions. The playlist, the service reference and the pending
 * request fields are shared by all these paths.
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
import android.media.AudioManager;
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
 * Serves as the click listener for the transport buttons and as both adapter callbacks; updateList
 * passes this activity to PlaylistAdapter for the row-click and per-row context-menu roles.
 */
public class Radio100521 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate fills it from StationNames.getStationId; the share paths use it to
     * name the station when there is no track text to share.
     */
    int defaultSourceId;
    /**
     * Obtained in onCreate; onStart registers all three receivers on it and onStop unregisters
     * them, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; nothing else in this class assigns it.
     */
    private ServiceHolder pendingLoader;
    /**
     * Non-null only when the options menu was built while needRefreshAction was true; showRefresh
     * and hideRefresh expand and collapse its action view to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cached lookup that playTrack and onStop reset to null; syncPlayerUi treats null as the
     * signal to fetch the title from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Re-inflated each time dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area in the track-info dialog, saved under
     * "TrackInfoScrollY" and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Together with the next five fields, the text of the track-info dialog; each one survives
     * recreation through its own bundle key, and an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is saved as
     * "GettingTrackInfo", so a recreated activity counts the request as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the track-info dialog; cancelling the progress dialog or destroying the
     * activity cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from a background callback is seen at once by the UI thread; hasNewHtml
     * compares a stream's uri to it to decide whether to fetch stream info.
     */
    volatile String lastBadHtml;
    private Radio100521.CacheRefreshTask cacheTask;
    /**
     * Set by cacheConnection; while it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Service instance from the binder; every use is null-checked because it is set only after the
     * asynchronous bind completes and is cleared in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set before bindService is called, so onStart does not issue a second bind while one is still
     * in flight; onStop clears it together with serviceBound.
     */
    private boolean bindRequested;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and it is kept across recreation in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes through PlaylistManager; onCreateOptionsMenu keeps the refresh
     * item only while it is set.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onCreate reads it to choose a zero playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable for this station's resources; it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even if the view is not found, so it can be saved
     * and compared to the no_track string.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * -1 means no ringtone request is pending. Code and track index are always set and cleared
     * together.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * True only on a fresh launch that did not come from a notification; updateList or
     * onServiceConnected consumes it, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * priority over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack;
    /**
     * Background colour of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and text; applyToolbarTint recomputes it and accentColor from the
     * toolbar theme or from a supplied colour.
     */
    private int textColor;
    private int accentColor;
    /**
     * These menu flags are fixed by the constructor: the ringtone, notification and alarm items
     * are off, while the share item and the share action icon are on.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareIcon;
    /**
     * Phase of the pause blink; each BlinkTimer tick applies the current value and then flips it.
     */
    private boolean titleVisible;
    /**
     * A Handler built with no Looper argument attaches to the constructing thread, which for an
     * activity is the main thread, so posted runnables can touch views.
     */
    private final Handler handler;
    /**
     * Display rotation, -1 until onCreate reads it.
     */
    private int rotation;
    private Toast toast;

    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTask;
    private Runnable progressUpdater;

    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Sets every sentinel to -1 and builds the service connections and timers once, so the same
     * callback objects are reused for each bind and unbind.
     */
    public Radio100521() {
        defaultSourceId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        // The tint colours start at a fixed default and are replaced when onCreate calls
        // applyToolbarTint.
        textColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        showRingtoneMenu = false;
        showNotificationMenu = false;
        showAlarmMenu = false;
        showShareMenu = true;
        showShareIcon = true;
        titleVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Bound in onStart and sometimes in playTrack; on connect it reconciles the activity's
        // playlist with the service's, refreshes the controls and may start auto-play.
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The instance is taken out of the binder's reference and may be null, which every
                // branch below checks before use.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                syncPlayerUi();
                // A service that is already paused on this playlist should show the blinking time
                // right away, as if the Paused broadcast had just arrived.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                // When the service holds a non-empty list that is the same playlist, its instance
                // is adopted so the index and state agree; an empty or missing service list
                // receives ours; a different station's list is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopt the service's copy of this playlist
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Player type 3 is the value every play request in this class sends.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play must not interrupt other playback: it is allowed when the service
                    // is stopped, or paused on a different playlist. Paused on this playlist or
                    // playing anything gives false.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit track from the intent wins over start-of-list play; both flags
                    // are cleared so updateList does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // Bound elsewhere; on connect it points the cache service at the shared cache file and
        // starts merging this station's own cache file into it.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.startLoaderForMerge("Radio100521_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Any loader recorded against the old connection is dropped along with it.
                pendingLoader = null;
            }
        };
        // Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
        // space, so the controls do not shift while paused.
        blinkTask = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int visibility = View.INVISIBLE;
                    if (titleVisible)
                        visibility = View.VISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        // Polls the service position once a second and reposts itself only while the service
        // reports playing, so a pause or stop ends the chain without explicit removal.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // The service reports -1 when there is no position; the time then reads
                        // "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1)
                            setTimeText(TimeFormatter.format(position));
                        else
                            setTimeText("0:00");
                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item as "title (album, artist, year)" with empty parts left
     * out, appends the uri for remote items, uses the bare uri when the title is empty, and wraps
     * the result in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album empty, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with no details the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get their address after a space, so the shared text carries
                // something the recipient can open.
                if (item.isRemote()) {
                    String text = title;
                    if (text.length() > 0)
                        text = text + " ";
                    nowPlaying = text + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex
     * is the playlist index. Both are stored first so the permission callbacks can finish the
     * request later. Every exit path resets them to -1, which means no request is pending.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked after the write-settings step; when it is already granted,
        // control falls through to the switch and the ringtone is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the explanation dialog runs first and the
            // permission request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The request code passed on is the menu group, which
                        // onRequestPermissionsResult switches on.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio100521.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
                // The pending fields stay set here, so the dialog buttons or
                // onRequestPermissionsResult can finish or clear the request.
                return;
            }
            // The menu group is the request code, so onRequestPermissionsResult can tell which
            // sound type was asked for.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Menu group to ringtone type: 1 to 1, 2 to 2, and 3 to 4, because ringtoneTypeName
        // accepts only 1, 2 and 4.
        switch (requestCode) {
        case 1:
            setRingtone(trackIndex, 1);
            break;
        case 2:
            setRingtone(trackIndex, 2);
            break;
        case 3:
            setRingtone(trackIndex, 4);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds: 0 while a track-info dialog is being
     * restored, 24 hours otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The PlaylistManager service answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into a list update or an expansion from resources.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.LOAD", null, this, com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a track-info fetch has finished; it clears the task and pending item first so a
     * later save does not resume the request, then does the dialog work through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    String shoutcastInfo;
                    // Both null and the shared empty instance mean no stream details, so the
                    // dialog then shows only the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: item title "Station" with song "Tune" gives "Station", a blank
                        // line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        shoutcastInfo = new StringBuilder()
                                .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                                .append(lineBreak)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so sections left over from a previous
                    // track stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; the restored offset applies only
                    // when onCreate brings it back from a bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }

            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * playing means the service reports playing. Pause is shown only when playing this playlist,
     * and play otherwise, so only one button is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible = true;
        int pauseVisibility = View.GONE;
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = pauseVisible;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!showPause)
                pauseVisible = false;
            if (pauseVisible)
                pauseVisibility = View.VISIBLE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * False for a null or empty path or while the cache service is unbound; otherwise the name is
     * resolved through the service to a full path and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false; the positive button opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the request from
     * the stored pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                    Radio100521.this.startActivityForResult(intent, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the equality tests on the service's list.
                Playlist.prepare();
                // Only a service list that differs from ours yet is the same playlist as the new
                // one gets its current track carried over; a different station's list makes the
                // method return without replacing anything.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only when it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an object and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a playing item that is missing from the new list
                    // leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so rows drawn from it show
                // the right play or pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list, or holds ours or the same playlist; the new
            // list replaces the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to both the activity's list and the service's, then persists its name under
     * "PLAYLIST_MODE"; commit writes synchronously, and a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service receives the mode through its own setter, the activity's list directly, and the
     * name is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's primary colour; any other value is used as is. If the theme
     * attribute does not resolve, textColor keeps its earlier value.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            textColor = color;
        }
        // The accent defaults to the text colour and is replaced by the theme's accent when a
        // toolbar theme is found, with the text colour passed as its fallback.
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(textColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(textColor);
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in a fixed order: external storage,
     * playlist, item, not a live stream, then telephony for type 1 only. The first failure shows a
     * long toast and stops. The actual change is left to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem item;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        item = null;
        // An out-of-range index leaves item null, which leads to the error toast below.
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone needs telephony; notification and alarm sounds are allowed on
        // devices without a phone radio.
        if (!isPhoneAvailable() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, com.ixlevan.usaindiana.SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The view is looked up lazily and again after onStop clears the cache.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Marks the track current in the activity's list, then, only when the adapter has an item at
     * that position and the service exists, hands the list to the service and sends a play intent
     * carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than from the playlist, so it reflects what the
        // list is showing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes syncPlayerUi read the new track's title from
            // the service.
            trackTitleView = null;
            // After a disconnect the service object remains but the connection is gone, so the
            // connection is restored; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                // The bind reuses the play intent.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * statusText is updated before the view check, so the text is saved even when the controls are
     * not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a ringtone type to its display name; 3 and any value other than 1, 2 and 4 throw
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameResId;
        switch (type) {
        case 3: // '\003'
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

        case 1: // '\001'
            nameResId = R.string.ringtone;
            break;

        case 2: // '\002'
            nameResId = R.string.notification_sound;
            break;

        case 4: // '\004'
            nameResId = R.string.alarm_sound;
            break;
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases the activity type string and appends "_event", which gives "radio_event".
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty list shell with this station's key and current shuffle mode, publishes it as
     * the manager's current playlist, then asks the manager to fill it from the four resource
     * arrays and save it; PLAYLIST_EXPANDED brings back the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100521/radio_playlist_21";
        expander.source = (Playlist.PlaylistSource.AUTOMATIC);
        expander.shuffleMode = (getPlaylistMode());
        expander.repeatMode = (Playlist.RepeatMode.OFF);
        expander.ownerClassName = (this.getClass().getName());
        Radio100521_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100521_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100521_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100521_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100521_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefresh();
    }

    /**
     * The adapter is created on the first call and re-pointed on later calls, and the saved scroll
     * position is restored each time. A pending auto-play starts only if the service is stopped,
     * or is paused on a different playlist. autoPlayTrack is cleared whether or not it started.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as both click and menu listener;
        // later calls hand the existing adapter the new list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100521);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolling is restored after the adapter is in place so the stored row index refers to
        // the current rows.
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else {
                return;
            }
            // Cleared after the start-of-list attempt, whether or not playback began.
            autoPlayOnStart = false;
        }
    }

    /**
     * This file is named explicitly, unlike getPreferences, which is keyed to this activity
     * class and holds only list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the activity's list, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null) {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value means row 0, so a first visit starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state and current index to this
     * activity's own preferences; onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example during a scroll, and is
            // stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Stopping the timer alone can leave the time hidden mid-blink, so the view is forced visible;
     * nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes both the bar and the label, looking the seek bar up lazily.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; broadcasts
     * and many control updates are ignored when it is false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }
        return playing;
    }

    private boolean canWriteSettings() {
        // From API 23 on, WRITE_SETTINGS is a special permission that must be checked with
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        // On earlier releases the check always passes.
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it remembers the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears any remembered request, so a menu built later does not show the spinner.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist; it fills the title only when the view
     * is uncached, sets the time, restarts the one-second updater while playing, and syncs the
     * play and pause buttons.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if (position != -1)
                    time = TimeFormatter.format(position);
                else
                    time = "0:00";
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps just one updater chain running when this method is
                    // called several times.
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
     * The list goes through the manager's static current-playlist slot, so the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.SAVE", null, this, com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        Radio100521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
            return;
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (showRingtoneMenu && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100521_activity_title);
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
        // Delegates to the shared checker with the "material" parent name.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        // Every result is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play sends the activity's current index, or 0 when there is no list, together with
        // player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this list it moves the track itself; otherwise only the
            // local index moves and the rows are redrawn, so the highlight changes without
            // starting playback.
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
        } else if (id == R.id.next) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state with a
            // toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            // Each sound type checks its menu flag again, then runs the write-settings step before
            // the storage step.
            if (showRingtoneMenu) {
                if (canWriteSettings())
                    setRingtoneWithPermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;

        case 2:
            if (showNotificationMenu) {
                if (canWriteSettings())
                    setRingtoneWithPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;

        case 3:
            if (showAlarmMenu) {
                if (canWriteSettings())
                    setRingtoneWithPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;

        case 4:
            // The share text comes from describeItem, with the station name as the fallback when
            // that text is empty.
            if (showShareMenu) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = describeItem(audioItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, StationNames.getName(this, defaultSourceId));
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    // Showing the progress dialog is what starts the fetch, because
                    // onPrepareDialog reads pendingTrackItem.
                    showDialog(3);
                }
            }
            break;

        case 11: // '\013'
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Only downloadable, non-live items are fetched; the play intent is wrapped in a
                // PendingIntent so the cache can start playback once the file is ready.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // PendingIntents with the same request code and an equal intent are reused and
                    // their extras are not compared, so a fresh id keeps each download's play
                    // request separate.
                    int requestCode = IdGenerator.next();
                    Playlist ownerPlaylist = playlist;
                    String title = audioItem.title;
                    Intent audioIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    if (ownerPlaylist != null)
                        audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", ownerPlaylist.id);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100521_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        audioIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                    Intent loadIntent = Radio100521_PlaylistManager.createLoadIntent(this, "Radio100521_playlist.json");
                    // A PendingIntent for reloading the saved playlist travels with the play
                    // request under its own fresh request code.
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with the auto-play flag
                        // and intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // '\f'
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Download without playing, for downloadable non-live items only.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFileDefault(audioItem.uri);
                    }
            }
            break;

        case 13: // '\r'
            // Cancelling needs the bound cache service; with no binding the request is dropped.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

        case 14: // '\016'
        case 15: // '\017'
            playTrack(itemId);
            analyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case 16: // '\020'
            // Pause and stop act only when the service holds this list and the row is its current
            // track, so a menu on another row does not touch playback.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // '\021'
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18: // '\022'
            if (audioService == null || playlist == null)
                break;
            boolean changed = false;
            // For the playing track the player is released before its cached size is reset to 0;
            // other rows only reset the cache entry.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.releasePlayer();
                if (audioCacheService != null)
                    audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                changed = true;
            } else
            if (audioCacheService != null) {
                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                changed = true;
            }
            // Rows are redrawn only when an entry changed, so their cache indicators update.
            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            break;

        case 19: // '\023'
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Deletes the cached file, through the bound service or through a DELETE intent
                // when it is not bound.
                if (audioItem != null)
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group, including those whose checks failed, consumes the selection.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100521_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so item changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultSourceId == -1)
            defaultSourceId = StationNames.getStationId(this);
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // The bundle keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means the info fetch was interrupted, which counts as a track-info
            // request for choosing the playlist age.
            if (pendingTrackItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlay;
        // Example: after a rotation the bundle is non-null, so auto-play is off; a notification
        // tap also keeps the current playback.
        if (savedInstanceState == null && !fromNotification)
            autoPlay = true;
        else
            autoPlay = false;
        autoPlayOnStart = autoPlay;
        // While the manager is idle this activity chooses the source; otherwise it waits for the
        // manager's broadcast.
        if (!Radio100521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100521_track_types, R.array.Radio100521_track_files);
            // A non-expandable playlist is built straight from the resource arrays and shown at
            // once, with no service round trip.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100521/radio_playlist_21";
                Playlist.PlaylistExpander expander = playlistExpander.withResources(this,
                                R.array.Radio100521_track_files,
                                R.array.Radio100521_track_titles,
                                R.array.Radio100521_track_descriptions,
                                R.array.Radio100521_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateList();
            } else {
                // An expandable list goes through the manager, so the refresh action is offered.
                needRefreshAction = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoRequested)
                    maxAgeMillis = 86400000L;
                else
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100521_track_types, R.array.Radio100521_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, which PLAYLIST_EXPANDED hides.
            if (Radio100521_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation comes from the default display through WindowManager.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Theme colours apply until onToolbarSwatchReady supplies real ones.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2: // '\002'
            // A new view per creation; trackInfoView always points at the dialog currently
            // managed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3: // '\003'
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    // Cancelling interrupts the fetch and removes the dialog, so its next showing
                    // goes through onPrepareDialog and fetches again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only when the list is expandable. A spinner requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon; when the icon is off, the item
        // is removed.
        if (showShareIcon) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for manager-backed lists; otherwise it is removed and the
        // reference dropped, so showRefresh only records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expansion so updateList can restore it when the
            // new list arrives.
            saveListState();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share: {
            String shareText = "";
            // The service's now-playing text is preferred unless it is empty or the no_track
            // placeholder, with a remote item's uri appended; otherwise the list's current item is
            // described, with the station name as the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultSourceId));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections has a heading, a divider and text that are shown or hidden
            // together, depending on whether the field is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the new text has not been laid out yet, and
                        // an immediate scrollTo would be clamped to the old content height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream info unless their uri matches lastBadHtml, in which
                // case the dialog opens with empty info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Radio100521$15 streamListener = new Radio100521$15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                Radio100521$16 infoCallback = new Radio100521$16(this, item);
                // Assets are opened under the playlist folder, or the station's default folder
                // when there is no list. Example: folder "Radio100521/radio_playlist_21" and uri
                // "a.mp3" open "Radio100521/radio_playlist_21/a.mp3"; a null or empty folder uses
                // the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio100521/radio_playlist_21";
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(fullPath)
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Radio100521$17(this, item));
                        return;
                    }
                }
                // Any other item is fetched by uri on a background task.
                RemoteInfoTask fileInfoTask = new RemoteInfoTask(infoCallback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item, Radio100521$18 is posted to the handler.
            if (handler != null)
                handler.post(new Radio100521$18(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind uses a START intent with player type 3; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter2);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter3);
        }
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100521_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing both flags lets the next onStart bind again.
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * A colorPrimary of -1 means no background colour is available. colorAccent goes to
     * applyToolbarTint, where -1 means derive the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            // Only a real primary colour repaints the controls background; the accent always goes
            // to applyToolbarTint.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to supply the layout that holds the controls stub, list and ad
        // area.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the manager's results: a loaded or expanded list replaces the activity's list and is
     * passed to the service, a list that failed to load is expanded from resources, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service exists and holds
                // no list or the same playlist. Example: a service on another station gives false,
                // so its playback is left alone.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old list so it carries over, while repeat is
                // reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100521_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded list is saved again at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // As on connect, a paused service on this list starts the blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100521_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a list arrived.
                hideRefresh();
                return;
            }
            if (!"com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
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
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the pause button early and resets the time so the previous
                // track's position is not shown.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    // syncPlayerUi restarts the one-second updater for the new playback.
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so the current-track marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and the
                // title is something else, it is blanked instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    // Reconciles cache entries with files on disk and the current playback state
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Activity whose list and services the task reads from its background thread.
         */
        Radio100521 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs a list and a bound cache service; with the player service it also syncs play
            // states, and without it only the pinned flags are reconciled.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, every item is compared against an empty
                    // item, so none counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancelling in onStop stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists; otherwise it is unpinned.
                            if (cacheitem.pinned) {
                                if (!(keepCached && activity.cacheFileExists(cacheitem.fileName))) {
                                    activity.audioCacheService.setCacheItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setCacheItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheitem.state;
                            // With auto-download on, queued entries start downloading if the item
                            // is downloadable and not live; entries still marked playing or
                            // streaming that are no longer current are set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFileDefault(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's entry takes the live state: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and no change otherwise.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setCacheItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheitem.pinned) {
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    continue;
                                activity.audioCacheService.setCacheItemFlag(uri, false);
                            } else {
                                if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setCacheItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread, so the adapter can be notified here; a
            // cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
