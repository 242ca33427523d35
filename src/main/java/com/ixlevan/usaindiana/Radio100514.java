/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, keeping the list, the control buttons, the time display and the track title in
 * step with what the service reports. onStart binds the service and registers three local
 * broadcast receivers; onStop saves, unbinds and unregisters them, so receivers and service
 * callbacks only run between the two. The shared playlist field is filled either straight from
 * resource arrays in onCreate, or by the playlist manager service, which loads a saved JSON file
 * or expands the resources and then broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED. Each new
 * playlist is reconciled with the service's own list, handed to the adapter, and may trigger a
 * one-time auto-play. Context-menu and options-menu actions send intents for playback, caching,
 * sharing, setting ringtones after permission checks, and showing track info dialogs whose state
 * is carried across recreation in the saved-instance bundle.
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

public class Radio100514 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls panel.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through StationNames; the share actions use it to name the
     * station when no track text is available.
     */
    int stationId = -1;
    /**
     * Set when playerConnection connects and left null until then, so every use below checks it
     * first; a disconnect clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection is currently connected; the disconnect callback resets it.
     */
    private boolean cacheBound;

    // Broadcast manager and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, which keeps a second onStart from
     * registering a duplicate receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Follows the same create-in-onStart, clear-in-onStop cycle as audioReceiver, for the results
     * that SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the load, save, expand and error broadcasts from the playlist manager service; it
     * is registered and cleared together with the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation pass; onStop cancels it with interruption and drops the
     * reference so its results are not applied to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog variables.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; onSaveInstanceState reads it
     * from the live dialog and onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2 (track info). They are filled by showTrackInfo or
     * the TrackInfoCallback, then read in onPrepareDialog, where an empty or null field hides its
     * whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up; it is saved as a
     * parcelable, so a recreated activity knows a lookup was in flight and onCreate loads the
     * playlist fresh.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup; the progress dialog's cancel listener cancels it, and showTrackInfo and
     * the info callback clear it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose lookup failed with code -3 or -1; hasNewHtml compares
     * against it so the same stream is not looked up again. It is volatile because the lookup
     * callback writes it, and it is saved in the instance bundle.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track list must be expanded by the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it is consumed (set
     * false) by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and a service.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate; playTrack and the receivers call recyclerView.getAdapter() without a
     * null check, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Musicplayer variables.
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be showing; the dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no pending request; 1, 2 and 3 stand for ringtone, notification and alarm, matching
     * the switches in setSoundWithPermission and onRequestPermissionsResult, and the same value
     * doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index that goes with pendingRingtoneType; the two are set and reset together so a
     * later permission result knows which track to use.
     */
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences, so this default applies only until the first
     * start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder pendingLoader;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of one that is
     * still showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both theme colours are replaced by applyThemeColors during onCreate and again when the
     * toolbar swatch is ready.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound says a connection is live; bindRequested stops onStart and playTrack from
     * calling bindService again while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the handling in
     * onContextItemSelected, so a group is acted on only when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    // Blink state of the time display.
    private boolean blinkVisible = false;

    /**
     * Looked up lazily only when a Stopped state arrives, and cleared in onStop; while it is null,
     * progress goes only to the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing, so it can be
     * saved and restored and compared with the "no track" string.
     */
    private String statusText;
    /**
     * Created on the thread that constructs the activity and used to post dialog work from lookup
     * callbacks onto that thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * priority over autoPlayOnLoad and is cleared after one attempt.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Binds the activity to AudioService; connecting reconciles the two playlists and performs any
     * pending auto-play, and disconnecting only marks the connection as gone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // The binder carries a reference to the service instead of the service itself; the
            // reference's get() result is checked for null below before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            AudioService.PlaybackState state;

            // Safe to call before reconciliation because refreshPlaybackUi returns early unless
            // the service is already playing this activity's playlist.
            refreshPlaybackUi();

            // In case activity isn't paused when we initially try to start blinking.
            if (audioService != null) {
                // The time display blinks only when the paused service is on this activity's
                // playlist; if it is paused on another station's list, the display stays steady.
                if (isPlayingThisPlaylist()) {
                    state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. When the service already holds a non-empty list that
            // isSamePlaylist as ours, the activity adopts the service's instance, keeping its
            // current index and state, and shows it in the adapter. When the service has no list
            // or an empty one, ours is handed over. A different non-empty list in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                final Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio100514.this.playlist.isSamePlaylist(playlist)) {
                        Radio100514.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio100514.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The service counts as idle when it is stopped, or paused on another playlist.
                // Example: paused on another station means idle is true and auto-play proceeds,
                // while paused on this list means idle is false, so a pause the user chose is not
                // overridden.
                final boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !Radio100514.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both auto-play flags are cleared whether or not playback started, so connecting
                // again later does not replay the launch request.
                if (pendingAutoPlayIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(pendingAutoPlayIndex);
                    }
                    pendingAutoPlayIndex = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoPlayOnLoad = false;
                    }
                }

            }
        }

        // Only the flag is reset; audioService keeps pointing at the old instance, and onStop
        // skips unbinding once serviceBound is false.
        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; on connect it points the service at a working cache
     * file and starts merging this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current file must be set before the merge loader starts, because the loader
            // merges into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            cacheBound = false;
            // Any loader handle held for the cache service is dropped with the connection.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it; starting from false, the first
            // tick hides the time and the next shows it, so it alternates for as long as the
            // blinker runs.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and writes it to the seek bar and time text, then reposts itself
     * 1000 ms later while the service reports playing; once playback stops, the chain ends on its
     * own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int progress;

                if (seekBar != null) {
                    progress = audioService.getPosition();
                    // -1 from getPosition means there is no position yet; the seek bar still
                    // receives -1, but the text shows "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The chain is posted on the seek bar when one exists and on the time view
                    // otherwise, matching the branch taken.
                    if (audioService.isPlaying()) {
                        // Keep progress indicator updated.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view.
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep progress indicator updated.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title, it gives "title (artist, album, year)" using
     * only the non-empty parts, adds the URI for remote items, and falls back to the URI when
     * there is no title. Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a
     * remote item with only a title gives "Song" plus a space and its URI. A null item passes an
     * empty string into the listening_to format.
     */
    private String formatNowPlaying(final AudioItem item) {
        String result = "";
        String whatsNow = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Put together what's currently playing.
                final String trackTitle = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // hasAnything decides whether the parenthesised part is added; the branches below
                // join present parts with ", " so no leading or trailing comma appears.
                boolean hasArtistAlbum = hasArtist || hasAlbum;
                boolean hasAnything = hasArtistAlbum || hasYear;
                whatsNow = trackTitle;
                if (hasAnything) {
                    whatsNow += " (";
                    if (hasArtist) {
                        whatsNow += artist;
                        if (hasAlbum) {
                            whatsNow += ", " + album;
                        }
                        if (hasYear) {
                            whatsNow += ", " + year;
                        }
                    } else if (hasAlbum) {
                        whatsNow += album;
                        if (hasYear) {
                            whatsNow += ", " + year;
                        }
                    } else if (hasYear) {
                        whatsNow += year;
                    }
                    whatsNow += ")";
                }
                // Remote items also carry their URI so the shared text points at the stream.
                if (item.isRemote()) {
                    if (whatsNow.length() > 0) {
                        whatsNow += " ";
                    }
                    whatsNow += item.uri;
                }
            } else {
                final String whatsPlaying = item.uri;
                if (whatsPlaying != null && whatsPlaying.length() > 0) {
                    whatsNow = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format, even when whatsNow is empty.
        result = getString(R.string.listening_to, whatsNow);
        return result;
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage write
     * permission is held. Types 1, 2 and 3 map to the RingtoneManager types. When permission is
     * missing, the type is used as the request code so onRequestPermissionsResult can map the
     * answer back; the pending fields carry the track index across the asynchronous answer.
     */
    private void setSoundWithPermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the rationale should be shown, the request is delayed until the user agrees in
            // the explanation dialog; declining or dismissing it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If we get here, the user has previously turned permission down,
                // so we display an AlertDialog explaining the request.
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive return code means user wants to try again.
                                        ActivityCompat.requestPermissions(Radio100514.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative return code means user is not going to do this.
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    // Any other button index is treated as a decline.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel return code means user is not going to do this.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // If we get here, the user has not previously turned permission down.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission so run the actual call for the assigned type.
            switch (ringtoneType) {
                // Permission is already held, so the sound is set right away and the pending
                // request is cleared below; other type values do nothing.
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    // Note: Does not call saveScrollPosition() - make sure to do that before this if the
    // data refresh necessitates it.
    private void loadPlaylistFile(final long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.LOAD", null, this, Radio100514_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100514_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Shows the track info dialog for the item, adding stream metadata when available.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo;

                    // TrackInfo2.empty() is compared by identity and marks "no stream info", so
                    // only a real result adds the song title and the stream details block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String title = info.getSongTitle();
                        String eol = System.getProperty("line.separator");

                        // A non-empty stream song title is placed under the item title, separated
                        // by two platform line separators.
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate; the last line
                        // has no trailing separator.
                        shoutcastInfo = "";
                        shoutcastInfo += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Clear the fields we won't use in case previously set.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // This helper shows an AlertDialog for a permission request.
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final Radio100514 activity = this;

        new android.support.v7.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play when mode is true, and the reverse otherwise. A true mode is kept
     * only if the service is playing this activity's playlist; for example, when the service plays
     * another station, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean mode) {
        if (mode) {
            mode = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Helper to determine if we should do a new update.
    private boolean hasNewHtml(final String html) {
        if (html != null && !html.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    // Asks the user to grant WRITE_SETTINGS on the system settings screen.
    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Positive return code means user wants to try again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative return code means user is not going to do this.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel return code means user is not going to do this.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        Radio100514 activity = this;

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without the view makes this a no-op.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A parameter of -1 means "derive from the toolbar theme's primary colour"; if the theme
     * attribute does not resolve, themeColor keeps its previous value. The accent is then computed
     * from the same theme with themeColor as fallback, and the panel controls are tinted with
     * themeColor. onCreate passes -1 and onToolbarSwatchReady passes the swatch accent.
     */
    private void applyThemeColors(int themeColorParam) {
        Radio100514 activity = this;

        if (themeColorParam == -1) {
            int themeRes = ThemeUtils.resolveAttr(activity, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColorParam = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(activity, themeRes));
                themeColor = themeColorParam;
            }
        } else {
            themeColor = themeColorParam;
        }
        themeAccentColor = themeColor;

        // Let the toolbar theme derive the accent color.
        int themeRes = ThemeUtils.resolveAttr(activity, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(activity, themeRes), themeColor);
        }

        // Controls in music panel.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows its own toast. When all pass, the item, its folder and the type go to
     * SetRingtoneService, which reports through broadcasts to SetRingtoneReceiver.
     */
    private void setSoundFromItem(final int itemIndex, final int ringtoneType) {
        Radio100514 activity = this;
        AudioItem item;

        final boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(activity,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // We're trying to set the ringtone. If we're a Wifi-only device,
                        // and therefore not a phone with a ringer, show a toast.
                        if (!isPhoneAvailable()) {
                            // Only the ringtone type is blocked on a device without a phone;
                            // notification and alarm sounds still proceed.
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(activity,
                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent intent = new Intent(activity, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        activity.startService(intent);
                    }
                } else {
                    Toast.makeText(activity,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the "no
     * track" checks still see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index first, takes the item from the adapter, and only with an
     * item and a service sends the play action with the track index. Clearing trackTitleView makes
     * refreshPlaybackUi look the view up again and fetch fresh now-playing text. When not bound,
     * the same intent is used to bind, and onServiceConnected refreshes the UI instead.
     */
    private void playTrack(final int itemIndex) {
        Radio100514 activity = this;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Gives the display name of a RingtoneManager sound type for toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int type) {
        Radio100514 activity = this;
        String name = "";
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        name = activity.getString(id);

        return name;
    }

    /**
     * Returns "radio_event"; the call sites use it alongside the analytics title.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this activity's key, source, shuffle mode, repeat OFF and
     * owner class, stores it as the playlist manager's current playlist, and sends EXPAND with the
     * resource array ids. The manager fills the list, saves it to the JSON file and broadcasts
     * PLAYLIST_EXPANDED, whose handler hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100514_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100514/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The skeleton must be stored before the service starts, because the manager reads its
        // current playlist when handling EXPAND.
        Radio100514_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100514_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100514_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100514_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100514_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100514_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position and tries a pending auto-play. When the playlist or service is
     * still missing, the auto-play flags are left untouched so onServiceConnected can act on them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100514);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore whatever scroll position we last had.
        restoreScrollPosition();

        // Auto-play a pending track if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // The auto-play rule matches onServiceConnected: play only when the service is
            // stopped, or paused on a different playlist.
            final Playlist serviceList = playlist;

            if (pendingAutoPlayIndex >= 0) {
                boolean servicePlaying = serviceList.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                // With no pending index and no launch auto-play, there is nothing to start.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean servicePlaying = serviceList.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(0);
                }
            }
            // Consumed here so a later refresh does not start playback again.
            autoPlayOnLoad = false;
        }
    }

    /**
     * Shared preference file holding the REPEAT_MODE and PLAYLIST_MODE values; it is separate from
     * getPreferences, which holds this activity's scroll and track position.
     */
    private SharedPreferences getPrefs() {
       return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode from the activity's playlist first, then the service, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // Helper to restore position in the track list after suspend and resume.
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Helper to save list position (top row) for restoration later.
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                // No completely visible item.
                firstVisiblePosition = 0;
            }

            // Save scroll position to shared preferences:
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * The gate for most UI updates: true only when both the service and playlist exist and the
     * service's playlist isSamePlaylist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ---------------------------------------------------------------
    // API 23 support helpers
    // ---------------------------------------------------------------

    // Helper to decide if we can write settings.
    // This only started being an issue in API 23.
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Helper to see if the device has a phone.
    private boolean isPhoneAvailable() {
        boolean isPhone = false;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ----------------------------------------------
    // END OF API 23 SUPPORT HELPERS
    // ----------------------------------------------

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request so a later menu creation does not start progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns at once unless the service is playing this activity's playlist. The title is fetched
     * from the service only when trackTitleView is null, which happens after onStop or playTrack,
     * so text set by broadcasts is otherwise kept. Removing the updater before reposting keeps a
     * single polling chain.
     */
    private void refreshPlaybackUi() {
        int progress;

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            progress = audioService.getPosition();
            // A -1 position shows "0:00".
            setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
            // Each call replaces any pending progressUpdater with one 1000 ms later, and it
            // reschedules itself from there.
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Reset progress updater.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            // With no track loaded the time resets, but the buttons below still follow the
            // service's playing flag.
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the playlist as the manager's current playlist before starting SAVE, because the
     * manager writes that object to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100514.PlaylistManager.action.SAVE", null,
                this, Radio100514_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100514_playlist.json");
        Radio100514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's playlist position in step with a newly loaded playlist, then hands it to the service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the search below replaces it, giving
                    // -1 when there is no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carrying the playback state over lets the list rows show whether the current
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Helper to set repeat mode in the playlist, service, and prefs.
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Helper to set shuffle mode in the playlist, service, and prefs.
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ---------------------------------------------------------------
    // PLAYLIST ADAPTER CALLBACKS
    // ---------------------------------------------------------------

    @Override
    public final void onItemClick(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int itemIndex) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    // ---------------------------------------------------------------
    // ANDROMOACTIVITY OVERRIDES
    // ---------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so navigation targets can change
        // without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        Radio100514 activity = this;
        return parentResolver.isReachable(activity, "material");
    }

    @Override
    protected void setContentView() {
        // audio_main holds the views that onCreate looks up, including the music_controls stub and
        // the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded into the same content ad layout that onCreate fills.
        super.onDelayedAdLoad();
        Radio100514 activity = this;
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(activity, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Match the music panel background to the toolbar swatch.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    // On restart, an expandable playlist is re-expanded or reloaded depending on its status.
    @Override
    protected void onRestart() {
        super.onRestart();

        Radio100514 activity = this;

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio100514_PlaylistManager.getStatus(activity);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Nothing to do.
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Track whether we are retaining the instance across a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // What needs to happen to properly preserve state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the pending track info request.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up service receiver.
        if (audioReceiver == null) {
            IntentFilter searchFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            searchFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            searchFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            searchFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            searchFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            searchFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, searchFilter);
            }
        }

        // Set up setringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter searchFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            searchFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            searchFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, searchFilter);
            }
        }

        // Set up playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter searchFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            searchFilter.addAction("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            searchFilter.addAction("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            searchFilter.addAction("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            searchFilter.addAction("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.ERROR");
            searchFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, searchFilter);
            }
        }

        // This can only update the UI if the service connected earlier; otherwise
        // onServiceConnected does it later.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Radio100514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel cache sync, if present.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // These UI elements are looked up again at point of use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Radio100514 activity = this;

        // Set up broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100514_activity_title);

        // With NO_ID the inflated root keeps whatever id radio_controls gives it instead of taking
        // the stub's id; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find and hook up play controls.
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


        // Set up RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;

        // The station id is resolved once and kept for the activity's lifetime.
        if (stationId == -1) {
            stationId = StationNames.getStationId(activity);
        }

        // Restores the track-info dialog, the refresh flags and the status text; needTrackInfo
        // records that a lookup was pending when the old instance went away.
        if (savedInstanceState != null) {
            // Restore track info state here.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = (pendingTrack != null);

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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we're starting due to launch from a notification - only auto-play if this is not
        // a launch from a notification.
        boolean auto = false;
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launch auto-play is only for a fresh start that is not from a notification, but a
        // notification intent with an "AutoPlayTrack" index still sets pendingAutoPlayIndex, which
        // is honoured on its own.
        if (savedInstanceState == null && !fromNotification) {
            auto = true;
        }

        autoPlayOnLoad = auto;

        // If we aren't loading via PlaylistManager, try to either load the serialized
        // playlist or build the playlist now.
        if (!Radio100514_PlaylistManager.isLoadingOrExpanding(activity)) {

            // A saved playlist is reused for up to one day, unless track info is being restored.
            playlistExpandable = Playlist.isExpandable(activity, R.array.Radio100514_track_types, R.array.Radio100514_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A max age of 0 forces a fresh load while track info is shown or pending;
                // otherwise a saved file up to one day old is reused.
                boolean info = !showingTrackInfo && !needTrackInfo;
                loadPlaylistFile(info ? 86400000L : 0L);
            } else {
                // Not an expandable list - build and populate it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100514/radio_playlist_14";
                expander = expander.withResources(activity, R.array.Radio100514_track_files, R.array.Radio100514_track_titles, R.array.Radio100514_track_descriptions, R.array.Radio100514_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // If we're on the initial startup, flag this playlist as being expandable.

            if (savedInstanceState == null) {
                // Only on the first start; after recreation these flags come from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(activity, R.array.Radio100514_track_types, R.array.Radio100514_track_files);
            }

            // If we are already expanding, show the refresh progress again.
            if (Radio100514_PlaylistManager.isExpanding(activity)) {
                showRefreshProgress();
            }
        }

        // Set volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(activity, adLayout);

        // Remember the current rotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Radio100514 activity = this;
        AudioItem audioItem;
        Intent intent = null;

        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound-setting actions first make sure system settings can be written, then check
                // storage permission; either step can pause for the user and resume through the
                // pending fields.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;

            // Shares the formatted text for the chosen track through ACTION_SEND, falling back to
            // the station name when the text is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            String trackTitle = formatNowPlaying(item2);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(
                                        R.string.listening_to,
                                        StationNames.getName(activity, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(activity,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the actual
            // lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play: a PLAY intent carrying the track index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file is wrapped in a
            // PendingIntent. The cache service fires it once the file is present, or at once if it
            // is already cached.
            case 11:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads waiting at the same time do not match and overwrite each
                        // other.
                        final int requestId = IdGenerator.next();
                        final Playlist tempPlaylist = playlist;
                        final String displayTitle = item2.title;

                        // Construct the "play now" intent, sent once the file is available.
                        Intent intent2 = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, activity, AudioService.class);
                        intent2.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemIndex);
                        intent2.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            intent2.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent2.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100514_PlaylistManager.getActionPrefix());
                        if (displayTitle != null && !displayTitle.isEmpty()) {
                            intent2.putExtra("com.ixlevan.usaindiana.extra.TITLE", displayTitle);
                        }

                        // Let the service load the playlist before playing.
                        Intent notifyIntent = Radio100514_PlaylistManager.createLoadIntent(activity, "Radio100514_playlist.json");
                        intent2.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, IdGenerator.next(), notifyIntent, 0));

                        final PendingIntent playNotice = PendingIntent.getService(activity, requestId, intent2, 0);

                        // Download the file - if file already present, play immediately.
                        if (playNotice != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri, false, true, playNotice);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playNotice);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(activity, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with no playback afterwards; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFileDefault(item2.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemIndex);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, activity, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Removes a track from the cache. If it is the one playing here, the player is
            // released first; the cache size is then set to 0 and the list redrawn so the row
            // shows the change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;
                    // If the item is playing, stop playback before removing it from the cache.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemIndex), 0);
                        }
                        refreshUi = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemIndex), 0);
                            refreshUi = true;
                        }
                    }
                    if (refreshUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item2.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // The refresh action is only kept when the playlist can be refreshed.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a lookup is in flight; removing the
                        // dialog makes the next show create a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Radio100514 activity = this;
        boolean isHandled = false;
        Intent intent = null;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_LONG).show();

                isHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // Share text priority: the service's now-playing text when a track is loaded (skipping
            // the "no track" string) plus the URI of a remote item; otherwise the playlist's
            // current item; finally the station name.
            case R.id.share:
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(
                            R.string.listening_to,
                            StationNames.getName(activity, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);

                isHandled = true;
                break;

            // Stop is sent as a service intent rather than a direct call, so the service handles
            // it like the notification and panel controls.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, activity, audioService.getClass()));
                }

                isHandled = true;
                break;

            default:
                break;
        }

        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onClick(final View view) {
        Radio100514 activity = this;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, activity, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, activity, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Try to play next item.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, activity, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE using the effective mode from
                // getPlaylistMode, and shows a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                // playlist it starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Start fetching track info for the pending item.
                final AudioItem pending = pendingTrack;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        // A stream whose URL last failed skips the network lookup and shows the
                        // dialog without stream details.
                        if (hasNewHtml(pending.uri)) {
                            pendingTrack = pending;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 record the URL, so other failures are
                                    // retried on the next request.
                                    if (code == -3 || code == -1) {
                                        lastHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, TrackInfo2.empty());
                        }
                        break;
                    }
                    pendingTrack = pending;
                    // Shared by the asset and remote lookups; artist, album and year become empty
                    // strings when no info arrives, which hides their sections.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            trackInfoTitle = pending.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = pending.uri;
                            // The asset path is folder plus "/" plus the item URI; for example,
                            // folder "Radio100514/radio_playlist_14" and URI "a.mp3" give
                            // "Radio100514/radio_playlist_14/a.mp3". An empty folder uses the URI
                            // alone.
                            String folder = playlist != null ? playlist.folder : "Radio100514/radio_playlist_14";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears without
                            // tag data; it is posted because this runs while the progress dialog
                            // is being prepared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pending, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{pending.uri});
                    break;
                }
                // With no pending track, the progress dialog is removed and a toast shown. Both are
                // posted so they happen after preparation completes.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio100514.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

            // Fills dialog 2 from the trackInfo fields; each section's heading, divider and text
            // are shown together or hidden together depending on whether the field is non-empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the "no title" string instead of a blank line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    // Returning from the WRITE_SETTINGS screen (request code 50).
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------
    // END OF ANDROMOACTIVITY OVERRIDES
    // ---------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlists delivered by the playlist manager service: LOADED and EXPANDED replace the
     * activity's playlist, NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING
     * hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Radio100514 activity = Radio100514.this;

            final String action = intent.getAction();
            boolean autoPlay;
            Playlist loadedPlaylist;

            if ("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the field is replaced, so isSamePlaylist compares with the
                // list that was shown. It is also true when the service has no playlist.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, and shuffle is read before the field is replaced, so the
                // previous list's mode carries over.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                loadedPlaylist = Radio100514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The order matters: sync with the service before redrawing so the adapter
                    // shows the service's position, then save the reconciled list back to the
                    // file.
                    activity.syncServicePlaylist(playlist);
                    activity.refreshPlaylistView();
                    activity.savePlaylistFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we have no saved file, expand the playlist.
                activity.expandPlaylist();

            } else if ("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving, since expansion already saved the file, and
                // with progress hidden even when no playlist arrived.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                loadedPlaylist = Radio100514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    activity.syncServicePlaylist(playlist);
                    activity.refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                activity.hideRefreshProgress();

            } else if ("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaindiana.Radio100514.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the status extra to name a PlaylistStatus constant exactly.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the player UI from AudioService broadcasts; everything is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing resets the time and shows pause, Playing starts polling through
                // refreshPlaybackUi, Paused shows play and blinks, and Stopped resets position and
                // title. In every case the list is redrawn afterwards so the rows reflect the new
                // state.
                switch (state) {
                    case Preparing:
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
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the "no track"
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0.
                final int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string. A real text arriving while the
                // service is stopped and a real title is shown is blanked instead; for example,
                // stopped with "Song" shown gives "".
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // Service error messages replace the track title.
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with files on disk and with
     * the service's playback state, one playlist item at a time, and returns whether anything
     * changed. The activity field must be set before execute, and the loop checks isCancelled
     * before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100514 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            int count, i;
            String downloadId;
            boolean cacheEnabled, queueDownloads;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            AudioItem audioItem, currentItem;
            boolean changed = false;
            boolean servicePlaylist = false;
            File file;

            // Nothing to reconcile without both a playlist and the cache service, so it reports no
            // change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            cacheEnabled = CachePrefs.isCacheEnabled();
            queueDownloads = CachePrefs.isAutoDownloadEnabled();

            // If a current track context exists, get it.
            if (activity.audioService != null) {
                // When the service is on another playlist, the comparison item is
                // AudioItem.empty(), and servicePlaylist is false, so the current-track branches
                // below are skipped.
                servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                count = activity.playlist.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        downloadId = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        // Bring the cache entry in line with the files actually present.
                        if (activity.audioCacheService.isCacheItemAvailable(downloadId)) {
                            cacheItem = activity.audioCacheService.getCacheItem(downloadId);
                            // Pinned entries whose file is gone, or whose file path cannot be
                            // formed because caching is off or there is no name, lose their pin.
                            // Unpinned DOWNLOADED entries are pinned if the file exists and reset
                            // to NONE if it does not.
                            if (cacheItem.pinned) {
                                file = null;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                }
                                if (file == null || !file.exists()) {
                                    activity.audioCacheService.setCacheItemFlag(downloadId, false);
                                    changed = true;
                                }

                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    file = null;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    }
                                    if (file != null && file.exists()) {
                                        activity.audioCacheService.setCacheItemFlag(downloadId, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            cacheState = cacheItem.state;

                            // Unless a queued download should start, a PLAYING or STREAMING entry
                            // that is not the service's current track is reset to STOPPED; a
                            // queued, downloadable, non-live item is downloaded.
                            if (!queueDownloads || cacheState != CacheItem.CacheState.QUEUED) {

                                // A playing or streaming entry that isn't the current track is reset to stopped.
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else {

                                // If we have a queued download and downloads are queued, start that download.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFileDefault(audioItem.uri);
                                }
                            }
                        }

                        // Reflect the current playback state of this item in the cache.
                        if (servicePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                // Without the audio service, only bring cache entries in line with the files present.
                count = activity.playlist.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        downloadId = audioItem.uri;
                        if (activity.audioCacheService.isCacheItemAvailable(downloadId)) {
                            cacheItem = activity.audioCacheService.getCacheItem(downloadId);
                            if (cacheItem.pinned) {
                                file = null;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                }
                                if (file == null || !file.exists()) {
                                    activity.audioCacheService.setCacheItemFlag(downloadId, false);
                                changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    file = null;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    }
                                    if (file != null && file.exists()) {
                                        activity.audioCacheService.setCacheItemFlag(downloadId, true);
                                    } else {
                                        activity.audioCacheService.setCacheItemStatus(downloadId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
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

        /**
         * The list is redrawn only for a completed pass that changed something and while the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(final Object changedObj) {
            Boolean changed = (Boolean) changedObj;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
