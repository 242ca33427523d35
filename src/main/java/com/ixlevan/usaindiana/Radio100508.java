/*
 * Shows one radio station's track list and controls its playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle, repeat, share and per-track context actions.
 * The list is either built at once from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Radio100508_PlaylistManager, which answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes both; whichever comes second, the service connection or the playlist's arrival,
 * runs any pending auto-play. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings step and a storage-permission step, with two pending fields carrying
 * the choice across dialogs and results, while track details are fetched by background tasks
 * behind a progress dialog (id 3) and then shown in an info dialog (id 2).
 */
package com.ixlevan.usaindiana;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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

/**
 * Acts as the click listener for the playback buttons and as both PlaylistAdapter listeners, so
 * row taps arrive in onItemClick and each row's context menu is built in onCreateTrackMenu and
 * answered in onContextItemSelected.
 */
public class Radio100508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1, meaning not yet looked up. onCreate fills it from StationNames, and both share
     * actions pass it to StationNames.getName when no track text is available.
     */
    int stationId = -1;

    private int toolbarColor;
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until cacheConnection reports a connection. Every use checks for null, and the download
     * and delete context actions fall back to starting AudioCacheService with an intent when it is
     * missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Replaced in onStart by the value from PodcastPreferences, so the STREAM default lasts only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text swapped, so quick repeated messages from showToast replace
     * each other instead of queueing up.
     */
    private Toast toast = null;
    /**
     * Kept as is when applyColorTheme gets -1 and the toolbar theme attribute resolves to 0;
     * otherwise applyColorTheme overwrites it before tinting the controls.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarSubColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
     * marks a bind in flight, so onStart does not issue a second bindService before the first
     * connection arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries twice: onCreateTrackMenu
     * adds an entry only when its flag is set, and onContextItemSelected ignores its group id when
     * the flag is clear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed controls the per-track share entry in the context menu; shareVisible controls
     * the toolbar share item in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created it,
     * where dialogs and views can be touched; the track info callbacks post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation; it stays -1 when no display was
     * returned.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView timeCurrentView;
    private String statusText;
    private SeekBar seekBar;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private Radio100508.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and kept, because onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. They are set by startTrackInfo or the
     * TrackInfoCallback, read by onPrepareDialog, and saved and restored with the instance state
     * so a rotation keeps the dialog's content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null while the progress dialog waits, it
     * is saved under "GettingTrackInfo", and onCreate treats its presence as a dialog that is
     * showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it; the
     * result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream url whose info lookup failed with -1 or -3; isNewHtml refuses that url so
     * the stream is not queried again. It is volatile so a write from the lookup's callback is
     * seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by Radio100508_PlaylistManager; it decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * audioConnection or refreshPlaylistAdapter that sees both the playlist and the service
     * consumes it and starts track 0 if the service allows.
     */
    private boolean autoPlayPending;
    private ServiceHolder pendingCacheTask;
    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi rewrites the
     * title only when it is null, so clearing it is how a fresh title is forced.
     */
    private TextView trackTitleView;
    /**
     * Toggles the time text between visible and invisible on each tick while playback is paused.
     * AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and Stopped,
     * restoring visibility each time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                TextView textView;
                if (blinkVisible) {
                    textView = timeCurrentView;
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView = timeCurrentView;
                    textView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so each tick shows the opposite of the one before.
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Connection for AudioCacheService. On connect it keeps the service reference and points it at
     * the cache files; on disconnect it drops the bound flag and any pending cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The common cache file name is set first and this screen's own file is then passed to
            // startLoaderForMerge; both names are fixed strings.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100508_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Index from the "AutoPlayTrack" extra, or -1 for none. It takes priority over autoPlayPending
     * and is reset to -1 once used, whether or not playback was started.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing. Once playback stops the chain ends, and updatePlaybackUi starts a
     * new one.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows "0:00"
                    // rather than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposts only while playing, so a pause or stop ends the periodic updates
                    // without an explicit removeCallbacks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the time view carries the repost instead, which is why
                    // onStop and updatePlaybackUi remove the callback from timeCurrentView.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Connection for AudioService. On connect it syncs the controls, hands the service this
     * playlist or adopts the service's copy of it, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below allow for it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before any playlist handover, so the controls first show what the service was
            // already doing.
            updatePlaybackUi();
            // Resumes the blinking time when the screen comes back to a station its service left
            // paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist with auto-play switched off; player type
                // 3 is the value this screen passes in every handover.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play may start only if the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this list, is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending. Both are cleared here even when
                // canAutoPlay is false, so a later refreshPlaylistAdapter does not retry. For
                // example, a launch with AutoPlayTrack 2 and a stopped service plays index 2; if
                // the service is already playing, nothing starts and the flags are still cleared.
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

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Set up in onCreate; playTrack, onClick and the receivers call getAdapter on it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from the playlist's
     * expandability.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; its OK button and cancel clear it, and it is saved so a
     * recreated screen knows.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year are
     * added in brackets in that order, separated by commas; for example title "Song", artist "A",
     * empty album and year "1999" give "Song (A, 1999)". A remote item then gets a space and its
     * uri appended. Without a title the uri alone is used, or an empty string. The result is
     * always wrapped in R.string.listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String titleString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                String trackInfoString = title;
                String trackText;
                // The brackets appear only when at least one of the three extras is present, so a
                // bare title stays as "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfoString = title + " (";
                    if (hasArtist) {
                        trackInfoString = trackInfoString + artist;
                        if (hasAlbum) {
                            trackInfoString = trackInfoString + ", " + album;
                        }

                        if (hasYear) {
                            trackText = ", ";
                            trackInfoString = trackInfoString + trackText + year;
                        }
                    } else if (hasAlbum) {
                        trackInfoString = trackInfoString + album;
                        if (hasYear) {
                            trackInfoString = trackInfoString + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfoString = trackInfoString + year;
                    }

                    trackInfoString = trackInfoString + ")";
                }

                trackText = trackInfoString;
                // Remote items carry the stream's address in the text; with title "Song" and no
                // extras the result is "Song " followed by the uri.
                if (audioItem.isRemote()) {
                    String prefix = trackInfoString;
                    if (trackInfoString.length() > 0) {
                        prefix = trackInfoString + " ";
                    }

                    title = audioItem.uri;
                    trackText = prefix + title;
                }

                titleString = trackText;
            } else {
                // A title-less item falls back to its uri; with a null or empty uri the format
                // string gets an empty name.
                String url = audioItem.uri;
                titleString = "";
                if (url != null) {
                    titleString = "";
                    if (url.length() > 0) {
                        titleString = audioItem.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, titleString);
    }

    private void requestStoragePermission(int ringtoneType, int position) {
        // pendingPermissionRequest holds the menu ringtone type (1 ringtone, 2 notification, 3
        // alarm), and that type is also the permission request code. pendingTrackIndex holds the
        // list position. Both go back to -1 once the request ends, whether it was
        // granted, refused or cancelled.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = position;
        // A grant here covers both a runtime grant and an install-time grant, and the sound is
        // then set at once without any dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the explanation dialog comes first, and only its OK
            // button asks the system again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending values, because the permission
                        // result still needs them. Every other outcome clears them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100508.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new OnCancelListener() {

                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The ringtone type is the request code, so onRequestPermissionsResult can tell
                // which sound to set. The list position waits in pendingTrackIndex until the
                // result arrives.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu types 1 and 2 equal the platform's TYPE_RINGTONE and TYPE_NOTIFICATION, but
            // menu type 3 must become TYPE_ALARM (4), which getRingtoneTypeName accepts; it throws
            // for 3.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks Radio100508_PlaylistManager to load the saved json playlist, with ageMillis as the
     * maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long ageMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.LOAD", null, this, Radio100508_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100508_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog from a stream lookup result and shows it. The task and pending item
     * are cleared first so onSaveInstanceState no longer saves a finished lookup, and the UI work
     * is posted through the handler because the caller can be a task callback.
     */
    private void startTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    String shoutcastInfo;
                    // Removes the progress dialog so it is built fresh for the next lookup.
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        shoutcastInfo = trackInfo.getSongTitle();
                        // With data, the title block reads the item title, a blank line and the
                        // stream's song title, e.g. "Station", an empty line, then "Song". An
                        // empty song title leaves just the item title.
                        if (shoutcastInfo.length() > 0) {
                            shoutcastInfo = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            shoutcastInfo = trackItem.title;
                        }

                        trackInfoTitle = shoutcastInfo;
                        // A non-zero online field picks the online status string, zero picks
                        // offline.
                        if (trackInfo.online != 0) {
                            shoutcastInfo = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastInfo = getString(R.string.metadata_status_offline);
                        }

                        // Each figure goes on its own line through its own format string: current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = shoutcastInfo + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }

                    // Streams supply no artist, album or year here, so those fields are emptied,
                    // which hides their rows in onPrepareDialog.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result always opens at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Returns true for a non-null url that differs from the last url whose lookup failed. For
     * example, after a failure on url X, isNewHtml(X) is false and isNewHtml(Y) is true; a null
     * url always yields false.
     */
    private boolean isNewHtml(String url) {
        boolean validHtml;
        if (url != null && !url.equals(lastBadHtml)) {
            validHtml = true;
        } else {
            validHtml = false;
        }

        return validHtml;
    }

    /**
     * Uses the same click listener for OK and Cancel, so callers tell them apart by the which
     * argument; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when the service is playing and its playlist is this screen's;
     * any other case shows play. Both buttons are looked up lazily and skipped when the layout
     * lacks them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sends the user to the system screen that lets this package modify system settings. The
     * pending type and position survive the trip in fields, and onActivityResult with request code
     * 50 then continues to requestStoragePermission. Cancel, back and any other button clear them.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Moves the service's current track position over to a freshly loaded playlist.
    private void setPlaylistInService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no playlist yet, the
        // new list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds exactly the local playlist, the index is left alone
                // and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist is not touched: the method returns
                    // before the new list is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the new list is searched for that item,
                    // then for its uri. For example, if the service plays "b.mp3" and the new list
                    // has it at position 5, the new list's current index becomes 5.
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

                    // A failed search gives -1, which fails isValidIndex, so the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied onto the new list, which saveListPosition later
                // records as playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }

    }

    /**
     * Applies the mode to the local list and to the service's list, which can be different
     * instances, then stores its name under PLAYLIST_MODE. commit writes synchronously; the toast
     * appears only when a message is given, and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist track = null;
        if (audioService != null) {
            track = audioService.getPlaylist();
        }

        if (track != null) {
            track.shuffleMode = shuffleMode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Sets the repeat mode through the service and on the local list, stores its name under
     * REPEAT_MODE and shows the toast if a message is given; menu selections pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getAudioPreferences();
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
     * True only when the cache service is bound, the url is non-empty and the service's cache path
     * for it exists on disk.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCacheFilePath(url)).exists();
    }

    /**
     * Looks the time view up on first use and caches it; it does nothing when the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }

    }

    /**
     * -1 means take the primary color of the toolbar theme; any other value is used directly. The
     * secondary color is the theme's accent, or the text color when the theme attribute is
     * missing. The text color then tints the play, pause and stop icons with SRC_IN, which keeps
     * their shapes and replaces their color, and colors the title and time text.
     */
    private void applyColorTheme(int color) {
        int newColor;
        if (color == -1) {
            color = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, color));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        newColor = toolbarTextColor;
        int subColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (subColor != 0) {
            subColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, subColor), toolbarTextColor);
            toolbarSubColor = subColor;
        } else {
            toolbarSubColor = newColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        trackTitleView = (TextView) findViewById(R.id.time_current);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item at position, the
     * item not a live stream, and for TYPE_RINGTONE (1) a phone radio. Notification and alarm
     * sounds skip the phone check, so a Wi-Fi-only tablet can still set them. The work itself goes
     * to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(position)) {
                    currentItem = playlist.getItem(position);
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Also stores the text in statusText, which is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }

    }

    /**
     * Marks trackIndex current, then starts it through the service with the index as TRACK_INDEX;
     * startService keeps the service running beyond the binding. Without an adapter item or a
     * service nothing is sent. If not yet bound, it binds with the same intent; otherwise the
     * controls are refreshed directly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }

        if (currentItem != null) {
            if (audioService != null && currentItem != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next updatePlaybackUi reads the new track's title from the
                // service.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }

    }

    /**
     * Accepts only the platform types TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4);
     * any other value, including the menu number 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the four resource arrays. A shell playlist with
     * the key, the current shuffle mode, repeat OFF and the owner class is stored in the manager
     * before the EXPAND intent is sent. SAVE_AFTER_EXPANDING asks the manager to write the json
     * file itself, and the refresh action shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100508_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio100508/radio_playlist_8";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio100508_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", com.ixlevan.usaindiana.R.array.Radio100508_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", com.ixlevan.usaindiana.R.array.Radio100508_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ixlevan.usaindiana.R.array.Radio100508_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ixlevan.usaindiana.R.array.Radio100508_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100508_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. If the service is already connected it also runs any pending auto-play
     * under the same rules as audioConnection; without a service the flags stay set for
     * audioConnection to consume.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100508);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||. The test reads: the service is stopped, or it
                    // is paused on a different playlist. A service playing or paused on this same
                    // list is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With no auto-play request there is nothing to clear.
                    if (!autoPlayPending) {
                        return;
                    }

                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file that
     * saveListPosition uses.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row; -1, which the layout manager returns when no row is fully
     * visible, is stored as 0. With a playlist it also stores the playback state name and the
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * True only when the service's playlist is the same as this screen's; receivers and controls
     * use it to ignore a service busy with another playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playingPlaylist = true;
            } else {
                playingPlaylist = false;
            }
        } else {
            playingPlaylist = false;
        }

        return playingPlaylist;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // No TelephonyManager counts as a phone. PHONE_TYPE_NONE means a device with no phone
        // radio, such as a Wi-Fi-only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the platform's "mounted" storage state, so read-only media count as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu is not built yet, the request is remembered in startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Clears the remembered request too, so a later menu build does not start progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is connected and holds this playlist. The title is set only if
     * the cached title view is null. The progress runnable is removed from the time view before
     * being posted again, which avoids a second chain there; the play and pause buttons follow the
     * service's playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String positionString;
                if (pos != -1) {
                    positionString = TimeFormatter.format(pos);
                } else {
                    positionString = "0:00";
                }

                setTimeText(positionString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }

    }

    /**
     * Puts the current playlist in the manager's static slot and then asks it to save to the json
     * file; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlevan.usaindiana.Radio100508.PlaylistManager.action.SAVE", null, this, Radio100508_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100508_playlist.json");
        Radio100508_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry carries the row position as its item id and the action as its group id (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected
     * decodes. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check setAsRingtone makes.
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

    }

    protected String getActivityTitleForAnalytics() {
        String activityTitleForAnalytics = this.getString(R.string.Radio100508_activity_title);
        return activityTitleForAnalytics;
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * the permission is now held and a request is pending, the flow continues to the storage step;
     * otherwise the pending values are dropped. Every result also goes to super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the service this playlist and starts
     * its current index; pause and stop are sent as service intents. Previous and next go through
     * the service only while it holds this playlist; otherwise they just move the local current
     * index and redraw the rows.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode
                // from the local list, or OFF without one. For example, two taps starting from OFF
                // end on ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }

            }
        }

    }

    /**
     * The item id is the row position and the group id the action, as set when the menu was built.
     * Handled groups return true even when their guards stop the action; unknown groups and an id
     * of -1 go to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings is checked before storage; both paths keep the menu type,
                        // 1 to 3, as the pending type.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from getListeningText; the station name is the fallback
                    // when that text is empty.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = this.getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog(3) then
                // starts the lookup for it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download and play: a pending play intent is built for after the
                            // download, together with a pending load intent that reloads the json
                            // playlist. Each PendingIntent gets its own code from IdGenerator,
                            // since the system treats PendingIntents with matching intents and the
                            // same request code as one and keeps the first one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100508_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio100508_PlaylistManager.createLoadIntent(this, "Radio100508_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A bound cache service takes the download directly; without it a
                            // DOWNLOAD intent carries the uri and the pending play intent to the
                            // service.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download without playing: AUTOPLAY false when going through an
                            // intent, downloadFileDefault when bound.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFileDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; nothing is sent otherwise.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the row is the current track of the service's playlist
                    // and that playlist is this screen's; group 17 applies the same rule to stop.
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 releases the player first if the row is the track being played,
                    // then sets the row's cache size to 0 and redraws the list. A row that is not
                    // playing only needs the cache service.
                    if (audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cache file, directly when bound or through a DELETE intent
                    // otherwise.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls are inflated and wired first, the list exists before any
     * refreshPlaylistAdapter call, and saved state and intent extras are both read before the
     * playlist source is chosen, since that choice depends on them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio100508_activity_title);
        ViewStub viewStub;
        // The controls stub becomes radio_controls. View.NO_ID (-1) as the inflated id lets the
        // inflated root keep its own id; if inflation yields nothing the stub is hidden.
        if ((viewStub = (ViewStub) this.findViewById(R.id.music_controls)) != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once; a value already set is kept.
        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean isDialogShowing = false;
        if (savedInstanceState != null) {
            // A saved info dialog or a lookup still pending both count as a dialog showing, which
            // can later make the playlist load with a maximum age of 0.
            isDialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isDialogShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                isDialogShowing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The refresh action state is restored so a rotation during expansion keeps showing
            // progress.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh creation, not after recreation, and not when
        // opened from a notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already busy, no second load starts; its broadcast delivers the
        // playlist to the receiver registered in onStart.
        if (!Radio100508_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100508_track_types, R.array.Radio100508_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day maximum age; 0 is passed instead
                // while a track-info dialog is being restored.
                long maxAgeMillis = !this.showingTrackInfo && !isDialogShowing ? 24L * 60L * 60L * 1000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays and
                // shown at once, with repeat OFF.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100508/radio_playlist_8";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio100508_track_files, R.array.Radio100508_track_titles, R.array.Radio100508_track_descriptions, R.array.Radio100508_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh creation recomputes expandability here; a recreation keeps the restored
            // flag.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100508_track_types, R.array.Radio100508_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio100508_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the theme's own colors; onToolbarSwatchReady can recolor
        // later.
        this.applyColorTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removed. Id 2 is the info dialog;
     * its OK button and cancel both clear showingTrackInfo. Id 3 is the progress dialog, whose
     * cancel stops the lookup and removes the dialog so the next lookup builds a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share stays in the toolbar when shareVisible is set and is removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a progress request made before the menu
     * existed is replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar, not the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity is destroyed.
     */
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise defers to super. Refresh saves the list
     * position first so restoreListPosition returns to the same row after the expansion. The
     * shuffle items leave handled false, so super also receives them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Text equal to the no_track string is treated as no title; a remote item's
                    // uri is still appended.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = this.getListeningText(audioItem);
                }

                String shareText = listeningText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here puts the row and playback state on disk whenever the screen leaves the
     * foreground.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog before each showing. For id 2 every section, artist, album, year, stream
     * status and description, shows its heading, line and text only when its text is non-empty,
     * and a missing title becomes track_has_no_title. For id 3 it starts the lookup for
     * pendingTrackItem. The framework also prepares managed dialogs it restores after recreation,
     * so a restored lookup starts again.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleView;
        View heading;
        TextView text;
        View line;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String t = "";
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        t = this.trackInfoTitle;
                    } else {
                        t = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(t);
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams query the stream's status page unless that url has failed before,
                // in which case the dialog opens straight away with only the item's own title and
                // description.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                startTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A server without a status page is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.startTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Other items read tag data: assets through AssetInfoTask on a file
                    // descriptor, everything else through RemoteInfoTask on the uri.
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result leaves title null, which later falls back to the item
                            // title, and empties artist, album and year.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The results are applied through the handler so the dialog and field
                            // changes happen on its thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String url = audioItem.uri;
                            // The asset path joins the playlist folder and the uri; for example
                            // folder "Radio100508/radio_playlist_8" and uri "a.mp3" give
                            // "Radio100508/radio_playlist_8/a.mp3", while an empty folder leaves
                            // just "a.mp3".
                            String audioFolder = this.playlist != null ? this.playlist.folder : "Radio100508/radio_playlist_8";
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's title and description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        startTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, for example after the task was cancelled, the progress
                // dialog is removed rather than left spinning, and an error toast is shown.
                this.handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio100508.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type, mapped here to the platform type: 1 to TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION, 3 to TYPE_ALARM. A refusal or an empty result does nothing. The
     * pending values are cleared for every request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex carries the list position saved by
                    // requestStoragePermission. The second argument is the platform ringtone type.
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status re-expands from resources, a
     * SAVED status reloads the file with a one-day maximum age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L * 60L * 60L * 1000L);
            }

        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog and saved only while the dialog is showing;
     * otherwise no offset is stored and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the service with the START action if no bind is active or
     * requested, registers the three local receivers if they are not already registered, and syncs
     * the controls. BIND_AUTO_CREATE creates the service when it is not running, and the
     * connection callback repeats the sync once the service arrives.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio100508.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio100508.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio100508.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up: the binding, the three receivers, the blinking and the progress
     * chain on the time view. Both bind flags are reset so the next onStart binds again, and
     * cached views are dropped so they are looked up afresh.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio100508_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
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

        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * -1 leaves the controls' background unchanged; textColor goes to applyColorTheme, where -1
     * again means the theme's color.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the player's
     * state, off the UI thread. activity must be assigned before execute, since doInBackground
     * reads it. The pass returns true when any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100508 activity;

        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            // When the service holds another playlist the comparison is with
                            // AudioItem.empty(), so no row counts as playing.
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCacheItemAvailable(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A pinned record has its flag cleared when caching is off or its
                                // file is gone. An unpinned DOWNLOADED record gets the flag set
                                // when caching is on and its file exists, and is otherwise reset
                                // to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheItemFlag(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED rows start downloading. A row
                                // marked PLAYING or STREAMING that is not the track being played
                                // becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isPlaying)) {
                                    activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The played row then gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves it as set above.
                            if (isPlaylistPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and download checks run; play states are
                    // left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String itemUrl = currentItem.uri;
                            if (activity.audioCacheService.isCacheItemAvailable(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheItemFlag(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn after a cancel. The result is unboxed, so doInBackground must return
         * a Boolean.
         */
        protected final void onPostExecute(Object changed) {
            Boolean changedResult = (Boolean) changed;
            if (this.isCancelled()) {
                return;
            }

            if (changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Turns the playlist manager's broadcasts into screen updates: a loaded or expanded playlist
     * replaces the local one, a missing file starts an expansion, a save needs nothing, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean autoPlay;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                autoPlay = true;
                // Decided before the local playlist is replaced, so it compares the service's list
                // with the previous one. The handover to the service happens only when a service
                // exists and holds no playlist or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the old list's shuffle mode;
                // repeat is reset to OFF.
                shuffleMode = getShuffleMode();
                Playlist playlist = Radio100508_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio100508.this.playlist = playlist;
                    Radio100508.this.playlist.repeatMode = repeatMode;
                    Radio100508.this.playlist.shuffleMode = shuffleMode;
                    // The service receives the new list first, keeping its current track; then the
                    // adapter shows it and the file is saved.
                    Radio100508.this.setPlaylistInService(Radio100508.this.playlist);
                    Radio100508.this.refreshPlaylistAdapter();
                    Radio100508.this.savePlaylistToFile();
                    if (autoPlay) {
                        Radio100508.this.audioService.setPlaylist(Radio100508.this.playlist);
                        Radio100508.this.audioService.playerType = 3;
                    }

                    Radio100508.this.updatePlaybackUi();
                    // Restarts the blinking time when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved file to use, so the playlist is rebuilt from resources.
                Radio100508.this.expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                autoPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                // Same as the loaded case, except that no save is sent, as expandPlaylist already
                // asked for SAVE_AFTER_EXPANDING, and the refresh progress is hidden even when no
                // playlist came back.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist playlist = Radio100508_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio100508.this.playlist = playlist;
                    Radio100508.this.playlist.repeatMode = repeatMode;
                    Radio100508.this.playlist.shuffleMode = shuffleMode;
                    Radio100508.this.setPlaylistInService(Radio100508.this.playlist);
                    Radio100508.this.refreshPlaylistAdapter();
                    if (autoPlay) {
                        Radio100508.this.audioService.setPlaylist(Radio100508.this.playlist);
                        Radio100508.this.audioService.playerType = 3;
                    }
                }

                Radio100508.this.hideRefreshAction();
            } else if (!"com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                if ("com.ixlevan.usaindiana.Radio100508.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                    // The STATUS extra is a PlaylistStatus name; valueOf throws for a name that is
                    // not one of its constants.
                    String statusString = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio100508.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. Everything is ignored unless the
     * service holds this screen's playlist. The local statusText shadows the field, so the field
     * is reached as Radio100508.this.statusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            String statusText;
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(intentAction)) {
                statusText = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // STATE carries an AudioService.PlaybackState name; valueOf throws for an unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusText);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a reset time, and stops
                    // any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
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
                        // Playing refreshes the time through updatePlaybackUi, which also restarts
                        // the progress chain, and stops any blinking.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, stops blinking, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio100508.this.statusText != null) {
                            if (!Radio100508.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked instead, unless the title already reads no_track. For
                // example, a stopped service sending "Song" over the title "Old" leaves the title
                // empty.
                statusText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio100508.this.statusText != null) {
                    if (!Radio100508.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; TRACK_CHANGED causes no change.
                statusText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }

        }
    }
}
