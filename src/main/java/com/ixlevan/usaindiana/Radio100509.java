/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives playback through AudioService, reached both by binding and by action intents. The
 * playlist comes from one of two routes: it is built directly from resource arrays, or it is
 * loaded and expanded by the Radio100509_PlaylistManager service, whose results come back as local
 * broadcasts. The playlist and audioService fields are shared by every path: onServiceConnected,
 * the playlist receiver and updateList each reconcile the activity's list with the one the service
 * holds, and they use up the one-shot auto-play request. Ringtone requests and track-info lookups
 * keep their progress in fields, so a request can continue across permission dialogs and a lookup
 * can continue across activity recreation. onStart binds and registers the receivers, and onStop
 * saves, unbinds and unregisters.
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

/**
 * Radio stream list with playback controls.
 */
public class Radio100509 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * ringtone, notification or alarm request that was waiting for that permission.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The loading dialog starts the info lookup, and the track-info dialog shows the
     * result.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_LOADING = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it whether a parent is
     * reachable for the "material" style.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady and applied as the background colour of the music controls.
     */
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and cleared in onDestroy. Binding is asynchronous, so
     * every control path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection connects. Without it, download and delete actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so that its loop stops checking isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track-info dialog separately from its views.
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the loading dialog is up. It is saved as a
     * parcelable, so after recreation onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, or null. It is cancelled when the loading dialog is cancelled or
     * the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Uri of the last stream whose status lookup failed. isNewHtml compares against it, so that
     * stream is not asked again, and it is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Radio100509_PlaylistManager rather than built straight
     * from the resource arrays. It decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Track 0 is played once,
     * as soon as both the service and the playlist are ready.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set only for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder serviceHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks StationNames for the id. Share actions use the station name as
     * fallback text.
     */
    int defaultStationId = -1;
    /**
     * Holds a ringtone request while permission prompts are open. A value of 1 means ringtone, 2
     * notification and 3 alarm, and -1 means no request. The same number is used as the permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType. Every outcome of a prompt, whether
     * granted, denied or cancelled, resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * toast instead of stacking more toasts.
     */
    private Toast toast = null;
    /**
     * Initial control colours, which applyThemeColors overwrites before they are seen.
     */
    private int controlColor = -536870913;
    private int controlColorDim = -536870913;
    /**
     * serviceBound is set once the connection arrives. serviceBindRequested is set when
     * bindService is called. Together they stop onStart and playTrack from binding twice, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateTrackMenu does not add
     * those entries. Share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from lookup callbacks change the dialogs on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used at most once,
     * by onServiceConnected or updateList, and then reset.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When the service connects, this refreshes the now-playing UI, decides which playlist
     * instance both sides use, and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            //--This is called when the connection with the service has been established.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // If the service is paused on this list, the time display blinks to show the paused
            // state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list that is the same playlist, the activity adopts
            // the service's instance, so the index and state are shared. If the service holds
            // nothing or an empty list, the activity's list is handed over. If the service holds a
            // different non-empty list, neither side is changed at this step.
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    if (playlist.isSamePlaylist(playlistCopy)) {
                        playlist = playlistCopy;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another list,
                // so a session that is already playing is never interrupted. For example, if the
                // service is paused on this same list, canAutoPlay is false and the user's paused
                // track stays as it is.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit auto-play index takes precedence over startPlaybackPending. Both are
                // cleared even when nothing was started, so a later reconnection cannot start
                // playback unexpectedly.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        // playTrack does nothing beyond setting the index unless the adapter
                        // already has an item at this position.
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, this selects the cache data file and starts merging the
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            //--This is called when the connection with the service has been established.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100509_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The service holder is dropped together with the bound flag.
            serviceHolder = null;
        }
    };

    /**
     * Each tick toggles the visibility of the time view, which makes it blink while playback is
     * paused. stopBlinking stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text once, and posts itself again after 1000 ms only while the
     * service is playing, so the loop ends on its own when playback stops. A position of -1 means
     * there is no position and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                // With a seek bar, the loop runs on the seek bar. Without one, only the text is
                // updated and the loop is posted on the time view.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                position = audioService.getPosition();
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
    };

    /**
     * Builds the "listening to" share text for one item. The title is followed by whichever of
     * album, artist and year are non-empty, in brackets and separated by commas. For example,
     * title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". With no title the
     * uri is used, and a null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // For remote items the uri is appended after a space, so the shared text also
                // names the source.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a ringtone-type request once storage permission is granted. Without the
     * permission it either shows a rationale dialog or requests the permission directly.
     * requestType doubles as the request code, so onRequestPermissionsResult can map 1, 2 or 3
     * back to a sound type. With the permission it applies the sound at once.
     */
    private void setTrackAsSoundWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is clicked, so it still holds the type stored above.
                                ActivityCompat.requestPermissions(Radio100509.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            // Cancel, any other button and dismissing the dialog all clear the
                            // pending request, so a later permission result cannot act on a stale
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // A request type outside 1 to 3 applies nothing but still clears the pending state.
        switch (requestType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The age limit is passed
     * as MAX_AGE_MILLISECS: onCreate passes 0 while a track-info dialog is being restored and
     * 86,400,000 ms (24 hours) otherwise. The outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.LOAD", null, this,
                Radio100509_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100509_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from a lookup callback. It clears the pending lookup at once, then posts the dialog
     * switch to the handler, which removes the loading dialog, stores the info, resets the scroll
     * offset and shows the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_LOADING);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. The mode name is stored under PLAYLIST_MODE. currentPlayMode reads the
     * activity's list first, so this is what the shuffle toggle flips next time.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Like setPlayMode, but the service is updated through setRepeatMode and the name is stored
     * under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Fills the dialog fields for a live stream. TrackInfo2.empty() is compared by identity and
     * means there are no status values, so only the item's title is shown. Artist, album and year
     * are set empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            // The stream's song title is added below the item title, after a blank line. For
            // example, "Station" and "Artist - Song" give "Station", an empty line, then "Artist -
            // Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
            // Five status lines joined by the platform line separator: online or offline, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both OK and Cancel, and tells them apart by the which argument.
     * Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is running on this playlist, and play in every other case,
     * including playback of another list. The button views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty, and the file it maps
     * to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for a null uri or for the uri whose last status lookup failed, so the loading dialog
     * skips the stream lookup for that station.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks, through a confirm dialog, to open the system write-settings
     * screen for this package. The answer arrives in onActivityResult with code 50, where the
     * stored request continues.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a fresh playlist copy to the service. When the service is playing the same playlist,
     * the copy first takes over the service's current index and playback state. If the service is
     * playing some other list, the method returns before touching it.
     */
    private void mergePlaylist(Playlist copy) {
        if (audioService != null && copy != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // If the service already holds the very list the activity shows, the index check
                // is skipped and only the playback state is copied.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(copy)) {
                        //--We are playing something other than this playlist
                        return;
                    }
                    // If the service's index no longer points at the item the service reports, the
                    // item is looked up in the copy, first as an item and then by uri. For
                    // example, if an expand moved the playing track from position 4 to position 2,
                    // the copy's index becomes 2. An index that is not found, -1, leaves the
                    // copy's index unchanged.
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    //--Does the service's item match the current item?
                    if (svcIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcIndex = copy.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = copy.indexOf(svcItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    if (copy.isValidIndex(svcIndex)) {
                        //--Set the index of this playlist to be the currently playing track
                        copy.setCurrentIndex(svcIndex);
                    }
                }
                copy.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(copy);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty messages are ignored. Otherwise the shared toast's text is replaced and the toast
     * shown.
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
     * A colour of -1 means the primary colour of the toolbar theme. If that theme attribute does
     * not resolve, controlColor keeps its previous value. The colour tints the play, pause and
     * stop icons with SRC_IN and colours the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            controlColor = color;
        }
        controlColorDim = controlColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlColorDim = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. It then
     * passes the item, the playlist folder and the type to SetRingtoneService. Each failed check
     * shows a long toast instead.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio may still set notification and alarm sounds,
                    // but not a ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Moves the playlist to the position and, when the adapter has that row and the service
     * exists, gives the list to the service and starts the play action with the track index.
     * trackTitleView is cleared because updateNowPlayingUi sets the title only when that view is
     * null, so this forces a fresh title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            //--Now start the play Intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // While unbound, the play intent is also used to bind, and the UI refresh is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives in the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by setTrackAsSound are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist under the same key, with repeat OFF and the current shuffle
     * mode, as the manager's current list. It then asks the manager to expand it from the four
     * track resource arrays and save it afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100509_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100509/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100509_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100509_track_files);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100509_track_titles);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100509_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100509_track_types);
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100509_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. Auto-play needs both the playlist and the service, so whichever of
     * this method and onServiceConnected runs last with both present carries it out.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100509));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        //--Does the calling activity want us to autoplay a single track?
        if (playlist != null && audioService != null) {
            // The auto-play index is used at most once. It starts a track only while the service
            // is stopped, or while it is paused on a different list.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no auto-play index and no pending start there is nothing to do, and the
                // flag is left unchanged.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name, holding the shuffle and repeat mode
     * names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlayMode() {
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
     * Scrolls to the row saved under "listIndex" in the activity's private preferences, or row 0
     * if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, with -1 (no row fully visible) stored as 0. It also
     * saves the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * After stopping the timer the time view is made visible, so it is not left hidden halfway
     * through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False while unbound or with no playlist. Otherwise it compares playlist identity with
     * isSamePlaylist, not object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 write-settings is a runtime check. Earlier versions treat it as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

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
     * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the literal value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner if the menu item exists. Otherwise it records
     * the request, so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            //--The menu isn't ready yet, so start the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner and cancels any deferred request.
     */
    private void restoreRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Runs only while the service plays this playlist. The title is taken from the service only
     * when no title view is cached. Pending progress callbacks are removed before one is posted,
     * so at most one update loop runs from here.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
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
     * The manager reads the list from its static current-playlist slot, so that slot is set before
     * the SAVE service call starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaindiana.Radio100509.PlaylistManager.action.SAVE", null, this,
                Radio100509_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100509_playlist.json");
        Radio100509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the track position.
     * onContextItemSelected reads both back. The info entry is added only when the item exists,
     * and the ringtone entry also requires telephony.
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
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100509_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the settings screen, a stored request continues only if write access is now granted.
     * It may still prompt for storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Play restarts at the playlist's current index, or 0 without a list. Previous and next go to
     * the service while it plays this list. Otherwise they only move this list's index and redraw
     * the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on currentPlayMode.
                if (currentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
                // playlist it starts from OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id selects the action. The groups are
     * those added in onCreateTrackMenu plus the download and playback groups 11 to 19. Unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the track and opens the loading dialog. onPrepareDialog then starts
        // the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_ID_LOADING);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound requests first need write-settings access and then storage permission,
                    // so they may pass through two prompts.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = describeTrack(track);
                            // If the described text is empty, the share falls back to the default
                            // station name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, defaultStationId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play. It builds a PendingIntent that plays this position once the
            // download finishes, carrying the playlist id, the manager's action prefix, the title,
            // and a nested PendingIntent that loads the saved playlist file. Live streams and
            // tracks that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, an existing PendingIntent matching an equal intent would
                        // be reused with its old extras, and the fresh code prevents that.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100509_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100509_PlaylistManager.createLoadIntent(this, "Radio100509_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off. The connected cache service is used when
            // available, and otherwise an intent is sent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFileDefault(track.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the connected cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // is playing, so another list's playback cannot be paused or stopped from here.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the player is released before the cached size is reset to 0.
            // For other rows, only the cache size is reset, and only with a connected cache
            // service. The rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(itemId), 0);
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
            // Deletes the cached file, directly through the connected service or by sending a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the saved state and intent
     * extras, and then chooses how the playlist is obtained. State must be restored first, because
     * showingTrackInfo and playlistExpandable steer the loading choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100509_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultStationId == -1) {
            defaultStationId = StationNames.getStationId(this);
        }
        boolean restoringTrackInfo;
        // A saved pendingTrack means a lookup was in progress, so it counts as restoring track
        // info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation (saved state present) or a launch from a notification never starts playback
        // by itself. For example, after a rotation the flag is false.
        startPlaybackPending = savedInstanceState == null && !fromNotification;
        // If the manager is not busy loading, an expandable playlist is loaded from its saved
        // file, and any other playlist is built directly from the resource arrays and shown. If
        // the manager is busy, the result will come as a broadcast, so only the flags are
        // recomputed (on a fresh start) and the spinner is shown while expanding.
        if (!Radio100509_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100509_track_types,
                    R.array.Radio100509_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Age 0 while a track-info dialog is shown or being restored, and 86,400,000 ms
                // otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100509/radio_playlist_9";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio100509_track_files,
                        R.array.Radio100509_track_titles,
                        R.array.Radio100509_track_descriptions,
                        R.array.Radio100509_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = currentPlayMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100509_track_types,
                        R.array.Radio100509_track_files);
            }
            if (Radio100509_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's primary colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_ID_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog and clears the request only when a lookup task
                // exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_LOADING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar when visible. The refresh item is kept only when
     * needRefresh is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup here stops a late result from showing a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries return false after changing the mode, so the superclass also receives
     * them. Repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The service's now-playing text is used unless it equals the no_track string, with
            // the uri added for remote items. Without a service track, the playlist's current item
            // is described instead.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, defaultStationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * The scroll position and playback state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the track-info dialog, each of the five sections is shown when its text is non-empty and
     * hidden otherwise. For the loading dialog, the info lookup for pendingTrack starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //--Restore the scroll position once the text is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == DIALOG_ID_LOADING) {
            // There are three lookup routes: a stream status lookup for live streams, an asset
            // lookup for bundled files, and a uri lookup for everything else. A live stream whose
            // status failed last time skips the lookup and shows empty info straight away.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                // A null result marks the uri as bad and is replaced by
                                // TrackInfo2.empty(), so setTrackInfo shows only the title.
                                if (info == null) {
                                    lastBadHtml = track.uri;
                                    info = TrackInfo2.empty();
                                }
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A server without a status page is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result or an empty title falls back to the track's own title.
                        // Missing artist, album and year become empty, so their sections are
                        // hidden.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        pendingInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_ID_LOADING);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor. Every other non-live track
                // is read from its uri by RemoteInfoTask.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        // The asset path is the playlist folder and the uri joined with "/", or
                        // the uri alone when the folder is empty. For example, folder "f" and uri
                        // "a.mp3" give "f/a.mp3". Without a playlist the default key is used as
                        // the folder.
                        String folder = playlist != null ? playlist.folder : "Radio100509/radio_playlist_9";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_ID_LOADING);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask streamTask = new RemoteInfoTask(listener);
                pendingInfoTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }
            // The loading dialog was prepared without a track to fetch, as can happen after
            // recreation, so it is removed again and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_LOADING);
                        Toast.makeText(Radio100509.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * A result of 0 is PERMISSION_GRANTED. The pending request is cleared after every result,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides what happens: EXPANDED runs
     * another expand, and SAVED reloads the file with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100509_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * Set when the activity is being recreated with a retained instance, and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action only when no binding exists or is pending. Each receiver is
     * registered only when not already registered, and onStop unregisters all three and clears
     * their fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        //--Register broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters, and stops the blink and progress loops. The cached title view and
     * seek bar are dropped, so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100509_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        restoreRefreshButton();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. textColor goes to applyThemeColors,
     * where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist manager results. The loaded or expanded list is taken from the manager's
     * static slot, repeat is reset to OFF and shuffle is kept. The list is merged with the service
     * and then displayed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided against the old playlist, before it is replaced. The service receives
                // the new list only if it is bound and holds no list or this same list. A null
                // service also lands here, which keeps the later setPlaylist call from running on
                // null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = currentPlayMode();
                Playlist loadedPlaylist = Radio100509_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    updateList();
                    // A loaded list is saved again right away. An expanded list is not, because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // If no saved list could be loaded, it is rebuilt by expanding.
            if ("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = currentPlayMode();
                Playlist expandedPlaylist = Radio100509_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                restoreRefreshButton();
                return;
            }
            // Only ERROR broadcasts reach the status switch. PlaylistStatus.valueOf throws for a
            // name that is not a constant, and only ERROR_EXPANDING has an effect: it collapses
            // the spinner.
            if (!"com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaindiana.Radio100509.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            restoreRefreshButton();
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
     * Every broadcast is ignored unless the service is playing this playlist, so playback of
     * another list never changes these controls.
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
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and zero progress. Stopped
                    // clears the title unless it already reads no_track. Paused blinks the time
                    // display. After any state change the rows are redrawn.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0 and updates the bar, when present, and the
            // time text.
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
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
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this branch, and its message, when present, replaces the title.
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries with the files on disk and with the playback state in the
     * background, and returns whether any entry changed. activity must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean networkAvailable = CachePrefs.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead.
                    // The branches for the current item also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry loses its flag when storage is unavailable or its
                                // file is gone. An unpinned DOWNLOADED entry gains the flag if its
                                // file exists, and otherwise falls back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading when the network is available.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFileDefault(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. Any other service state leaves it
                            // untouched.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded checks against the disk
                    // run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
