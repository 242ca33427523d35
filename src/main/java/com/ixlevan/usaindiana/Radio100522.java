/*
 * Shows one radio playlist in a RecyclerView with transport controls and drives the separate
 * AudioService by sending it action intents, while a binding supplies the service's state to the
 * UI. The playlist is either built from array resources or, when expandable, loaded, expanded and
 * saved by Radio100522_PlaylistManager, which returns it through a static shared slot and a local
 * broadcast. Player broadcasts update the title, time and buttons, and a one-second runnable polls
 * the position while playing. Row menus offer track info fetched in background tasks, sharing, and
 * ringtone setting behind a permission flow. Receivers and the binding live from onStart to
 * onStop.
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
import java.lang.ref.WeakReference;

/**
 * Implements the click listener for the transport buttons and the adapter's row-click and row-menu
 * callbacks. refreshPlaylistAdapter hands this activity to the PlaylistAdapter it creates.
 */
public class Radio100522 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance shares one checker. isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the colour is not -1, and then painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Each id branch returns once it is handled, so one click runs one action. Play hands this
     * playlist to the service before sending the play intent, so the TRACK_INDEX extra refers to
     * this playlist. Previous and next go through the service only when it already holds this
     * playlist. Otherwise only the local cursor moves and the list redraws, so the highlighted row
     * changes without any sound. Shuffle and repeat toggle modes that setPlaylistMode and
     * setRepeatMode also persist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                // start playback of the current track of this playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist yet the intent carries index 0. With a playlist it carries
                    // the current index, which previous and next may have moved without playing
                    // anything.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra(TRACK_INDEX, track);
                    intent.putExtra(PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                // if this playlist is playing, tell the service to go to the prev track (if any)
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // move the playlist back, but DO NOT play the track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                // if this playlist is playing, tell the service to go to the next track (if any)
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // move the playlist forward, but DO NOT play the track
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // getPlaylistMode reads the local playlist first, then the service, then falls back to
            // SEQUENTIAL. With neither present, the first tap therefore turns shuffle on and shows
            // the shuffle-on toast.
            if (id == R.id.indicator_shuffle) {
                // alternate between shuffle and sequential playback
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // alternate between repeat modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the track name as the title followed, in parentheses and separated by commas, by
     * whichever of album, artist and year are non-empty. For title "Song", an empty album, artist
     * "A" and year "1999" it gives "Song (A, 1999)". With none of the three it stays "Song".
     * Without a title the bare uri is used. With no title and no uri the name stays empty and is
     * still passed through the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if ((title != null) && (title.length() > 0)) {
                trackName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }
                    trackName += ")";
                }
                // Only items with a title reach this append. For an item without a title the uri
                // is already the whole name, so it is not added twice.
                boolean isPodcast = item.isRemote();
                if (isPodcast) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        String listeningText = getString(R.string.listening_to, trackName);
        return listeningText;
    }

    /**
     * Each of the three PERM_SET_* codes is both the runtime-permission request code and the
     * choice of ringtone type. Without storage write permission the method asks for it and
     * returns, first showing an explanation dialog when the platform says one is due. The answer
     * reaches onRequestPermissionsResult under the same code, which reads the stored position.
     * When the permission is already held, the method maps the code to a RingtoneManager type and
     * sets the sound at once.
     */
    private void setRingtoneWithPermission(int ringtoneTypeId, int position) {
        // pendingPermissionCode holds the request code and pendingTrackIndex holds the list
        // position. A value of -1 in either means nothing is pending, and every exit path resets
        // both.
        pendingPermissionCode = ringtoneTypeId;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, request the permission.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is read when OK is pressed, not when
                                        // the dialog was built.
                                        ActivityCompat.requestPermissions(Radio100522.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneTypeId);
            }
            return;
        }
        // we already have permission, so set the ringtone
        switch (ringtoneTypeId) {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // code sets nothing, and the pending pair is still cleared below.
            case PERM_SET_RINGTONE_REQUEST_CODE:
                ringtoneTypeId = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(position, ringtoneTypeId);
                break;
            case PERM_SET_NOTIFICATION_REQUEST_CODE:
                ringtoneTypeId = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(position, ringtoneTypeId);
                break;
            case PERM_SET_ALARM_REQUEST_CODE:
                ringtoneTypeId = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(position, ringtoneTypeId);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private static String getTimeFormat(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the manager service to load the saved playlist file, and the answer comes back as a
     * local broadcast. PLAYLIST_LOADED means the playlist is in the shared slot.
     * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver fall back to expandPlaylist. Callers pass
     * PLAYLIST_MAX_AGE_MILLISECS, or 0 from onCreate while track info was showing or pending.
     */
    private void requestPlaylistLoad(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100522.PlaylistManager.action.LOAD",
                null, this, Radio100522_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Called from StreamInfoCallback with a lookup result, and from onPrepareDialog with
     * TrackInfo2.empty() for a url whose last lookup came back empty. The pending request is
     * cleared at once, so a state save from here on no longer stores it. The dialog work is posted
     * to uiHandler, so it runs from the main thread's queue whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // in case we were showing a progress dialog...
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String str;
                    // The comparison is by reference, so only the exact instance returned by
                    // TrackInfo2.empty() counts as no data. Any other non-null object fills the
                    // status block.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String stationName = trackInfo.getSongTitle();
                        // getSongTitle is dereferenced without a null check, so it must return
                        // an empty string rather than null when unknown.
                        if (stationName.length() > 0) {
                            // With item title "Station" and song title "Song" this gives
                            // "Station", two line separators, then "Song". With an empty song
                            // title the result is just "Station".
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value picks the online string. The five parts are
                        // then joined by line separators into one block, which onPrepareDialog
                        // shows under its own heading.
                        String status = getString((trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        String listeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String listenersPeak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String listenersMax = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        str = status + lineSeparator + listeners + lineSeparator + listenersPeak +
                                lineSeparator + listenersMax + lineSeparator + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        str = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows. For
                    // streams only the title, the status block and the item's description appear.
                    // The scroll offset restarts at the top for a new result.
                    trackInfoShoutcast = str;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Below API level 23 (Build.VERSION_CODES.M) it returns true without a check. From there
     * Settings.System.canWrite decides, and a false result makes onContextItemSelected go through
     * requestWriteSettingsPermission instead.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track array resources and to
     * save it afterwards. A playlist built here without those resources, carrying only key,
     * source, modes and owner, goes into the manager's static shared slot before startService. It
     * is therefore in place by the time the service can handle the intent. Repeat is forced to OFF
     * and the current shuffle mode is kept. Completion arrives as PLAYLIST_EXPANDED, and
     * showRefreshAction marks the refresh as running until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100522_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio100522_PlaylistManager.setSharedPlaylist(expander.build());
        int resIdTrackFiles = R.array.Radio100522_track_files;
        int resIdTrackTitles = R.array.Radio100522_track_titles;
        int resIdTrackDescriptions = R.array.Radio100522_track_descriptions;
        int resIdTrackTypes = R.array.Radio100522_track_types;
        String filename = PLAYLIST_FILENAME;
        boolean save = true;
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", resIdTrackFiles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", resIdTrackTitles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resIdTrackDescriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", resIdTrackTypes);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return helper.isReachable(this, "material");
    }

    /**
     * Handles the return from the system write-settings screen. The result code is ignored and the
     * permission is checked again. If it is granted and a request is still pending, the flow goes
     * on to the storage step in setRingtoneWithPermission. Otherwise the pending pair is dropped.
     * Every result is also passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. The stub is inflated before the buttons are looked up, so buttons inside
     * radio_controls can be found. The recycler and layout manager are set up before the playlist
     * is built, because refreshPlaylistAdapter and restoreListScroll use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int resIdTitle = R.string.Radio100522_activity_title;
        setToolbarTitle(resIdTitle);
        ViewStub viewStub = (ViewStub) (findViewById(R.id.music_controls));
        if (viewStub != null) {
            // setup and inflate the viewstub which holds the music controls
            int layout = R.layout.radio_controls;
            int id = -1;
            viewStub.setLayoutResource(layout);
            // An inflated id of -1 (View.NO_ID) leaves the root of radio_controls with the id it
            // has in its own layout.
            viewStub.setInflatedId(id);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Find and setup click listeners for buttons.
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
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size. The many notifyDataSetChanged calls in this class then redraw rows without
        // re-measuring the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet known. The id is looked up once and then supplies the station name for
        // share texts.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        // true if track info was shown or being fetched when the state was saved
        boolean trackInfoPending = false;
        // A restored pendingItem means a lookup was requested or running when the state was saved.
        // It therefore counts as pending track info even if the result dialog was not showing. The
        // saved title is shown again through setTrackTitle, which also puts it back in statusText.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_ITEM_REQUEST);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // Autoplay is allowed only when there is no saved state and the launch did not come from
        // the notification. For example, after a rotation savedInstanceState is non-null, so
        // nothing starts playing again.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track was asked for. refreshPlaylistAdapter or
            // onServiceConnected reads this value and resets it to -1 once used.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // autoplay only the first time the activity runs and not when coming from the notification
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // Create playlist from array resource.
        if (!Radio100522_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only while the manager is neither loading nor expanding. An expandable
            // playlist is requested from the saved file, while a fixed one is built below from the
            // array resources and shown at once. In the else branch the manager is busy, so no new
            // request is sent and playlist stays null until its broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100522_track_types, R.array.Radio100522_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is passed while track info was showing or pending. Otherwise
                // the value is 86,400,000 ms, which is 24 hours.
                long maxAge = ((!showingTrackInfo && !trackInfoPending) ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L);
                requestPlaylistLoad(maxAge);
            } else {
                int resIdTrackFiles = R.array.Radio100522_track_files;
                int resIdTrackTitles = R.array.Radio100522_track_titles;
                int resIdTrackDescriptions = R.array.Radio100522_track_descriptions;
                int resIdTrackTypes = R.array.Radio100522_track_types;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander expander2 = expander.withResources(this,
                        resIdTrackFiles, resIdTrackTitles, resIdTrackDescriptions, resIdTrackTypes);
                expander2.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = this.getClass().getName();
                playlist = expander2.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // computed here only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100522_track_types, R.array.Radio100522_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio100522_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int ad = R.id.contentAdLayout;
        LinearLayout adView = (LinearLayout) findViewById(ad);
        AdManager.loadContentAd(this, adView);
        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        int color = -1;
        applyThemeColor(color);
    }

    /**
     * Runs once per id. After removeDialog, as called in showTrackInfo and the result callbacks,
     * the next showDialog builds a new dialog here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog view is stored so onPrepareDialog can fill in the contents
        // each time the dialog appears.
        Dialog retval;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so
                                        // onPrepareDialog and the next state save treat the result
                                        // dialog as closed.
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
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dlg = new ProgressDialog(this);
                retval = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup with interruption and
                // drops the request, so a state save no longer stores it. With no task running,
                // the dialog just closes.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * When shareVisible is set the share item is forced onto the toolbar, and otherwise it is
     * removed. The refresh item is kept only when needRefresh is set, which onCreate does for
     * expandable playlists. Its reference is kept so showRefreshAction can expand its action view.
     * If a refresh began before the menu existed, refreshSpinning is true and the spinner is
     * applied now.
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
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the same contentAdLayout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup and drops the pending request and the service reference.
     * The binding and the receivers were already released in onStop.
     */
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

    /**
     * Returns true for handled items. The shuffle items change the mode but leave consumed false,
     * so they also reach super, as does any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The list position is saved first, so restoreListScroll returns to the same row when
            // the re-expanded playlist is shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // The three repeat items apply only when a playlist exists, and otherwise fall through
            // to super. They pass a null message, so no toast shows.
            case R.id.repeat_mode_all:
                consumed = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                consumed = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                consumed = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            // With a service that has a track, the text is its now-playing text, unless that is
            // empty or equals no_track, followed by the uri of a remote current item. Without such
            // a service, the local playlist's current item is used through getListeningText. If
            // the text is still empty, the station name is used. For example, with audioService
            // null and no current index, the share reads as listening to the station name.
            case R.id.share: {
                String str = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = getListeningText(playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }
            // Stop is sent only with a service reference, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return (consumed ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Shuffle and repeat modes go to this named private file. List scroll and track state go to
     * the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reads the row saved by saveListState. When nothing was saved it defaults to 0, the top of
     * the list.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible, as in an empty list) as
     * 0. It also saves the playlist's playback state name and current index. commit writes
     * synchronously, so the values are stored before this method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog for a managed dialog. For the result dialog it fills the title and
     * the artist, album, year, status and description rows. Each row's heading, divider and text
     * are shown together only when the value is non-empty, and all three are hidden otherwise. For
     * the progress dialog this is where the lookup actually starts, for the item stored in
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The content is filled only while showingTrackInfo is set. Dismissing the dialog
                // clears that flag.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows the track_has_no_title string instead.
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                            textView.setText(title);
                        }
                        View lineView = null;
                        View layout = null;
                        layout = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        layout = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        layout = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        layout = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text is laid out. It
                                    // restores the offset saved in onSaveInstanceState, or 0 for a
                                    // new result.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Live streams go to StreamInfoTask, unless their url is the last one whose lookup
                // came back empty. In that case the result dialog opens at once with
                // TrackInfo2.empty(). Other items use AssetInfoTask on an opened asset file
                // descriptor, or RemoteInfoTask on the uri. Every callback used here clears the
                // request and removes this progress dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewTrackUrl(item.uri);
                        if (isNew) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        FileInfoCallback callback = new FileInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                // for an asset the file descriptor is opened directly
                                //    and passed to the AsyncTask
                                String filename = item.uri;
                                // Before the playlist has loaded, its folder PLAYLIST_FOLDER is
                                // used. With folder "Radio100522/radio_playlist_22" and
                                // path "a.mp3", this opens "Radio100522/radio_playlist_22/a.mp3".
                                // A null or empty folder opens the bare path.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                if ((folder != null) && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws an IOException when the asset is missing, and also
                                // when it is stored compressed in the package. Both cases land in
                                // the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // The request is cleared before the failure is reported, so a
                                // state save no longer stores it. The dialog removal and the toast
                                // are posted because this code runs inside the showDialog call
                                // that is about to show the progress dialog.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the posted runnable removes the progress dialog after
                    // showDialog has shown it and reports that no track is selected.
                    if (uiHandler != null) {
                        uiHandler.post(new NoItemRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each PERM_SET_* code maps to one ringtone type, applied to the position saved in
     * pendingTrackIndex when the request was made. An empty grantResults array (request cancelled)
     * or a denial sets nothing. The pending pair is cleared after every result, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_SET_RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    // pendingTrackIndex holds the list position saved when the request was made.
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }
                break;
            }
            case PERM_SET_NOTIFICATION_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }
                break;
            }
            case PERM_SET_ALARM_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to a stopped activity refreshes the ad and then acts
     * on the manager's status. EXPANDED expands again, and SAVED reloads the saved file with a
     * one-day maximum age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * -1 means the colour should come from the primary colour of the toolbar theme. If that theme
     * attribute resolves to 0, themeColor keeps its previous value, which is at first the field's
     * initial value. toolbarTextColor starts as themeColor and becomes the theme's accent colour
     * when the theme exists. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * each icon's shape but replaces its colour. The title and time texts take themeColor too.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        this.toolbarTextColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. Any other value is kept in
     * toolbarColor and painted behind music_controls. The text colour goes to applyThemeColor,
     * where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    /**
     * The framework calls this when it keeps a retained instance across a configuration change.
     * retainingConfig then stays true until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the reads in onCreate. pendingItem is written only while a lookup is requested or
     * running, and its presence alone makes onCreate treat track info as pending. While the result
     * dialog is showing, its scroll offset is read from the live view, so the restored dialog
     * opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_TRACK_ITEM_REQUEST, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, scrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Supplies audio_main as the content layout. onCreate and applyThemeColor search this layout
     * for the stub, the recycler, the buttons and the text views.
     */
    @Override
    protected void setContentView() {
        int layout = R.layout.audio_main;
        setContentView(layout);
    }

    /**
     * The serviceBound and serviceBinding checks prevent a second bind when onStart runs while a
     * bind is still pending. Each receiver field is null only between onStop and the next onStart,
     * so each receiver is registered once. The final updateNowPlayingUi does nothing until
     * audioService is set, which first happens in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // bind to the audio service to refresh the ui as needed
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String category = "Radio";
        return category;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Radio100522_activity_title;
        String title = getString(resId);
        return title;
    }

    /**
     * The expandable playlist is saved unless the manager is already saving or expanding. The
     * binding is released and both flags are cleared, so the next onStart binds again. The
     * receivers are unregistered and nulled for the same reason. Blinking stops with the time left
     * visible, and the time view's pending progress updates are removed. The cached title view and
     * seek bar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio100522_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Puts the current playlist into the manager's shared slot, then asks the manager to write it
     * to PLAYLIST_FILENAME. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100522.PlaylistManager.action.SAVE",
                null, this, Radio100522_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio100522_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the list position and its group id is the action, and
     * onContextItemSelected reads both back. Nothing is added for an invalid position. The
     * ringtone entry also needs a phone, checked by hasTelephony. With the flags' initial values,
     * only track info and share appear.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in onCreateTrackMenu and the group id
        // selects the action. -1 belongs to items not added here and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroup = item.getGroupId();
        switch (itemGroup) {
            // pendingItem must be stored before showDialog, because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            }
            break;
            // Each sound type goes through two steps. System write-settings access comes first,
            // through requestWriteSettingsPermission and onActivityResult. Storage permission
            // follows inside setRingtoneWithPermission.
            case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_SET_RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_RINGTONE_REQUEST_CODE, position);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_SET_NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_NOTIFICATION_REQUEST_CODE, position);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_SET_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_SET_ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERM_SET_ALARM_REQUEST_CODE, position);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String msg = getListeningText(shareItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Builds a PLAY intent for this position and wraps it in a PendingIntent for the cache
            // service to fire after the download. Android treats PendingIntents with the same
            // request code and equal intents as one, so each takes its code from
            // IdGenerator.next() rather than a fixed value. A PendingIntent for the manager's load
            // intent on PLAYLIST_FILENAME travels inside as an extra. The download goes to the
            // bound cache service, or through ACTION_CACHE_DOWNLOAD when none is bound. Live
            // streams and non-downloadable items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && (!downloadItem.type.isLiveStream())) {
                        int requestCode = IdGenerator.next();
                        Playlist callerPlaylist = playlist;
                        String callerTitle = downloadItem.title;

                        Intent intent = new Intent(
                                "com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra(TRACK_INDEX, position);
                        intent.putExtra(PLAYER_TYPE, 3);

                        if (callerPlaylist != null) {
                            intent.putExtra(PLAYLIST_ID, callerPlaylist.id);
                        }
                        String prefix = Radio100522_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if ((callerTitle != null) && (!callerTitle.isEmpty())) {
                            intent.putExtra("com.ixlevan.usaindiana.extra.TITLE", callerTitle);
                        }

                        Intent loadIntent =
                                Radio100522_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && (!downloadItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFileDefault(downloadItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one nothing is sent.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_PLAYLIST: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track. Autoplay is switched off before the intent is sent.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlist.isCurrentIndex(position);
                    if (isActive && isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlist.isCurrentIndex(position);
                    if (isActive && isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            // For the service's current track, the player is released and the cached size is reset
            // to 0. For any other row only the size is reset, and only when a cache service is
            // bound. The list redraws only if something changed.
            case CONTEXT_MENU_GROUP_DESELECT: {
                boolean refresh = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlist.isCurrentIndex(position);
                    if (isActive && isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletion goes straight to the bound cache service, or through a DELETE intent to
            // AudioCacheService when none is bound.
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(deleteItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    /**
     * Collapses the refresh action view and clears refreshSpinning, so a rebuilt menu does not
     * expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which can be the same
     * object after onServiceConnected adopts the service's copy. It then stores the mode's name
     * under PLAYLIST_MODE. Menu items pass a null message, so only button taps show a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist loadedPlaylist = null;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode, except that the service takes the mode through setRepeatMode and
     * the name is stored under REPEAT_MODE.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private boolean isPlayingPlaylist() {
        // true if the audio service holds this activity's playlist
        boolean isPlayingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /**
     * One Toast is reused and only its text changes, so quick taps update the message on screen
     * instead of queueing several toasts.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The view is looked up on first use and then kept.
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
     * The pause button shows only when the service is playing this playlist. If the service plays
     * another playlist, the play button shows instead. When both buttons exist, exactly one is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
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
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only while trackTitleView is null, as after onStop or playTrack cleared it. A position of -1
     * shows 0:00. While playing, the progress updater is removed and posted again, so repeated
     * calls keep a single one-second loop instead of adding more.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            boolean isLoaded = audioService.hasTrack();
            if (isLoaded) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String curTimeText = getTimeFormat(position);
                    setTimeText(curTimeText);
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Returns false for a null url and for the url whose last stream lookup came back empty. For
     * example, after a failed lookup of url U, lastBadHtml is U, and a second request for U opens
     * the dialog without querying again.
     */
    private boolean isNewTrackUrl(String url) {
        boolean isNewTrackUrl = ((url != null) && (!url.equals(lastBadHtml)));
        return isNewTrackUrl;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Forces the time view visible, because a blink tick may have left it INVISIBLE.
     */
    private void stopBlink() {
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00. The seek bar is looked up first if onStop dropped it.
     */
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
     * Returns false without a bound cache service or with a null or empty name. Otherwise it
     * checks for a file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service holds a different playlist by isSamePlaylist, the method returns and the service
     * is left alone. For the same playlist with changed content, the service's index is kept if
     * its item still matches the service's current item. Otherwise that item is searched for in
     * the new playlist, first as an item and then by uri. For example, index -1 with the current
     * item at position 6 of the new list sets index 6.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist startPlaylist = audioService.getPlaylist();
            if (startPlaylist != null) {
                Playlist.prepare();
                if (!startPlaylist.isEqualTo(playlist)) {
                    if (!startPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // check to see if the service's track still exists in the new playlist
                    int trackIndex = startPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(startPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            // search based on the path if not found
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // tell the audio service the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the playlist from the shared slot, force
     * repeat to OFF and keep the shuffle mode. LOADED also saves it and refreshes the now-playing
     * UI, while EXPANDED stops the refresh spinner. PLAYLIST_NOT_LOADED falls back to expanding
     * from resources. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // figure out if we are the service owner of the new playlist
                boolean isAudioServiceOwner = true;
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service holds no playlist or holds this one.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAudioServiceOwner = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, because afterwards getPlaylistMode would
                // return the new playlist's own mode instead of the one in use.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100522_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isAudioServiceOwner) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // figure out if we are the service owner of the new playlist
                boolean isAudioServiceOwner = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAudioServiceOwner = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100522_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (isAudioServiceOwner) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Stores the pending pair, then asks the user. OK opens the system write-settings screen for
     * this package with request code PERM_REQUEST_WRITE_SETTINGS, and the return lands in
     * onActivityResult. Cancel, any other button, or dismissing the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, PERM_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * row. A track requested by the launching intent plays when the service is stopped, or is
     * paused on another playlist, and the request is consumed either way. Otherwise the first
     * track plays under the same condition, but only on a fresh launch. With no service yet
     * nothing is decided, and onServiceConnected later applies the same flags.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100522));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // either autoplay the requested track, autoplay the first
        //    playlist track, or stay paused
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here leaves autoPlayPending false, as it already is.
                    return;
                }
                boolean isTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackActive)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Checks run in order: external storage mounted, a valid item at the position, not a live
     * stream, and, for TYPE_RINGTONE only, a phone on the device. Each failure shows its own
     * toast. The item, the playlist folder and the type then go to SetRingtoneService as extras.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        final boolean isMounted = isStorageMounted();
        if (!isMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is kept even when the view is missing, so the title survives in the saved state
     * and onCreate shows it again.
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
     * The playlist's index moves before the adapter lookup. If the adapter has no item there, the
     * method returns without contacting the service. Otherwise the service gets this playlist with
     * autoplay off and a play intent for the index. trackTitleView is dropped so
     * updateNowPlayingUi fetches the new title. Without a live binding, the same play intent is
     * used to bind, and the UI refresh then happens in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null) {
            return;
        }

        // start the service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // bind to the audio service to refresh the ui as needed
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // only update ui if we don't have to bind
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE. If that service is
     * unavailable, a phone is assumed.
     */
    private boolean hasTelephony() {
        boolean retval = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    retval = false;
                    break;
                default:
                    break;
            }
        }
        return retval;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private static boolean isStorageMounted() {
        boolean retval = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            retval = true;
        }
        return retval;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives "radio_event": "Radio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With the menu already built, the refresh action view expands at once. Before that,
     * refreshSpinning records the request, and onCreateOptionsMenu expands the view when it finds
     * the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Receives the results of AssetInfoTask and RemoteInfoTask. The activity is held weakly, so a
     * lookup that outlives the activity neither keeps it alive nor touches it. The request and the
     * progress dialog are cleared first. A null result shows an error toast. Otherwise title,
     * album, artist and year fill the result dialog, with the status block left blank.
     */
    private static final class FileInfoCallback implements TrackInfoCallback {

        private final WeakReference<Radio100522> activityRef;
        private final AudioItem item;

        FileInfoCallback(Radio100522 activity, AudioItem item) {
            activityRef = new WeakReference<Radio100522>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            Radio100522 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            if (info == null) {
                Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                return;
            }
            activity.trackInfoTitle = info.title;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoYear = info.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Receives StreamInfoTask results for live streams, again holding the activity weakly. A null
     * or empty result records the url in lastBadHtml, so isNewTrackUrl skips the network for that
     * url next time. In either case showTrackInfo opens the dialog.
     */
    private static final class StreamInfoCallback implements StreamInfoTask.LookupListener {

        private final WeakReference<Radio100522> activityRef;
        private final AudioItem item;

        StreamInfoCallback(Radio100522 activity, AudioItem item) {
            activityRef = new WeakReference<Radio100522>(activity);
            this.item = item;
        }

        @Override
        public void onResult(TrackInfo2 trackInfo) {
            Radio100522 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                // remember the url so it is not queried again
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // The empty result that follows every error marks the url in onResult.
        }
    }

    /**
     * Posted from onPrepareDialog when no item is pending. It holds the activity weakly, removes
     * the progress dialog and shows the no_track_selected toast.
     */
    private static class NoItemRunnable implements Runnable {

        final WeakReference<Radio100522> activityRef;

        NoItemRunnable(Radio100522 activity) {
            super();
            this.activityRef = new WeakReference<Radio100522>(activity);
        }

        @Override
        public void run() {
            Radio100522 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                CharSequence message = activity.getString(R.string.no_track_selected);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened. It removes the progress dialog and
     * reports the error, and does nothing if the activity is gone.
     */
    private static class AssetFailureRunnable implements Runnable {

        final WeakReference<Radio100522> activityRef;
        final AudioItem item;

        AssetFailureRunnable(Radio100522 activity, AudioItem item) {
            super();
            activityRef = new WeakReference<Radio100522>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio100522 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                CharSequence message = activity.getString(R.string.error_getting_track_info);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another playlist's
     * playback does not reach this UI through this receiver. Preparing already shows the pause
     * button and zero progress. Stopped resets progress and clears the title unless it already
     * reads no_track. Playing refreshes from the service, and Paused makes the time blink. After
     * any state change the list redraws its now-playing marks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only sync UI for current playlist
            if (!isPlayingPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // refresh the list to update the now playing indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The seek bar is optional; the time text updates either way from the
                // SEEK_POSITION extra, which defaults to 0 when absent.
                if (seekBar != null) {
                    int startPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(startPos);
                    String curTimeText = getTimeFormat(startPos);
                    setTimeText(curTimeText);
                } else {
                    int startPos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    String curTimeText = getTimeFormat(startPos);
                    setTimeText(curTimeText);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // A missing or empty text shows no_track. While the service is stopped and the
                // title is not already no_track, a new text is blanked, so a stopped player shows
                // an empty title rather than the last track.
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        // blank out the text while stopped
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                // A player error replaces the title; a missing message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist uri's cache entry with the files on disk and the player's state,
     * off the main thread. It returns whether any entry changed, so onPostExecute knows whether to
     * redraw the list. The activity field must be set before execute, because every step reads it.
     * The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio100522 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoResume = CachePrefs.isAutoDownloadEnabled();
                // With a service present, each entry also gets its playback status. PLAYING or
                // STREAMING marks on rows other than the service's current track become STOPPED.
                // The current track gets STREAMING, PLAYING or PAUSED, according to the service.
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty() rather than the service's item, and active is false, so no
                    // row is treated as current.
                    AudioItem item = (active ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) && (!isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // fileExists is false whenever auto caching is off, so in that
                                    // case pinned flags are cleared even if the file is still
                                    // there.
                                    boolean fileExists = autoCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when its file exists and reset
                                    // to NONE when it does not; either outcome counts as a change.
                                    boolean fileExists = autoCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading when auto download is on, but
                                // only for downloadable items that are not live streams.
                                if ((autoResume) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadFileDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!active) || (!isCurrentTrack)) {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (active && isCurrentTrack) {
                                CacheItem.CacheState state = null;
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    boolean paused = activity.audioService.isPaused();
                                    if (paused) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                }
                                if (state != null) {
                                    activity.cacheService.setCacheItemStatus(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) && (!isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = autoCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setCacheItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCacheItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (updated);
        }

        /**
         * Skipped after cancellation; otherwise the list redraws only when an entry changed.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if ((updated) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Storage permission request codes. Each also names the ringtone type chosen in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERM_SET_RINGTONE_REQUEST_CODE = 1;

    private static final int PERM_SET_NOTIFICATION_REQUEST_CODE = 2;

    private static final int PERM_SET_ALARM_REQUEST_CODE = 3;

    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERM_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     * Each must be unique within the bundle.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Holds pendingItem, which is present only while a track info lookup is requested or running.
     */
    public static final String KEY_TRACK_ITEM_REQUEST = "GettingTrackInfo";

    public static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    public static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Extras read from the launching intent in onCreate: a track index to autoplay, and whether
     * the launch came from the notification.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Extra names put into intents for AudioService and AudioCacheService.
     */
    private static final String TRACK_INDEX = "com.ixlevan.usaindiana.extra.TRACK_INDEX";

    private static final String PLAYER_TYPE = "com.ixlevan.usaindiana.extra.PLAYER_TYPE";

    private static final String PLAYLIST_ID = "com.ixlevan.usaindiana.extra.PLAYLIST_ID";

    private static final String EXTRA_FROM_URI = "com.ixlevan.usaindiana.extra.FROM_URI";

    private static final String EXTRA_AUTOPLAY = "com.ixlevan.usaindiana.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT";

    /**
     * Names the playlist file in the manager's load, save and expand requests.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";

    private static final String ACTION_START = "com.ixlevan.usaindiana.audio.action.START";

    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD";

    /**
     * Actions of the player's local broadcasts, registered in onStart for AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ixlevan.usaindiana.broadcast.STATE_CHANGED";

    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String BROADCAST_POSITION_CHANGED = "com.ixlevan.usaindiana.broadcast.POSITION_CHANGED";

    private static final String BROADCAST_TRACK_CHANGED = "com.ixlevan.usaindiana.broadcast.TRACK_CHANGED";

    private static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.broadcast.ERROR";

    /**
     * Ringtone actions registered in onStart for SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET";

    private static final String BROADCAST_RINGTONE_ERROR = "com.ixlevan.usaindiana.SetRingtoneService.ERROR";

    /**
     * Manager replies handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100522.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100522.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlevan.usaindiana.Radio100522.PlaylistManager.broadcast.ERROR";

    /**
     * Saved playlist file used in every manager request and in the load intent attached to
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio100522_playlist.json";

    /**
     * Key of the built playlist. Until a loaded playlist supplies its own folder, onPrepareDialog
     * also uses it as the folder prefix for asset paths.
     */
    private static final String PLAYLIST_FOLDER = "Radio100522/radio_playlist_22";

    /**
     * 86,400,000 ms, which is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Interval of the progress updater loop: one second.
     */
    private static final long PROGRESS_UPDATE_MILLISECS = 1000L;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. The group alone picks the action in onContextItemSelected, so the
     * values must all differ.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;

    /**
     * Groups for download, cache and playback actions, handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_GROUP_PLAY = 14;

    private static final int CONTEXT_MENU_GROUP_PLAY_PLAYLIST = 15;

    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    private static final int CONTEXT_MENU_GROUP_DESELECT = 18;

    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * -1 until onCreate looks the id up.
     */
    int stationId = -1;

    /**
     * Set by setRingtoneWithPermission and requestWriteSettingsPermission and cleared together
     * with pendingTrackIndex. onActivityResult resumes only when neither is -1.
     */
    private int pendingPermissionCode = -1;

    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Nulled in onStop and playTrack; updateNowPlayingUi sets the title from the service only
     * while this is null.
     */
    private TextView trackTitleView;

    private TextView timeCurrentView;

    /**
     * Blink phase: each tick shows the time when this is true and hides it when false, then flips
     * it.
     */
    private boolean timeBlinkOn = false;

    /**
     * The last title shown. It is saved across recreation, and AudioServiceReceiver compares it
     * with no_track.
     */
    private String statusText;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private ServiceHolder pendingLoader;

    private int themeColor = 0xdfffffff;

    private int toolbarTextColor = 0xdfffffff;

    /**
     * True when a refresh was requested before the menu item existed; saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Contents of the result dialog, written by showTrackInfo or FileInfoCallback, read in
     * onPrepareDialog and saved across recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Url of the last live-stream lookup that came back empty; isNewTrackUrl compares against it.
     */
    volatile String lastBadHtml;

    /**
     * Whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Item whose track info is requested. It is set by the row menu and stays non-null until the
     * result, a failure or a cancel clears it.
     */
    AudioItem pendingItem;

    /**
     * True while the result dialog's content is current; cleared when the dialog is dismissed.
     */
    boolean showingTrackInfo;

    private MenuItem refreshMenuItem;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask expandTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;

    /**
     * Created with the result dialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind as requested and is cleared only in onStop.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private boolean cacheBound;

    private boolean retainingConfig;

    private AudioServiceReceiver audioReceiver;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Null until built or loaded. onServiceConnected may replace it with the service's own copy of
     * the same playlist.
     */
    private Playlist playlist;

    /**
     * True on a fresh launch that did not come from the notification, until an autoplay decision
     * is made.
     */
    private boolean autoPlayPending;

    /**
     * Whether the track arrays describe a playlist the manager must expand. It decides the load,
     * save and refresh behaviour.
     */
    private boolean playlistExpandable;

    /**
     * Assigned in onServiceConnected and set to null only in onDestroy; serviceBound, not this
     * field, tells whether a binding is live.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * If the service already holds this playlist, its copy replaces the local one and goes into
     * the adapter, so both share one object. If the service holds no playlist or an empty one, it
     * takes the local playlist. A service holding a different non-empty playlist is left alone.
     * Autoplay is decided here too, because the playlist may have been ready before the service.
     * The flags are cleared so refreshPlaylistAdapter does not play a second time.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its serviceReference can yield null, so
            // every later use checks audioService.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // restart blink if the service is paused on this playlist
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    // if the service already holds this playlist, use its copy
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Here autoplay starts with the stopped or paused check used in
                // refreshPlaylistAdapter. The flags are cleared so the later call does not play
                // again.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, a service paused on another playlist allows autoplay, while one
                // paused on this playlist does not.
                if (autoPlayTrack >= 0) {
                    // start this specific track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // start the first track in the playlist
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to start a merge
     * loader for Radio100522_cache.dat. cacheBound tracks the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Switches for the row menu and the toolbar share item. With these initial values the row menu
     * offers only track info and share.
     */
    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    private boolean alarmAllowed = false;

    private boolean notificationAllowed = false;

    private boolean ringtoneAllowed = false;

    /**
     * Created along with the activity, so its posts run on the main thread's queue. showTrackInfo
     * and the failure runnables go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index to autoplay from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick shows the time if timeBlinkOn is set and hides it otherwise, then flips the flag.
     * Starting from false, the first tick hides the time.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every PROGRESS_UPDATE_MILLISECS while the service plays, and stops once it
     * finds the service not playing. It posts through the seek bar when present, and otherwise
     * through the time view. A position of -1 shows 0:00, and the seek bar clamps the -1 to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int startPos = audioService.getPosition();
                    if (startPos != -1) {
                        seekBar.setProgress(startPos);
                        String curTimeText = getTimeFormat(startPos);
                        setTimeText(curTimeText);
                    } else {
                        seekBar.setProgress(startPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                } else {
                    int startPos = audioService.getPosition();
                    if (startPos != -1) {
                        String curTimeText = getTimeFormat(startPos);
                        setTimeText(curTimeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                }
            }
        }
    };
}
