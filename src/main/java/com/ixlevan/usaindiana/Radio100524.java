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
 * The activity is its own click listener for the control buttons and its own item click and track
 * menu listener for the PlaylistAdapter; refreshPlaylistAdapter passes this for all three when it
 * builds the adapter.
 */
public class Radio100524 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean debugLogging = true;

    /**
     * One file name is used by the load, expand and save requests, so all three refer to the same
     * stored copy of the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio100524_playlist.json";

    /**
     * Both ids go to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them. Id 3 is the indeterminate progress dialog shown while info is fetched, and id 2 is the
     * dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked sound request.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * Each code serves both as the value kept in pendingPermissionRequest and as the request code
     * given to requestPermissions, so onRequestPermissionsResult can map the code straight back to
     * a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station chosen yet. onCreate replaces it with the default station.
     */
    int stationId = -1;

    /**
     * These two move together: -1 in both means nothing is pending. requestSoundPermission and
     * requestWriteSettings set them, and every cancel, refusal or completed path resets both, so a
     * late result cannot act on an old track index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart; the value 3 this class writes into
     * audioService.playerType is set separately and does not read this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Opaque-white defaults with reduced alpha, used until applyThemeColors replaces them from the
     * toolbar theme or the palette swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state, and the audio receiver compares it with the no_track string before it blanks
     * the title.
     */
    private String statusText;
    /**
     * audioBound is true from onServiceConnected until unbind or disconnect and guards
     * unbindService in onStop. bindPending stops onStart from binding a second time while an
     * earlier bind has not yet connected.
     */
    private boolean audioBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton, stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;
    /**
     * Flipped on every run of the blink runnable, so consecutive runs alternate the time view
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Index from the "AutoPlayTrack" launch extra, -1 when absent. The first of onServiceConnected
     * or refreshPlaylistAdapter that has both a playlist and a service uses it once and then
     * resets it to -1.
     */
    private int autoPlayIndex = -1;
    private int rotation = -1;

    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Saved vertical scroll of the info dialog; zeroed when fresh info is shown and reapplied
     * after a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity can restart the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup reported an error; isNewTrackInfo compares against it so
     * that stream is not queried again. It is volatile, so a write made from another thread is
     * seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; cleared by OK or cancel. onPrepareDialog
     * fills the view only when it is set, and onCreate uses it to choose a max age of 0 when
     * reloading the playlist.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shown in the list. It can be replaced by the service's own object in
     * onServiceConnected or by the manager's object in PlaylistManagerReceiver, so other
     * references to the old object can go stale.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Exists only while refreshNeeded is true. progressPending remembers a request to show refresh
     * progress made before the menu was built, and it is saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    private ServiceHolder cacheObserver;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * playlistExpandable says whether the track resources need the manager's expand path.
     * startPlayback asks for track 0 to start once both a service and a playlist are present.
     * retainingConfig is set while the activity is retained for a configuration change and cleared
     * in onPause.
     */
    private boolean playlistExpandable, startPlayback, retainingConfig;

    private AudioCacheService cacheService;
    private AudioService audioService;
    private boolean cacheBound;

    /**
     * Once the player service connects, the UI is updated first and then the activity's playlist
     * and the service's playlist are reconciled before any pending auto-play is tried.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference; the null checks on audioService further down cover a get() that
            // returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // This does nothing unless the service is playing this activity's playlist.
            updatePlaybackUi();

            // A paused player that is already on this playlist makes the time text blink, the same
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without both objects there is nothing to reconcile and no auto-play to try; the
            // pending index and the startPlayback flag stay set for refreshPlaylistAdapter.
            if (playlist == null || audioService == null) return;

            // A service with no list or an empty list gets this one. A service holding the same
            // playlist keeps its own object, and the activity adopts that object so the current
            // index and state the service holds show in the list. A service on some other playlist
            // is left alone.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(audioPlaylist)) {
                // The adapter is given the adopted object right away, so the rows match the
                // service without waiting for a reload.
                playlist = audioPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // update now, on the fly
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioPlaylist);
                }
            }

            // Auto-play may start only when the service is stopped, or is paused on a different
            // playlist. For example, if the service is paused on this playlist and autoPlayIndex
            // is 2, nothing starts, so the paused position is kept.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // A launch index wins over startPlayback. Both are cleared whether or not playback
            // started, so at most one attempt is made per launch.
            if (autoPlayIndex >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                startPlayback = false;
            } else if (startPlayback) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100524_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run shows or hides the time view according to blinkVisible and then flips the flag.
     * startBlinking and stopBlinking control the timer, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Reads the service position about once a second and writes it to the seek bar, when there is
     * one, and to the time text. The runnable reposts itself only while the service is playing, so
     * a pause or stop ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the no-position value, for example before a track is prepared.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The bar's handler is used when the bar exists; otherwise the time view's
                    // handler runs the loop.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)", leaving out missing parts and their
     * commas, and appends the uri for remote items; the result goes through the listening_to
     * format string. Example: title "Song", no album, artist "A", year "1999" gives "Song (A,
     * 1999)".
     */
    private String describeTrack(AudioItem trackItem) {
        String track = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get a space and then the uri after the title text.
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                track = trackTitle;
            } else {
                // An item without a title falls back to its uri. With neither, the format string
                // is filled with an empty string.
                String file = trackItem.uri;
                if (file != null && file.length() > 0) {
                    track = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Parks the request, then checks storage write permission. If the permission is granted, the
     * sound is set at once and the parked values are cleared. If not, the system dialog is
     * requested, preceded by a rationale dialog when the system asks for one; the answer arrives
     * in onRequestPermissionsResult under the same code.
     */
    private void requestSoundPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int pos) {
                            switch (pos) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Uses the stored field rather than the parameter, because
                                    // this callback runs after the method has returned.
                                    ActivityCompat.requestPermissions(
                                        Radio100524.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    return;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Refusal and any other button clear the parked request, as
                                    // the cancel listener below does.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The parked values stay set here; onRequestPermissionsResult reads pendingTrackIndex
            // and then clears both.
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            return;
        }

        // An unknown code sets nothing and just clears the parked values.
        switch (permissionRequest) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored file, passing the allowed age along.
     * The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
     * leads to loadExpandedPlaylist. onCreate passes either 86400000, one day in milliseconds, or
     * 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.ixlevan.usaindiana.Radio100524.PlaylistManager.action.LOAD", null, this,
            Radio100524_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Clears the task and the pending track at once, then posts the dialog swap to the handler.
     * The handler belongs to the thread that built the activity, the main thread, so a task
     * callback can call this. The progress dialog is removed, the fields are filled, the scroll
     * resets to 0 and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    setTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewTrackInfo(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a stream lookup. Artist, album and year are always cleared
     * here, so the dialog hides their rows; the trackInfoShoutcast text carries the stream status
     * instead.
     */
    private void setTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {
        String shoutcast;
        // A null info, or one that is the same object as TrackInfo2.empty(), yields only the item
        // title and an empty status text.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song
            // title; without one it is the item title alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                ? trackItem.title + newLine + newLine + trackInfo.getSongTitle() : trackItem.title;
            // A non-zero online value is shown as online.
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + newLine
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                + newLine
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                + newLine
                + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
                + newLine
                + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }
        // Example layout of the status text: the online or offline line, the current and unique
        // listeners, the peak, the maximum and the bitrate, each on its own line joined by the
        // system line separator.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Sets the mode on the shown playlist and on whatever playlist the service holds, even a
     * different one. It is then stored under PLAYLIST_MODE with a synchronous commit. Only a
     * non-empty message is toasted; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist;
        // The service's list may be a different object from the shown one, so both must be set.
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        // These player preferences use a fixed file name, separate from the activity's own
        // getPreferences file that holds the scroll position.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode in the service, on the shown playlist, and under REPEAT_MODE in the player
     * preferences. A playlist that arrives through PlaylistManagerReceiver gets its repeat mode
     * from getRepeatMode instead of this preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers back and outside touches, which
     * fire no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause. The buttons are looked up lazily and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing another playlist counts as not playing here, so the play button stays visible in
        // this screen.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service gives for that key.
     */
    private boolean isCacheFilePresent(String fileKey) {
        return cacheService != null && fileKey != null && fileKey.length() > 0
            && new File(cacheService.getCacheFilePath(fileKey)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup failed.
     */
    private boolean isNewTrackInfo(String fromUrl) {
        return fromUrl != null && !fromUrl.equals(lastBadHtml);
    }

    /**
     * Parks the request and asks for confirmation. OK opens the system write-settings screen for
     * this package, and onActivityResult resumes through requestSoundPermission if the grant was
     * given. Cancel clears the parked request.
     */
    private void requestWriteSettings(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int pos) {
                    switch (pos) {
                        case Dialog.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the screen
                            // for this app only.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                            startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                            return;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without breaking what is playing.
     * If the service already holds the very same object as the field playlist, the index is left
     * alone. If it holds a different list that is not isSamePlaylist the new one, the method returns
     * before touching the service, so playback of another playlist is never replaced here. A null
     * active playlist means the new one is set directly.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new copy of the playlist
                    int index = activePlaylist.getCurrentIndex();
                    // The active index is trusted only if its item matches what the service is
                    // playing. Otherwise the service's item is searched in the new list, first as
                    // an item and then by uri. Example: active index 4 while the service plays an
                    // item found at 2 in the new list gives index 2.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show playing or paused on the new
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the active playlist was null, equal to the shown one, or the same
            // playlist as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text instead of queueing
     * behind it.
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
     * A textColor of -1 takes the primary color of the toolbar theme when the attribute resolves;
     * any other value is used as given. Since -1 is also the int value of opaque white, a white
     * foreground takes the theme path as well. The color is then applied to the play, pause and
     * stop icons and to the title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The tint starts as the text color and is replaced by the theme accent, computed against
        // that text color, when the theme attribute resolves.
        toolbarTint = toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(toolbarTextColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows a long toast and returns. On success the work goes to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds skip this check; only a ringtone needs a phone
                    // radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel as extras. The service's
                    // outcome comes back as the RINGTONE_SET or ERROR broadcast registered in
                    // onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view once and caches it; onStop does not clear it.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index current on the shown playlist, takes the track from the adapter, and gives
     * up if there is no track or no service. Otherwise it hands the service this playlist and
     * sends a play intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate before any click can arrive, so it is not
        // null-checked.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        // The index is already set on the playlist even when this returns early.
        if (track == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // The action and the class both come from the service instance, so the intent reaches that
        // same service.
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
        startService(i);

        // Clearing the cached view makes updatePlaybackUi fetch the now-playing text again, since
        // it sets the title only when this field is null.
        trackTitleView = null;
        // When not yet bound, the same play intent is used to bind, and onServiceConnected updates
        // the UI.
        if (!audioBound) {
            bindPending = true;
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * The text is recorded even if the view is missing, so it still reaches the saved instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Constant OFF; PlaylistManagerReceiver applies it to every playlist it adopts.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts. setRingtone only
     * receives those three constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist descriptor with the same key, source, modes and owner as onCreate's direct
     * build, but without resources, and sets it as the manager's current playlist. The manager
     * then expands it from the four track arrays and saves it afterwards. Completion arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the refresh progress this
     * method shows.
     */
    private void loadExpandedPlaylist() {
        Intent i = new Intent("com.ixlevan.usaindiana.Radio100524.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio100524_PlaylistManager.class);

        // The shuffle mode comes from the shown list first, so a refresh keeps the user's choice.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio100524/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        // This must come before startService, because the manager works on the current playlist it
        // holds.
        Radio100524_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        // The manager receives the track data as resource ids in extras rather than as loaded
        // arrays.
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100524_track_files);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100524_track_titles);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100524_track_descriptions);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100524_track_types);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The save flag makes the manager store the expanded list, so PLAYLIST_EXPANDED does not
        // call savePlaylist again.
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        showRefreshItem();
    }

    /**
     * Creates the adapter the first time, with this as all three listeners and the radio row
     * layout, and later only swaps its playlist. It then restores the saved scroll position and
     * runs the same one-shot auto-play rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio100524));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the "listIndex" value that savePlaybackState writes, or 0 when none was saved.
        restoreScrollPosition();

        // Auto-play here needs the service too; with no service yet, onServiceConnected uses the
        // pending index instead.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                startPlayback = false;
            } else if (startPlayback) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * A fixed file name keeps the shuffle and repeat preferences apart from this activity's own
     * preferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shown list's mode, else the service's, else SEQUENTIAL.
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
     * Scrolls to the saved first visible row, 0 if none was saved; this has no effect before the
     * layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
     * and current index, in the activity preferences. It runs in onPause and before a refresh, and
     * saves nothing when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example on an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name, so reading it back needs the same enum
                        // constant.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The timer is stopped only when the time view is known; the view is then left visible so a
     * stop mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate used by the receivers and the UI methods: the service must hold the same playlist,
     * not merely an equal-looking one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE, a device with no phone radio; a
     * missing manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows its progress. Before the menu exists, the request is
     * parked in progressPending, and onCreateOptionsMenu applies it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the parked request even when no menu item exists, so a later menu build shows no
     * progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Works only while the service plays this playlist. It sets the time and buttons, and sets the
     * title only when no title view is cached yet.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The view is null after onStop or playTrack, which forces the now-playing text to
                // be fetched again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing before posting keeps at most one copy of the progress loop queued on
                // this view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the shown playlist as the manager's current playlist and asks the manager to save
     * it under the shared file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.usaindiana.Radio100524.PlaylistManager.action.SAVE", null, this,
            Radio100524_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService, because the manager saves its current playlist.
        Radio100524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected reads both back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Track info is offered only when the item is non-null.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100524_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen returns no useful result code, so the grant is checked directly.
     * The parked request resumes only when both parked values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                // A grant leads to the storage permission step; a refusal drops the parked
                // request.
                if (canWriteSettings()) {
                    // proceed to ringtone dialog
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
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
     * Play gives the service this playlist and starts at its current index, or at 0 with no
     * playlist. Pause and stop just send their actions. Previous and next go to the service only
     * when it plays this playlist; otherwise they move the shown list's index locally and redraw
     * the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();

        // Every branch except play and the mode toggles needs a bound service; with none, the
        // click does nothing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The extra is read by the service, which was just given this same playlist.
                i.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // Moving locally avoids changing another playlist that the service may be playing.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
                return;
            }
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
            // reads as OFF, so the first click selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item ids are track indexes set by onCreateTrackMenu; -1, which the track menu does not use,
     * goes to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 need the write-settings grant first and storage permission second; each
        // step parks the request while a prompt is open.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;

            // The share text is built from the item; the station-name fallback covers an empty
            // description.
            case 4: // share track
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            // describeTrack wraps the text in the listening_to string.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(
                                    R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Parks the item and shows the progress dialog; onPrepareDialog picks up pendingTrack
            // and starts the lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem viewItem = playlist.getItem(index);
                    if (viewItem != null) {
                        pendingTrack = viewItem;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                break;

            // Builds a play request as a PendingIntent and hands it to the cache service to fire
            // when the download finishes. Only downloadable, non-live items qualify.
            case 11: // download and play as soon as possible
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a fresh request code from IdGenerator, so
                        // two of them never match and replace each other, even for equal intents.
                        int playId = IdGenerator.next();

                        // The play intent carries the playlist id and the manager's action prefix,
                        // with a nested load intent, so the service can find the playlist even
                        // after this activity is gone.
                        Playlist tempPlaylist = playlist;
                        String trackName = trackItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100524_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", trackName);
                        }

                        // pending playlist load intent
                        Intent playlistLoadIntent = Radio100524_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        // The nested intent reloads the playlist file when it is fired.
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // Flag 0 means a later request with the same code would reuse this
                        // PendingIntent; the fresh code avoids that.
                        PendingIntent playPending = PendingIntent.getService(this, playId, playIntent, 0);
                        if (playPending != null) {
                            // With no bound cache service the download goes out as a start intent
                            // with extras; otherwise it is a direct call on the service.
                            if (cacheService == null) {
                                Intent i = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                i.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPending);
                                startService(i);
                            } else {
                                cacheService.downloadFile(trackItem.uri, false, true, playPending);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download without auto-play; the cache service's default download is used when
            // bound.
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", trackItem.uri);
                            i.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.downloadFileDefault(trackItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: // abort download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // Releases the player if this row is playing and sets the track's cache size to 0 when
            // the cache is bound. The rows are redrawn only when one of these happened.
            case 18: // flush from here
                if (audioService != null && playlist != null) {
                    // The check is made before releasing, because the release may change the
                    // service state.
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    if (currentlyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                    }
                    if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(index), 0);
                    }
                    if (currentlyPlaying || cacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when the service is not bound.
            case 19: // delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        } else {
                            cacheService.deleteCacheFile(trackItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups fall through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state from the bundle, reads
     * the launch extras, and then starts or resumes the playlist load. It finishes with the volume
     * stream, the ad, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager registers the receivers in onStart; it delivers only
        // broadcasts sent within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100524_activity_title);

        // The radio controls are inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it instead
            // of taking one from the stub.
            stub.setInflatedId(-1);

            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here for the listeners and reused by updatePlayPauseButtons.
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

        // The layout must contain this list: it is used without a null check here and in later
        // click handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the -1 default with the station from StationNames, used by the share fallbacks.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // True when the saved state had the info dialog open or a lookup pending; it forces a
        // playlist reload with max age 0.
        boolean restoringFromBundle = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringFromBundle = showingTrackInfo;
            // The key names must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                restoringFromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh menu state is restored so onCreateOptionsMenu can rebuild the refresh
            // action and its progress.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // An "AutoPlayTrack" extra asks for that track once the service is ready.
        Intent i = getIntent();
        if (i != null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity, or one opened from the notification, does not restart playback;
        // only a fresh launch starts track 0.
        startPlayback = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded from storage, falling back to
        // expansion on a NOT_LOADED broadcast; otherwise the list is built directly from the
        // resource arrays and shown.
        if (!Radio100524_PlaylistManager.isLoadingOrExpanding(this)) {
            // The answer decides between the manager path and the direct build.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio100524_track_types, R.array.Radio100524_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a restored dialog keeps the saved playlist, otherwise it is refreshed once a day
                loadPlaylist(!showingTrackInfo && !restoringFromBundle ? 86400000L : 0L);
            } else {
                // The direct build uses the same key as loadExpandedPlaylist, so both paths
                // produce the same playlist identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio100524/radio_playlist_24";
                builder = builder.withResources(this, R.array.Radio100524_track_files, R.array.Radio100524_track_titles,
                    R.array.Radio100524_track_descriptions, R.array.Radio100524_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability for the refresh
            // menu; the pending broadcast delivers the list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100524_track_types, R.array.Radio100524_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows its refresh progress again.
            if (Radio100524_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad banner
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call for a later ad load.
        AdManager.loadContentAd(this, layout);

        // The current display rotation is kept in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color; the swatch callback may later replace it.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. The progress dialog's cancel listener stops the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO_ID:
                // create layout for dialog contents
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Both OK and cancel clear the flag, so a recreation does not show the
                            // dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GET_TRACK_INFO_ID:
                // Indeterminate because the lookups report no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel(true) may interrupt the task's thread. The dialog is removed
                        // rather than dismissed, so the next showDialog builds it anew and
                        // onPrepareDialog starts a fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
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

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only when refreshNeeded; its progress is shown now if it was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so show and hide requests before this point are parked
        // in progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancelling the lookup stops its result from arriving after destruction; the service
     * reference is dropped with the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds text from the service's now-playing line, when it is not the no_track string,
     * plus the uri for a remote item; otherwise from the shown list's current item; otherwise from
     * the station name. The shuffle items leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // With a service track, the list's current item is not consulted.
        if (id == R.id.share) {
            String track = "";
            // hasTrack is checked first, so the now-playing text belongs to a loaded track.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    track = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the list has a current index.
                track = describeTrack(playlist.getCurrentItem());
            }
            // An empty result falls back to the station name from StationNames.
            String message = track.length() == 0
                ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : track;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);

            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so refreshPlaylistAdapter can restore it after
            // the expanded list arrives.
            savePlaybackState();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The menu passes no message, so no toast is shown.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * The heading, the divider line and the text share one visibility: an empty or null value
     * hides all three. The text is replaced only when there is a value.
     */
    private void showTrackInfoField(View heading, View line, TextView text, String value) {
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the view from the
     * fields. For the progress dialog it starts the lookup that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO_ID) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(trackInfoView.findViewById(R.id.artist_heading),
                    trackInfoView.findViewById(R.id.artist_line),
                    (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showTrackInfoField(trackInfoView.findViewById(R.id.album_heading),
                    trackInfoView.findViewById(R.id.album_line),
                    (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showTrackInfoField(trackInfoView.findViewById(R.id.year_heading),
                    trackInfoView.findViewById(R.id.year_line),
                    (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showTrackInfoField(trackInfoView.findViewById(R.id.shoutcast_heading),
                    trackInfoView.findViewById(R.id.shoutcast_line),
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showTrackInfoField(trackInfoView.findViewById(R.id.description_heading),
                    trackInfoView.findViewById(R.id.description_line),
                    descriptionText, trackInfoDescription);
                // The scroll is restored only when a description is present, since the description
                // is what makes the content long.
                if (descriptionText != null && trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting the scroll defers it until after layout; scrolling earlier would
                        // be clamped to zero height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == DIALOG_GET_TRACK_INFO_ID) {
            // A final local keeps the listeners tied to this track even if pendingTrack changes
            // while they run.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams use a stream lookup. Other items use the asset or remote file
                // lookups, whose callback fills artist, album and year.
                if (track.type.isLiveStream()) {
                    // A stream whose lookup failed before gets no new request.
                    if (isNewTrackInfo(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask.LookupListener streamListener = new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // remember the failing stream so it is not queried again
                                lastBadHtml = track.uri;
                            }
                        };
                        // The task is kept in trackInfoTask so dialog cancel and onDestroy can
                        // stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {track.uri});
                        return;
                    }
                    // A known failing stream goes straight to title-only info.
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingTrack = track;
                // The file callback fills the dialog fields directly; a null info gives empty
                // artist, album and year, which hides those rows.
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        trackInfoTitle = track.title;
                        // A non-null info may still carry empty parts; showTrackInfoField hides
                        // those too.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor; other items go to
                // RemoteInfoTask with their uri.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        // With no playlist the asset folder falls back to the playlist key.
                        String folder = playlist != null ? playlist.folder : "Radio100524/radio_playlist_24";
                        // Example: folder "Radio100524/radio_playlist_24" and uri "a.mp3" give
                        // "Radio100524/radio_playlist_24/a.mp3"; an empty folder leaves the uri as
                        // the whole path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // by descriptor.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the progress dialog is replaced by title-only info, so it
                        // does not stay up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {track.uri});
                return;
            }
            // Without a pending track there is nothing to fetch. The progress dialog is removed on
            // a later pass of the handler, not during its own preparation, and a toast reports
            // that no track info could be got.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        Toast.makeText(Radio100524.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is checked, since each request asks for one permission. An empty
     * array, which is what an interrupted request gives, counts as a refusal. Parked values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // pendingTrackIndex still holds the index parked when the request began.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Unrelated codes also clear the parked pair.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists go through the manager, so the other lists need no refresh here.
        if (playlistExpandable) {
            AdManager.refresh();

            // An EXPANDED status means an expanded list not yet reloaded, so expansion runs again;
            // SAVED reloads the file if it is under a day old.
            PlaylistStatus listStatus = Radio100524_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            // 86400000 ms is one day, the same age onCreate uses.
            if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads, so an open dialog, a pending lookup, the title text and
     * the refresh state survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A parcelable is stored only while a lookup is pending; onCreate treats its presence as a
        // restore.
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The key names differ from the field names; onCreate reads them back by these names.
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the audio, ringtone and playlist receivers, each only
     * if not already present. It then refreshes the UI for a track that is already playing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference change applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first has not yet connected.
        if (!audioBound && !bindPending) {
            bindPending = true;

            // connect to service (so our global hamburger menu functions work)
            Intent i = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action tells
            // the service why it was bound.
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep exactly one of each receiver registered; onStop unregisters them
        // and clears the fields.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered on the local manager, so only broadcasts sent with
                // LocalBroadcastManager in this process reach it.
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // update if already playing, nothing to wait for
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the sync, unbinds, unregisters all receivers, stops the blink and progress loops, and drops
     * the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping while the manager is busy avoids two writes to the same file.
        if (playlistExpandable && !Radio100524_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // deliberately not stopping service here -
        // music keeps playing in background and can be canceled via notification

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt a running sync; onPostExecute skips its redraw when
            // cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is reset with the bind so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindPending = false;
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

        // The progress loop is removed from the time view, where updatePlaybackUi posts it.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The cached title view and progress bar are dropped so they are looked up again after
        // restart.
        trackTitleView = null;
        progressBar = null;
        // Also clears a parked progress request.
        hideRefreshItem();
    }

    /**
     * Called with the palette colors found for the toolbar image. -1 in vibrant means no swatch,
     * and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int foreground) {
        // The swatch color becomes the controls' background.
        if (vibrant != -1) {
            swatchColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // The foreground color goes on to applyThemeColors, where -1 again means use the theme.
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's outcomes. A loaded or expanded list is adopted, given to the service
     * and shown. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares the service's list with the
                // old shown list.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the field changes, so the shuffle mode carries over
                // from the list being replaced, while repeat is reset to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist extraPlaylist = Radio100524_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist holds the loaded list; null leaves everything as
                // it was.
                if (extraPlaylist != null) {
                    playlist = extraPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    // Saving straight after a load refreshes the stored file.
                    savePlaylist();

                    // this replaces the AudioService's version of the playlist, as well
                    if (updateService) {
                        // A service that had no list, or the same playlist, now holds this new
                        // object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused service on this playlist starts the time blinking.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated file leads to a rebuild from resources.
                loadExpandedPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving, because the expand request
                // already asked the manager to save.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist extraPlaylist = Radio100524_PlaylistManager.getCurrentPlaylist();
                if (extraPlaylist != null) {
                    playlist = extraPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    // this replaces the AudioService's version of the playlist, as well
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is finished, so the refresh progress is collapsed.
                hideRefreshItem();
            } else if ("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.Radio100524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name.
                String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                    switch (listStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Turns the service's broadcasts into title, time, button and blink changes. Broadcasts about
     * any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first, so another playlist's state never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlaybackState constant.
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // A name outside the enum makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows and the time resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows the play button.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // update title only if user has not changed the status to selected stream
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A null statusText, or one still equal to the no_track string, keeps
                            // the title.
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra defaults to 0 when absent.
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, a new text is blanked unless the title still shows no_track.
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads every piece of state through this field, so it must be set before
         * execute.
         */
        Radio100524 activity;

        /**
         * Walks every track of the shown playlist and returns whether any cache entry changed.
         * Pinned entries whose file is missing, or whose storage is unavailable, lose the pin.
         * Downloaded entries become pinned when their file exists and NONE otherwise. The loop
         * checks isCancelled on each step.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service; changed then
            // stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage availability and the auto-download setting are read once, before the
                // loop, and used for every track.
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                // With a service the walk also queues downloads and fixes the play states; without
                // one, only the pin check runs.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // so isSameAs matches no row and no row is marked as playing.
                    AudioItem currentTrack = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so a list that changes during the walk is not
                    // re-measured.
                    int count = activity.playlist.size();
                    changed = false;
                    // A cancel stops the walk between tracks; the changes already made stay in
                    // place.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            // Tracks with no cache entry skip the cache checks but can still be
                            // marked as the current track below.
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: a pinned entry on available storage with its file gone
                                // loses its pin, and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry always counts as changed, whether it is
                                    // pinned or reset to NONE.
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the track is a downloadable non-live item.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFileDefault(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the playing list is set to STOPPED.
                                    activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                // isStreaming decides between the two playing states.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // In any other player state, such as stopped or preparing, the
                                    // entry is left as it is and not counted as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // This walk has no service to compare with, so only the pin and downloaded
                    // checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry with its file present is skipped unchanged.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheItemFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are checked; others are skipped
                                    // unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled, something changed and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The result is the Boolean returned by doInBackground, unboxed here.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
