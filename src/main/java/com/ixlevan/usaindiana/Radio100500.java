/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads and cached files handled by AudioCacheService. The playlist is either built directly
 * from resource arrays or loaded and expanded in the background by Radio100500_PlaylistManager,
 * which reports back through local broadcasts that PlaylistManagerReceiver handles. The service
 * reports state, position and now-playing text to AudioServiceReceiver, which updates the control
 * strip. When the service's playlist isSamePlaylist as the activity's, the two share one Playlist
 * instance, so index, shuffle and repeat changes reach both. Bindings and receivers are set up in
 * onStart and removed in onStop, and the context menu chains write-settings and storage permission
 * steps through pendingRequestCode and pendingTrackIndex before setting a track as a ringtone,
 * notification or alarm sound.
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
 * The activity passes itself as all three listeners to PlaylistAdapter in refreshPlaylistView, so
 * row taps arrive in onItemClick and row long-presses in onCreateTrackMenu.
 */
public class Radio100500 extends AndromoActivity implements View.OnClickListener, 
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * File name passed to the playlist manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * in the download-and-play menu case, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Radio100500_playlist.json";

    /**
     * Handed to startLoaderForMerge once the cache service connects.
     */
    private static final String CACHE_NAME = "Radio100500_cache.dat";

    /**
     * Used as the expander key for both resource-built and expanded playlists, and as the asset
     * folder fallback when no playlist exists yet during a track info lookup.
     */
    private static final String PLAYLIST_FOLDER = "Radio100500/radio_playlist_1";

    // Permission request codes; also used as context menu group ids
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * These differ from the REQUEST_CODE values: setAsSoundWithPermission and
     * onRequestPermissionsResult map between them, e.g. REQUEST_CODE_ALARM 3 becomes
     * SOUND_TYPE_ALARM 4.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which go to
     * requestPermissions, and onActivityResult matches on it to replay the pending sound request.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate number space from the request codes.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Extra keys read by AudioService from the play and start intents sent here.
     */
    private static final String PLAYER_TYPE_KEY = "com.ixlevan.usaindiana.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "com.ixlevan.usaindiana.extra.TRACK_INDEX";

    /**
     * Preference key for the repeat mode in getAudioPrefs; the shuffle mode is stored next to it
     * under the literal key "PLAYLIST_MODE".
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The broadcast actions below and the LOAD, SAVE and EXPAND service actions are all formed by
     * appending to this prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usaindiana.Radio100500.PlaylistManager";

    private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    /**
     * A null receiver field means it is not registered: onStart registers only when the field is
     * null, and onStop unregisters and nulls it, so each start and stop cycle registers each
     * receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; most cache actions fall back to explicit service intents when it is
     * null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in the bundle and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track info dialog; they are saved and
     * restored with the instance state so a recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means the progress dialog's lookup is in
     * flight; it is saved as a Parcelable so onCreate can treat the lookup as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose info lookup reported error -1 or -3; shouldFetchStreamInfo refuses to
     * look that URL up again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold expandable entries, which makes the playlist come from
     * the manager and be saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * after the first autoplay attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity is being retained across a configuration change and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation defers through
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Can be the very same instance the service holds, adopted in onServiceConnected, so index
     * changes made here are seen by the service.
     */
    private Playlist playlist;
    private ServiceHolder cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from StationNames and the share actions use it
     * for their fallback text.
     */
    int stationId = -1;
    /**
     * Both -1 when no sound request is waiting; they carry the request across the permission
     * dialog and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as the same translucent white until applyToolbarColor replaces them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind already requested but not yet connected, so onStart and
     * playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching cases in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the pause blink; the blinker flips it on every tick.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so lookup callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no specific
     * track, and it is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's as soon as the service connects, then
     * runs any autoplay the launch asked for.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the control strip first shows whatever
            // the service is doing right now.
            updateFromService();
            if (audioService != null && isOwnPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that isSamePlaylist as ours, the
            // activity adopts the service's instance, so both share one current index and player
            // state. A different non-empty playlist is left playing untouched. Only an empty or
            // missing one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same playerType value 3 is set wherever this activity hands the
                        // service a playlist or sends it a play or start intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Worked cases: service stopped gives true; paused on another playlist gives true;
                // paused on ours or playing anything gives false, so a running or paused session
                // of ours is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific launch track wins over playing from the start; both flags are cleared
                // so autoplay happens at most once, whether here or in refreshPlaylistView.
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
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service reference, then points it at its current cache file and starts
            // merging in the data from CACHE_NAME.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is kept; only the bound flag and the holder are cleared.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the visibility of the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows the text if the previous phase hid it and hides it otherwise, so
                // with a 1 s blink period the time appears for one tick and disappears for the
                // next.
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so it stops on its own
     * after a pause or stop. -1 from getPosition means no position, which shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            // With a seek bar the bar is moved as well and the next run is posted on it; without
            // one only the time text changes and the run is posted on the time view.
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String seekString = TimeFormatter.format(currentPosition);
                    setTimeText(seekString);
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String seekString = TimeFormatter.format(currentPosition);
                    setTimeText(seekString);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item, e.g. title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; only an album gives "Song (Album)". Remote items get their uri
     * appended, items without a title use the uri alone, and the result is wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so remote items always get a space between
                // the title and the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first because both the rationale dialog and the system permission prompt
     * answer later, and their handlers act on pendingRequestCode and pendingTrackIndex rather than
     * on these parameters.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, not the parameter, because this runs
                                    // only when the user answers; onRequestPermissionsResult then
                                    // maps the code to a sound type.
                                    ActivityCompat.requestPermissions(Radio100500.this,
                                                    new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                            pendingRequestCode);
                                    break;

                                // Cancel and any other button drop the pending request so a later
                                // grant cannot act on a stale track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No rationale needed: ask directly, and the answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        requestCode);
            }

        } else {
            // Permission is already held, so the request code is mapped straight to a sound type
            // and the pending values cleared; an unknown code does nothing.
            switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsSound(position, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsSound(position, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsSound(position, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_NAME if it is no older than maxAgeMillis;
     * onCreate and onRestart pass 86400000, one day. The outcome returns as the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this,
                Radio100500_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", Radio100500.PLAYLIST_NAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Cleared straight away, before the posted work runs, so a cancel or state save in between
        // no longer treats the lookup as running.
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // Called from lookup callbacks, so the dialog switch is posted: remove the progress
            // dialog, fill the fields, reset the scroll, then show the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's and the service's playlist, which may be one object, and
     * persists it with a synchronous commit under "PLAYLIST_MODE". Menu callers pass a null
     * message to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setter and the local playlist through its field; the mode
     * is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newValue.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Metadata is compared by reference with the TrackInfo2.empty() instance. With metadata
     * the title becomes the item title, a blank line, then the song title. A status of 0 shows
     * offline.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            // With a song title the dialog title becomes e.g. "Station", two line breaks, then
            // "Song"; the listener lines follow, one per line separator.
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Emptied so onPrepareDialog hides the artist, album and year sections for this kind of
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener is attached to both buttons, so callers tell OK from Cancel by
     * switching on the which argument.
     */
    private void showConfirmDialog(String message, 
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the pause button only when the caller says playing and the service holds our playlist;
     * if another screen's playlist is playing, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isOwnPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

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
     * Resolves the cache file name to a full path through the cache service and checks that it
     * exists; false without a service or for a null or empty name. CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedOnDisk(String partialFilePath) {
        return cacheService != null && partialFilePath != null && partialFilePath.length() > 0
                && new File(cacheService.getCacheFilePath(partialFilePath)).exists();
    }

    // Stream info is only fetched again for a URL other than the last one that failed
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult then replays setAsSoundWithPermission with the stored values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names the package literally, so it has to match this
                            // app for the settings screen to open on its entry.
                            intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the service while keeping the service's position. If the service
     * holds a playlist that is not isEqualTo the current one and not isSamePlaylist as the new
     * one, nothing changes. Otherwise the current index is carried over and the playback state
     * copied before the hand-over.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the item
                    // actually playing; otherwise the playing item is searched in the new list by
                    // item and then by uri, and -1 leaves the new list's index untouched.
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
                // Copied so the new list reports the same playing, paused or stopped state as the
                // one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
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
     * A color of -1 means take the primary color from the toolbar theme; if the theme attribute is
     * missing as well, the previous primaryColor stays. The play, pause and stop icons and the
     * title and time texts are then tinted with primaryColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones. Only then is the item, its folder and the type handed to
     * SetRingtoneService, whose result comes back as the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (soundType == SOUND_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The item is taken from the adapter, so a position the adapter cannot resolve does nothing;
     * with no service connected nothing is played either, even though the local index has already
     * moved.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
                intent.putExtra(TRACK_INDEX_KEY, position);
                startService(intent);
                // Clearing the cached view makes updateFromService rewrite the title, because it
                // only sets the title while trackTitleView is null.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // Kept as state: it is saved in the bundle, and AudioServiceReceiver compares it with the
        // no_track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three SOUND_TYPE values are accepted; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName = "";
        switch(type) {
            case SOUND_TYPE_RINGTONE: soundName = getString(R.string.ringtone); break;
            case SOUND_TYPE_NOTIFICATION: soundName = getString(R.string.notification_sound); break;
            case SOUND_TYPE_ALARM: soundName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundName;
    }

    /**
     * Lower-cases "Radio" and appends "_event", returning "radio_event".
     */
    private static String getEventName() {
        String context = "Radio".toLowerCase();
        return context + "_" + "event";
    }

    /**
     * Stores an empty expander-built playlist with the current shuffle mode and repeat OFF in the
     * manager, then asks the manager to expand it from the four resource arrays and save the
     * result. The refresh animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), 
                Radio100500_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100500_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100500_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100500_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100500_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100500_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", Radio100500.PLAYLIST_NAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll, then runs the same one-shot autoplay as onServiceConnected, whichever of the
     * two first has both a playlist and a service.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100500));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean hasServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !hasServicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean hasServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !hasServicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // The file name is shared under the AudioActivity prefix, not this class.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Reads from the activity's own preferences, not getAudioPrefs; a missing entry scrolls to
     * position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(visibleIndex == -1) {
            visibleIndex = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Visibility is restored explicitly because the blinker may stop in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist isSamePlaylist as ours, whether it is playing,
     * paused or stopped.
     */
    private boolean isOwnPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime gate for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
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
     * A device reporting PHONE_TYPE_NONE counts as having no telephony; if no telephony manager is
     * returned the check assumes there is one.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType == TelephonyManager.PHONE_TYPE_NONE ? false : true);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before onCreateOptionsMenu has kept the refresh item, the request is only remembered, and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem == null) {
            startProgressWhenReady = true;
            return;
        }
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing unless the service holds our playlist. The title is written only while
     * trackTitleView is null, and the progress runnable is removed before it is posted again so
     * only one update chain runs.
     */
    private void updateFromService() {
        if (audioService != null) {
            if (isOwnPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String seekString = TimeFormatter.format(currentPosition);
                        setTimeText(seekString);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }

                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static loaded-playlist slot before the
     * SAVE request is started; completion returns as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null,
                this, Radio100500_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", Radio100500.PLAYLIST_NAME);
        Radio100500_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back through
     * getItemId; its group id picks the action. Track info is offered only when the row has an
     * item, and ringtone needs telephony too.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, 
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, 
                        R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100500_activity_title);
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
     * Returning from the write-settings screen replays the stored sound request only if writing is
     * now allowed and both pending values are still set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop act on whatever the service plays. Previous and next go to the service only
     * when it holds our playlist; otherwise only the local selection moves.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(TRACK_INDEX_KEY, playlist != null ? playlist
                        .getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE_KEY, 3);
                startService(intent);

                getEventName();

                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                startService(intent);

            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, reading the current one through getPlaylistMode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the mode counts as OFF,
            // so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode newMode = repeatMode;
            switch (repeatMode) {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();

        // An item id of -1 carries no row position, so the base class handles it.
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateTrackMenu: 1 to 3 reuse the REQUEST_CODE
        // values and 4 and 6 are fixed here. Groups 11 to 19 come from elsewhere and run on the
        // same position.
        switch (item.getGroupId()) {
        case 1: {
            if (!this.canSetRingtone) break;
            // Write-settings access is secured first; setAsSoundWithPermission then handles the
            // storage permission.
            if (canWriteSettings()) {
                setAsSoundWithPermission(REQUEST_CODE_RINGTONE, trackPosition);
            } else {
                requestWriteSettings(REQUEST_CODE_RINGTONE, trackPosition);
            }
            break;
        }
        case 2: {
            if (!this.canSetNotificationSound) break;
            if (canWriteSettings()) {
                setAsSoundWithPermission(REQUEST_CODE_NOTIFICATION, trackPosition);
            } else {
                requestWriteSettings(REQUEST_CODE_NOTIFICATION, trackPosition);
            }
            break;
        }
        case 3: {
            if (!this.canSetAlarmSound) break;
            if (canWriteSettings()) {
                setAsSoundWithPermission(REQUEST_CODE_ALARM, trackPosition);
            } else {
                requestWriteSettings(REQUEST_CODE_ALARM, trackPosition);
            }
            break;
        }
        case 4: {
            if (!this.canShare) break;
            Intent sendIntent = null;
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackPosition);
                if (audioItem != null) {
                    String trackDesc = buildListeningText(audioItem);
                    // Falls back to a listening_to text naming the station when the item gives no
                    // text.
                    String intentText = trackDesc.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                            : trackDesc;
                    sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", intentText);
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
            break;
        }
        case 6: {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackPosition);
                if (audioItem != null) {
                    // Remembering the item before showDialog is what makes onPrepareDialog start
                    // the lookup for it.
                    this.gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            break;
        }
        // Downloads the track and plays it when done: a play intent carrying index, player type,
        // playlist id, manager prefix, title and a pending reload intent is wrapped as a
        // PendingIntent and handed to the download, directly or through a DOWNLOAD intent.
        case 11: {
            if (playlist == null) {
                break;
            }
            AudioItem track = playlist.getItem(trackPosition);
            if (track == null || !track.isDownloadable() || (track.type.isLiveStream())) {
                break;
            }
            // A fresh request code per download keeps each PendingIntent distinct, because the
            // system reuses PendingIntents that share a request code and an equal intent.
            int id = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this,
                    AudioService.class);
            playIntent.putExtra(TRACK_INDEX_KEY, trackPosition);
            playIntent.putExtra(PLAYER_TYPE_KEY, 3);
            if (currentPlaylist != null) {
                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio100500_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
            }
            Intent loadIntent = Radio100500_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, id, playIntent, 0);
            if (autoPlayIntent != null) {
                if (cacheService != null) {
                    cacheService.downloadFile(track.uri, false, true,
                            autoPlayIntent);
                } else {
                    Intent intent = new Intent(
                                            "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                    AudioCacheService.class);
                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                    track.uri);
                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                    startService(intent);

                }
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
            }
            break;
        }
        // Plain download without autoplay; a service intent is built only when the cache service
        // is not bound.
        case 12: {
            if (playlist == null) {
                break;
            }
            AudioItem track = playlist.getItem(trackPosition);
            if (track == null || !track.isDownloadable() || (track.type.isLiveStream())) {
                break;
            }
            Intent cacheIntent = null;
            if (cacheService != null) {
                String uri = track.uri;
                cacheService.downloadFileDefault(uri);
            } else {
                cacheIntent = new Intent(
                                            "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                    AudioCacheService.class);
                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                        track.uri);
                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
            }
            if (cacheIntent != null) {
                startService(cacheIntent);
            }
            break;
        }
        case 13: {
            // Cancelling needs the bound cache service; without one the selection is consumed and
            // nothing happens.
            if (playlist == null || cacheService == null) {
                break;
            }
            AudioItem track = playlist.getItem(trackPosition);
            if (track != null) {
                String uri = track.uri;
                cacheService.cancelDownload(uri);
            }
            break;
        }
        case 14: 
        case 15: 
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pauses only when the service holds our playlist and this row is its current track; other
        // rows are ignored.
        case 16: {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                             playlist.isCurrentIndex(trackPosition) : false);
            if (!isCurrentTrack) {
                break;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
            startService(pauseIntent);

            break;
        }
        case 17: {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                            playlist.isCurrentIndex(trackPosition) : false);
            if (!isCurrentTrack) {
                break;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
            startService(stopIntent);

            break;
        }
        // Resets the row's cache size to 0. For the track being played the player is released
        // first, and the list is refreshed even if the cache service is not bound.
        case 18: {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean cacheChanged = false;
            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                            playlist.isCurrentIndex(trackPosition) : false);
            if (isCurrentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.releasePlayer();
                if (cacheService != null) {
                    cacheService
                            .setCacheSize(playlist.getUri(trackPosition), 0);
                }
                cacheChanged = true;
            } else {
                if (cacheService != null) {
                    cacheService
                            .setCacheSize(playlist.getUri(trackPosition), 0);
                    cacheChanged = true;
                }
            }
            if (cacheChanged) {
                RecyclerView.Adapter adapter = playlistView
                                                                    .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            break;
        }
        // Deletes the cached file directly through the bound service, or through a DELETE intent
        // when it is not bound.
        case 19: {
            if (playlist == null) {
                break;
            }
            AudioItem track = playlist.getItem(trackPosition);
            if (track == null) {
                break;
            }
            Intent deleteIntent = null;
            if (cacheService != null) {
                String uri = track.uri;
                cacheService.deleteCacheFile(uri);
            } else {
                deleteIntent = new Intent(
                                            "com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                    AudioCacheService.class);
                deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                                      track.uri);
            }
            if (deleteIntent != null) {
                startService(deleteIntent);
            }
            break;
        }
        // Every case above that breaks out returns true, so the selection counts as handled even
        // when a guard stopped the action.
        default: {
            return super.onContextItemSelected(item);
        }
            
        }
        return true;
    }

    /**
     * Order matters: the controls are inflated before the buttons are looked up, and the saved
     * state is restored before the playlist source is chosen, because the track info flags decide
     * the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100500_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A lookup still in flight counts as pending track info too, so the playlist load
            // below does not use its usual maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Bundle keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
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
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a recreation with a bundle, or a
        // launch with "fromNotification" set, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is still loading or expanding no new request is made; its result
        // arrives through the playlist broadcast.
        if (!Radio100500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100500_track_types,
                    R.array.Radio100500_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of one day while the track info dialog is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built right away from the resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Radio100500_track_files,
                        R.array.Radio100500_track_titles,
                        R.array.Radio100500_track_descriptions,
                        R.array.Radio100500_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100500_track_types, R.array.Radio100500_track_files);
            }
            if (Radio100500_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is recorded once per creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress dialog
     * cancels the running lookup and removes the dialog so it is rebuilt next time; with no task
     * running the cancel changes no state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a refresh animation
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and dropping the service reference keep late callbacks from acting
        // on this instance's lookup or service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding. Repeat items count as handled only with a
     * playlist. The shuffle items change the mode but still pass the item on to the base class.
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
                saveListState();
                expandPlaylist();
                getEventName();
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
            // With a track in the service, shares the now-playing text unless it equals no_track,
            // plus the uri for remote items; otherwise the playlist's current item. An empty
            // result falls back to the station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String intentText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", intentText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
     * Saves the list position so restoreListScroll can reopen at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * The info dialog is filled from the trackInfo fields. For the progress dialog the lookup
     * starts here: live streams use StreamInfoTask unless the URL last failed, assets use
     * AssetInfoTask on an opened file descriptor, and everything else uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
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
                            // Posted so the scroll runs after the dialog's layout, when the
                            // content height is known.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                            @Override
                            public void onResult(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 mark the URL as bad; other codes
                                // leave it free for another lookup.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The URL failed before, so the dialog opens at once with the empty metadata
                    // and no lookup.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result keeps the item's own title and leaves artist, album and
                        // year empty.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                        // Example: folder "Radio100500/radio_playlist_1" and uri "a.mp3" give
                        // "Radio100500/radio_playlist_1/a.mp3"; a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask uriTask = new RemoteInfoTask(listener);
                infoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to query, the progress dialog is removed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        Toast.makeText(Radio100500.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Shows the heading, divider and text of one dialog section when the value is non-empty and
     * hides all three otherwise.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant performs the pending sound request; a denial or an empty result array does nothing.
     * The pending values are cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: EXPANDED expands again, SAVED reloads with a
     * one-day maximum age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100500_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is saved only while the info dialog is shown; otherwise the key is absent and
        // onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding happens only when neither bound nor already binding. The closing updateFromService
     * does nothing until a service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves expandable playlists on leaving unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio100500_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // Cached views are dropped so they are looked up again after the next start, and the
        // dropped title view lets updateFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Empty override, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout for this screen.
     */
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
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's one and
     * is handed to the service; a missing saved playlist triggers an expansion; expand errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // This is decided before playlist is replaced, because isSamePlaylist would otherwise
                // compare against the new list. A service without any playlist counts as ours.
                boolean servicePlaylistIsCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistIsCurrent = true;
                }

                // Every loaded playlist starts with repeat OFF, while the shuffle mode carries
                // over from the current playlist or service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100500_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: hand to the service with position kept, refresh the list (which may
                    // autoplay), save, then force the new list onto a service that held ours or
                    // none.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();

                    if (audioService != null && isOwnPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No saved playlist was usable, so it is rebuilt by expanding the resources.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean servicePlaylistIsCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistIsCurrent = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Not saved here, because the expand request already asked the manager to save
                // after expanding.
                Playlist expandedPlaylist = Radio100500_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();

            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                return;

            } else if (PLAYLIST_MANAGER_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a string that matches no PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Broadcasts are ignored unless the service holds our playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isOwnPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                // Enum.valueOf fails on a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                if (state == AudioService.PlaybackState.Playing) {
                    updateFromService();
                    updatePlayPauseButtons(true);
                    stopBlinking();

                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    startBlinking();
                    
                } else if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                    }
                }

                // Redrawn after every state change so rows can show the new playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String seekString = TimeFormatter.format(currentPosition);
                    setTimeText(seekString);
                } else {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    String seekString = TimeFormatter.format(currentPosition);
                    setTimeText(seekString);
                }

            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; a non-empty text while the service is
                // stopped and the title is not no_track blanks the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // Errors are shown in the track title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Dereferenced without a null check in doInBackground and onPostExecute, so it has to be
         * set before the task runs.
         */
        Radio100500 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean result = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistContainsServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The empty item stands in when the service plays another playlist, so
                    // isSameAs has something to compare against.
                    AudioItem serviceItem = (playlistContainsServicePlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    // Checking isCancelled in the loop condition lets the cancel in onStop end the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean itemIsServiceItem = item.isSameAs(serviceItem);
                        if (owner.cacheService.isCacheItemAvailable(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean diskFileExists = cacheEnabled && owner.isCachedOnDisk(cacheItem.fileName);
                                if (!diskFileExists) {
                                    owner.cacheService.setCacheItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean diskFileExists = cacheEnabled && owner.isCachedOnDisk(cacheItem.fileName);
                                if (diskFileExists) {
                                    owner.cacheService.setCacheItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // Read from the entry fetched at the start of this iteration, not
                            // re-fetched after the updates above.
                            CacheItem.CacheState cs = cacheItem.state;
                            if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFileDefault(item.uri);
                                }
                            } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                    && (!playlistContainsServicePlaylist || !itemIsServiceItem)) {
                                owner.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        if (playlistContainsServicePlaylist && itemIsServiceItem) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A stopped service gets no state update for its current item.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setCacheItemStatus(uri, newState);
                            result = true;
                        }
                    }
                } else {
                    // Without a playback service only the pinned and downloaded flags are brought
                    // in line with the disk.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (owner.cacheService.isCacheItemAvailable(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && owner.isCachedOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setCacheItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.isCachedOnDisk(cacheItem.fileName)) {
                                    owner.cacheService.setCacheItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object obj) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
