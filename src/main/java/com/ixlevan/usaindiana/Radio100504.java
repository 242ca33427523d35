/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents through startService. The playlist is either built at
 * once from resource arrays or requested from the Radio100504_PlaylistManager service, whose local
 * broadcasts then replace the playlist field, hand it to the audio service through
 * syncServicePlaylist and refresh the adapter. onStart binds the audio service and registers three
 * local receivers; onStop saves the playlist, unbinds, unregisters and stops the timers, so each
 * start is matched by one stop. Row context menus share tracks, fetch track info through an async
 * task and a pair of managed dialogs, manage cache downloads, or set a ringtone after a two-step
 * permission flow. The fields playlist, audioService, pendingItem with infoTask, and
 * pendingRequestCode with pendingTrackIndex are the state these paths share.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener; updateAdapter passes this for both adapter listener slots, so taps reach
 * onItemClick and long presses reach onCreateTrackMenu.
 */
public class Radio100504 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the theme key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
     * replaces this initial value with the toolbar or theme colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Set by applyToolbarColors from the theme accent colour, starting from primaryColor when no
     * theme attribute resolves.
     */
    private int secondaryColor = 0xdfffffff;

    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last toolbar colour from onToolbarSwatchReady, also applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Flipped on every blinkTask tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect; together with
     * serviceBinding it keeps onStart from binding a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so a second onStart before the connection callback
     * arrives does not bind again; cleared in onStop along with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection; set and cleared only by AudioCacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the playlist is managed by Radio100504_PlaylistManager (loaded, expanded and saved
     * as a file) instead of being built in place; saved across recreation and checked in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateTrackMenu adds none of
     * those entries and their handlers in onContextItemSelected do nothing unless a flag is turned
     * on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled adds the per-row share entry; shareActionEnabled keeps the toolbar share
     * action and shows it as an always-visible icon.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the toolbar must carry the refresh action, which is only for expandable playlists;
     * read when the options menu is built.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressPending;
    /**
     * Track index from the launch intent that should start playing once both the playlist and the
     * service are ready; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Plays the first track on a fresh launch; cleared for recreated activities, for launches from
     * a notification, and after the first autoplay check.
     */
    private boolean autoPlayOnStart;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceHolder cacheBinder;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text written to the title view; kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Updated in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the two managed dialogs: a progress spinner while track info is fetched and the info
     * dialog that shows the result.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_INFO = 2;
    /**
     * -1 until onCreate asks StationNames for the id; used to name the station in share text when
     * a track gives no text.
     */
    int stationId = -1;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and read by
     * onPrepareDialog to start the lookup, and it is saved as a parcelable so a lookup in progress
     * resumes after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose lookup failed with code -1 or -3; hasNewHtml returns false for
     * it, so asking again for the same stream shows empty info without another network lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; saved and restored so the dialog content is
     * rebuilt after recreation, and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog content; an empty or null field hides its heading,
     * divider and text row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * grant; -1 in both means no request is pending. They survive the trip to the system settings
     * screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the cache service reference on connect; while audioCacheService is null the cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheServiceConnection cacheConnection =
        new AudioCacheServiceConnection();

    /**
     * Returns the activity title used for analytics.
     *
     * @return
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100504_activity_title);
    }

    /**
     * Returns the activity type used for analytics.
     *
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Indicates that this Activity does not handle custom status bar color.
     *
     * @return
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id; a null view is ignored, and every playback action is skipped
        // until the audio service is connected.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The local playlist is given to the service before the play intent so the
                    // TRACK_INDEX extra refers to this list; the same player type value goes into
                    // both the field and the intent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts at index 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    i.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    // startService delivers the play action to the service that is already bound,
                    // so playback is handled in the service and not here.
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            {
                // Pause and stop need only a connected service and do not check which playlist it
                // is playing.
                if (viewId == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                } else
                {
                    if (viewId == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    } else
                    {
                        if (viewId == R.id.prev)
                        {
                            // When the service is playing this playlist, the service moves to the
                            // previous track. Otherwise only the local cursor moves and the list
                            // is redrawn so the highlighted row follows, with no playback.
                            if (isPlayingThisPlaylist())
                            {
                                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(i);
                            } else
                            {
                                if (playlist != null)
                                {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else
                        {
                            if (viewId == R.id.next)
                            {
                                // Same split as previous: the service advances when it owns this
                                // list, otherwise the local cursor advances with MANUAL as the
                                // reason.
                                if (isPlayingThisPlaylist())
                                {
                                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(i);
                                } else if (playlist != null)
                                {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }else if (viewId == R.id.indicator_shuffle)
                            {
                                // Toggles between the two shuffle modes, reading the current one
                                // from the playlist, then the service, then SEQUENTIAL; SEQUENTIAL
                                // becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                                Playlist.ShuffleMode shuffle = getPlaylistMode();
                                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }else if (viewId == R.id.indicator_repeat)
                            {
                                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                                // playlist the mode counts as OFF, so each press sets ONE_TRACK on
                                // the service and in the preferences.
                                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                switch (repeat)
                                {
                                    case OFF:
                                    {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        break;
                                    }
                                    case ONE_TRACK:
                                    {
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                        break;
                                    }
                                    case ALL_TRACKS:
                                    {
                                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, because onCreateTrackMenu passes the position as
        // the menu item id, and the group id selects the action; an id of -1 goes straight to the
        // superclass.
        final int position = item.getItemId();
        boolean success = false;
        boolean adapterChanged = false;
        if (position != -1)
        {
            int category = item.getGroupId();
            switch (category)
            {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
                // write-settings access the flow moves on to the storage permission step; without
                // it the user is first sent to the system settings screen. The event is consumed
                // even when the matching flag is off.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(1, position);
                        } else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    success = true;
                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(2, position);
                        } else
                        {
                            requestWriteSettingsPermission(2, position);
                        }

                    }
                    success = true;
                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(3, position);
                        } else
                        {
                            requestWriteSettingsPermission(3, position);
                        }

                    }
                    success = true;
                    break;
                }
                case 4:
                {
                    // Share builds text from the row's track and sends it with ACTION_SEND; a
                    // missing playlist or item shows an error toast instead and nothing is
                    // started.
                    if (shareMenuEnabled)
                    {
                        int errorId = -1;
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String content = formatNowPlaying(track);
                                // When the formatted text is empty, the station name is shared
                                // instead.
                                if (content.length() == 0)
                                {
                                    //get text from station titles array
                                    content = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else
                            {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else
                        {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != -1)
                        {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    success = true;
                    break;
                }
                // Track info stores the row item, and showing the progress dialog triggers
                // onPrepareDialog, which starts the lookup for pendingItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            pendingItem = track;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    success = true;
                    break;
                }
                // Download and play: only for downloadable items that are not live streams. A PLAY
                // intent for this row is wrapped in a PendingIntent that the cache service fires
                // after the download, with the playlist id, manager prefix, title and a second
                // PendingIntent for a manager load of the playlist file.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator so
                            // that two downloads do not resolve to the same PendingIntent and
                            // overwrite each other's extras.
                            int requestCode = IdGenerator.next();
                            // Local copy of the playlist field, under the same name, for the id
                            // extra.
                            Playlist playlist = this.playlist;
                            String name = track.title;

                            Intent extraIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            extraIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                            extraIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                extraIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", playlist.id);
                            }
                            extraIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100504_PlaylistManager.getPrefix());
                            if ((name != null) && (!name.isEmpty()))
                            {
                                extraIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", name);
                            }

                            Intent loadIntent =
                                Radio100504_PlaylistManager.createLoadIntent(this, "Radio100504_playlist.json");
                            PendingIntent operation =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            extraIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", operation);

                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, extraIntent, 0);
                            
                            if (pendingIntent != null)
                            {
                                // Uses the bound cache service directly when connected; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY set to
                                // true and the PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(track.uri, false, true, pendingIntent);
                                } else
                                {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    success = true;
                    break;
                }
                // Download only: the same eligibility test as download and play, but no
                // PendingIntent and AUTOPLAY is false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFileDefault(track.uri);
                            } else
                            {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    success = true;
                    break;
                }
                // Cancel works only through a connected cache service; there is no intent
                // fallback, so with no connection the item is ignored.
                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }

                    success = true;
                    break;
                }
                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                }
                // Pause, stop and release act only when the row is the service's current track on
                // this same playlist; autoplay is turned off first so the service does not move on
                // by itself.
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    success = true;
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    success = true;
                    break;
                }
                // Clear cache: the current track first has its player released, then its cache
                // size is set to 0; any other row only gets its size zeroed when the cache service
                // is connected. The list is redrawn only when one of these happened.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheSize(playlist.getUri(position), 0);
                            }

                            adapterChanged = true;
                        } else if (audioCacheService != null)
                        {
                            audioCacheService.setCacheSize(playlist.getUri(position), 0);

                            adapterChanged = true;
                        }

                        if (adapterChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    success = true;
                    break;
                }
                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not connected.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCacheFile(track.uri);
                            } else
                            {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }

                    success = true;
                    break;
                }
                // Unknown groups go to the superclass.
                default:
                    success = super.onContextItemSelected(item);
            }
        } else
        {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only in-process broadcasts; the receivers registered in
        // onStart use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100504_activity_title);

        // The control strip is a ViewStub filled with radio_controls; an inflate that returns null
        // leaves the strip hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id defined in radio_controls
            // instead of taking one from the stub.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached and wired only when present, so a layout
        // without some of them still works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; there is no null check here, and every later use
        // of recyclerView relies on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        // Track info is being restored when the dialog was showing or a lookup was in progress at
        // save time.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState exactly, or the values
            // come back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                // Puts the saved status text back in the title view at once, before the service
                // connects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack selects a row to play once ready; fromNotification marks launches from
            // the playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch: a recreated activity or one opened from the
        // notification leaves current playback alone.
        autoPlayOnStart = true;
        if ((savedInstanceState != null) || fromNotification)
        {
            autoPlayOnStart = false;
        }

        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives later as a broadcast to PlaylistManagerReceiver.
        boolean loadingOrExpanding = Radio100504_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding)
        {
            // Expandable playlists come from the manager: the refresh action is shown and a saved
            // playlist file is requested with a maximum age.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100504_track_types, R.array.Radio100504_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true; //show refresh in toolbar
                //reload at once when restoring track info, otherwise accept a playlist up to 24 hours old
                long maxAgePlaylist = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAgePlaylist);
            } else
            {
                // Otherwise the playlist is built here from the files, titles, descriptions and
                // types arrays under a fixed key. At this point playlist is null and the service
                // is not yet connected (binding starts in onStart), so getPlaylistMode returns
                // SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100504/radio_playlist_4";
                expander = expander.withResources(this,
                    R.array.Radio100504_track_files, R.array.Radio100504_track_titles,
                    R.array.Radio100504_track_descriptions, R.array.Radio100504_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Attaches the new playlist to the list; autoplay waits for the service, since
                // audioService is still null.
                updateAdapter();
            }
        } else
        {
            // On a fresh launch while the manager is busy, expandability is still worked out so
            // the refresh action shows; after recreation both flags were already restored.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100504_track_types, R.array.Radio100504_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it pending until the
            // menu exists.
            if (Radio100504_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and cached until removeDialog; onPrepareDialog
        // runs before every show, so content is filled there and not here.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field, because onPrepareDialog and
                // onSaveInstanceState reach into it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                int titleId = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not rebuilt
                        // after recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, click)
                    .setOnCancelListener(cancel);

                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                // Indeterminate spinner shown while a track info lookup runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog so the next show
                        // creates a fresh one; if no task exists yet, nothing happens.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };

                progress.setOnCancelListener(cancel);
                dialog = progress;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when disabled.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner methods; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshProgress();
            }
        } else
        {
            // With no refresh action, the field is cleared so the spinner methods only record the
            // pending flag.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info lookup and drops the item and service references before the
        // activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave handled false are also passed to the superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            // The three repeat items take effect only with a playlist and pass null feedback, so
            // no toast appears.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            // Shuffle items apply even without a playlist and leave handled false.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Saves the scroll position, then asks the manager to rebuild the playlist; the
            // spinner stays until the expand or error broadcast.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            }
            // Share text comes first from the service's now-playing text when it has a track, with
            // the URI added for remote items. For example "Song" on a remote stream gives the
            // listening_to text for "Song", a space and the stream URI. Without a service track
            // the playlist's current item is used, and the station name when no text results.
            case R.id.share:
            {
                String content = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String track = audioService.getNowPlayingText();
                    // The placeholder no_track text is treated as no text.
                    if ((track != null) && (track.length() > 0)
                        && (!track.equals(getString(R.string.no_track))))
                    {
                        //get text from string resources
                        content = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote()))
                    {
                        if (content.length() > 0)
                        {
                            content += " ";
                        }
                        content += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item3 = playlist.getCurrentItem();
                    content = formatNowPlaying(item3);
                }
                if (content.length() == 0)
                {
                    //get text from station titles array
                    content = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);

                handled = true;
                break;
            }
            // Always shows the no-current-track toast and does not scroll the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving the scroll position here lets restoreScrollPosition return to it on the next
        // adapter update.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each optional section (artist, album, year, listener statistics,
        // description) is shown only when its field has text; otherwise its heading, divider and
        // text are all hidden.
        if (id == DIALOG_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        String titleText;
                        // A missing or empty title is replaced by the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText = trackInfoTitle;
                        } else
                        {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        view.setText(titleText);
                    }
                    // artist_heading, artist_line, artist_text
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // album_heading, album_line, album_text
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // year_heading, year_line, year_text
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }


                    // shoutcast_heading, shoutcast_line, shoutcast_text
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }


                    // description_heading, description_line, description_text
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it runs after the dialog
                            // content is laid out; restoring it is tied to the description being
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS)
        {
            // For the progress dialog, preparing it starts the lookup for pendingItem: a stream
            // status lookup for live streams, an asset tag lookup for bundled files, or a remote
            // lookup for other URIs.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream())
                {
                    // A stream whose last lookup failed is not asked again; its info dialog opens
                    // with empty info.
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;

                        final StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener()
                        {
                            @Override
                            public void onResult(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -3 and -1 record the URL as failed; other error codes
                                // do not block a later retry.
                                if ((code == -3) || (code == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else
                {
                    pendingItem = item;

                    // For file tracks the callback clears the lookup state, closes the spinner and
                    // fills the dialog fields. A null info gives empty artist, album and year, the
                    // statistics block is always empty, and the description comes from the item.
                    final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String trackName = item.uri;
                            // The asset path is the playlist folder plus the item URI, so folder
                            // "music" and URI "a.mp3" give "music/a.mp3". With no playlist the
                            // fixed playlist key is used as folder, and a null or empty folder
                            // leaves the URI alone.
                            String subpath = (playlist != null) ? playlist.folder : "Radio100504/radio_playlist_4";
                            if ((subpath != null) && (!"".equals(subpath)))
                            {
                                trackName = subpath + "/" + trackName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the empty-info path below.
                            AssetFileDescriptor afd = getAssets().openFd(trackName);

                            assetTask.execute(afd);
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            // The removal and the empty info dialog are posted, so they run after
                            // the progress dialog that is being prepared has been shown.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);

                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Any other URI is looked up remotely by RemoteInfoTask, which reports to
                        // the same callback as assets.
                        String first = item.uri;

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(first);
                    }
                }
            } else
            {
                // Without a pending item there is nothing to fetch. The removal and the error toast
                // are posted so they run after showDialog returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio100504.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // The request code is the ringtone kind that setAsSoundWithPermission passed to
        // requestPermissions, mapped here to the RingtoneManager type; only a grant of the first
        // permission leads to a change.
        switch (requestCode)
        {
            case 1:   //ringtone
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex , RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:   //notification
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex , RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:   //alarm
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex , RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }

        }

        // The pending kind and row are cleared after every result, granted or denied, so a later
        // grant cannot reuse them.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists reload on restart. An EXPANDED status triggers a new expansion,
        // SAVED reloads the file if it is older than a day, and any other status leaves the list
        // as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio100504_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                //checks playlist age
                long maxAgePlaylist = 86400000L;
                loadPlaylist(maxAgePlaylist);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called just before a configuration change destroys the activity; the flag is cleared
        // again in onPause.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved so the restored activity can restart the fetch.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown and its view exists;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The stored player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once: serviceBinding covers the time between bindService and
        // onServiceConnected. BIND_AUTO_CREATE creates the service if it is not running, and the
        // START intent carries the same player type value used elsewhere.
        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and is unregistered and nulled
        // in onStop, so registrations never pile up across start and stop cycles.
        if (audioReceiver == null)
        {
            IntentFilter broadcast = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            broadcast.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcast.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            broadcast.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            broadcast.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, broadcast);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter broadcast = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            broadcast.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcast);
            }
        }

        if (playlistReceiver == null)
        {
            // These actions are the PlaylistManagerReceiver inputs: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter broadcast = new IntentFilter("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addAction("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, broadcast);
            }
        }

        // Refreshes the controls at once; it does nothing until the service connection has set
        // audioService.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // Writes the playlist out unless the manager is already saving or expanding.
        if (playlistExpandable && (!Radio100504_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here balances the bind in onStart; audioService keeps its last reference until
        // onDestroy.
        if (serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops blinking, leaves the time visible and removes pending progress updates so no timer
        // runs while stopped.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached views makes setTrackTitle and updateNowPlayingUi look them up again;
        // a null trackTitleView is also what lets updateNowPlayingUi reload the now-playing text
        // on the next start.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means no swatch colour, so the controls keep their background and only the foreground
        // tint is reapplied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public final void onItemClick(int i)
    {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (i < 0)
        {
            return;
        }

        playTrackAt(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row, each with the row position as item id and a
        // group id that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            String menuTitle = null;
            AudioItem audioItem = null;

            audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menuTitle = audioItem.title;
                menu.setHeaderTitle(menuTitle);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                // Without an item the menu gets a generic header and no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // The ringtone entry also needs a device with telephony.
                if (isPhoneAvailable())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String formatNowPlaying(AudioItem item)
    {
        // Builds "title (artist, album, year)" with only the present parts, adds the URI for
        // remote items, and falls back to the bare URI when there is no title. For example title
        // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". The result always
        // goes through the listening_to string, even when empty, and a null item gives "" inside
        // it.
        String content = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            content = item.title;
            boolean hasArtist = ((artist == null) || (artist.length() == 0)) ? false : true;
            boolean hasAlbum = ((album == null) || (album.length() == 0)) ? false : true;
            boolean hasYear = ((year == null) || (year.length() == 0)) ? false : true;
            if (hasArtist || hasAlbum || hasYear)
            {
                //title (artist, album, year)
                content = item.title + " (";
                if (hasArtist)
                {
                    content += artist;
                    if (hasAlbum)
                    {
                        content += ", " + album;
                    }
                    if (hasYear)
                    {
                        content += ", " + year;
                    }
                } else if (hasAlbum)
                {
                    content += album;
                    if (hasYear)
                    {
                        content += ", " + year;
                    }
                } else if (hasYear)
                {
                    //already know album == false
                    content += year;
                }
                content += ")";
            }
            //append the item's uri when it is meant to be shared
            if (item.isRemote())
            {
                if (content.length() > 0)
                {
                    content += " ";
                }
                content += item.uri;
            }
        } else if (item != null)
        {
            String t = item.uri;
            if ((t != null) && (t.length() > 0))
            {
                content = item.uri;
            }
        }
        
        //get text from string resources
        String text = getString(R.string.listening_to, content);

        return (text);
    }

    private void applyToolbarColors(int color)
    {
        // -1 takes the primary colour from the toolbar theme; if that attribute does not resolve,
        // the previous primaryColor stays.
        if (color != -1)
        {
            primaryColor = color;
        } else
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour, so play, pause and
            // stop all take primaryColor.
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // then telephony for the ringtone type only. The first failing check shows its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // RingtoneManager.TYPE_RINGTONE is 1, so only ringtones need a phone;
                        // notification and alarm sounds pass on any device.
                        if (isPhoneAvailable() || (ringtoneType != 1))
                        {
                            // SetRingtoneService receives the item, the playlist folder for
                            // resolving its file, and the type; its outcome comes back as a
                            // broadcast to SetRingtoneReceiver.
                            Intent extraIntent = new Intent(this, SetRingtoneService.class);
                            extraIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                            extraIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            extraIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(extraIntent);
                        } else
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        // The time view is looked up on first use and cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private boolean hasNewHtml(String html)
    {
        // True for a non-null URL that differs from the last failed one; with lastBadHtml set to
        // "u1", "u2" gives true and "u1" gives false.
        boolean hasNew = (html != null) && (!html.equals(lastBadHtml));
        return (hasNew);
    }

    private void playTrackAt(int i)
    {
        if (playlist != null)
        {
            // The local cursor moves first even if the service is not connected, so the list
            // highlight follows the tap.
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, and nothing plays when the adapter or the row is
        // missing or the service is not yet connected.
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null)
        {   //this is the index that matches the click, long click, or dialog menu item
            //selected
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", i);
                startService(intent);
                // Clearing the cached title view lets updateNowPlayingUi fetch the new track's
                // text.
                trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind, and the UI
                // refresh then runs in onServiceConnected.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    private void setTrackTitle(String text)
    {
        // Stored before the view check so the text survives in saved state even without a title
        // view.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return (getString(resId));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    /**
     * Returns the event name for this activity type.
     */
    private static String getEventName()
    {
        // Gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return (eventName);
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the four resource arrays and save the
        // result to the playlist file once expanded.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio100504_PlaylistManager.class);

        Playlist thePlaylist;
        // An empty playlist with the same key, source, modes and owner is placed in the manager's
        // static slot before startService, so it is there when the manager handles EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100504/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        thePlaylist = expander.build();
        Radio100504_PlaylistManager.setLoadedPlaylist(thePlaylist);

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100504_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100504_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100504_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100504_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100504_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Lookup state is cleared at once, so a later prepare or save sees no lookup in progress.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to handler, which was created with the activity on the
            // main thread, so it runs on the UI thread wherever the lookup listener is called
            // from.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String title = "";
                    String shoutcast = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    // Compared by reference with TrackInfo2.empty(), so only that returned object
                    // counts as no info. With info, the title becomes the item title, two line
                    // breaks and the song title, for example "Station", blank line, "Song"; the
                    // statistics block lists status, current and unique listeners, peak, max and
                    // bitrate, one per line.
                    if (info != null && (info != TrackInfo2.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            title = item.title + newline + newline + info.getSongTitle();
                        } else
                        {
                            title = item.title;
                        }
                        shoutcast += getString((info.online != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast +=
                            newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    private SharedPreferences getAudioPreferences()
    {
        // Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode
        // and setShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.AudioActivity",
            Context.MODE_PRIVATE);
        return (prefs);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Priority is the local playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            } else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (playlistMode);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Always OFF, so playlists that arrive by the manager broadcasts start with repeat off
        // whatever REPEAT_MODE holds.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     *
     * @param maxAgePlaylist
     */
    private void loadPlaylist(long maxAgePlaylist)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to
        // expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.LOAD", null,
            this, Radio100504_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100504_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylist);

        startService(intent);
    }

    private void updateAdapter()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter and later calls only swap its playlist, so the same
        // adapter is kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio100504));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay runs once, when both playlist and service exist; called from onCreate it waits,
        // and onServiceConnected repeats the same check. It plays only when the service is
        // stopped, or paused on a different playlist; for example autoPlayTrack 2 with the service
        // paused on another list plays row 2. Both autoplay fields are cleared in either case.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

                autoPlayOnStart = false;
            } else if (autoPlayOnStart)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
                {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Activity-private preferences; with nothing saved the list starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            //Save a completely visible scroll position, if possible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            //no completely visible item
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * "This playlist" means the service's list isSamePlaylist the local one, not necessarily the same
     * object.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return (playing);
    }

    private boolean canWriteSettings()
    {
        boolean can;
        // On API 23 and up, writing system settings needs a user grant checked with
        // Settings.System.canWrite; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= 23)
        {
            can = Settings.System.canWrite(this);
        } else
        {
            can = true;
        }
        return(can);
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports
        // no phone.
        boolean present = (t == null) || (t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return(present);
    }
    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
        // fails this check.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        return (mounted);
    }
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        // First permission step: the kind and row are stored and an explanation dialog is shown.
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles; Cancel or dismissing clears the pending values.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;

        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ixlevan.usaindiana");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);

                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, click, cancel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted write access continues to the storage
        // permission step with the stored kind and row; otherwise the pending values are dropped.
        // Every result is also passed to the superclass.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        // Second permission step. The pending values are set again so the rationale dialog and the
        // permission result can find them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int canWrite = ContextCompat.checkSelfPermission(this, permission);
        // Without storage permission, either a rationale dialog leads to the request or the
        // request is made at once. Its request code is the ringtone kind, which
        // onRequestPermissionsResult maps back to a type.
        if (canWrite != PackageManager.PERMISSION_GRANTED)
        {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (show)
            {
                final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio100504.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, click, cancel);
            } else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{permission}, requestCode);
            }
        } else
        {   //ringtone
            // With permission already granted, the kind maps straight to a RingtoneManager type;
            // kind 2 for row 5 calls setRingtoneFromItem(5, TYPE_NOTIFICATION). The pending values
            // are then cleared.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener click,
        DialogInterface.OnCancelListener cancel)
    {
        // Both buttons use the same click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener(cancel);

        AlertDialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this playlist, and exactly one of play and
        // pause is visible whenever both exist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void startRefreshProgress()
    {
        // The expanded action view of the refresh item serves as the spinner. Before the menu
        // exists, the request is recorded in progressPending and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Clears the pending flag even when there is no item, so a later menu build does not start
        // the spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Created when the activity is constructed, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    private void updateNowPlayingUi()
    {
        // Updates only when the service is playing this playlist; the title is loaded only when
        // the cached title view was cleared.
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                String time;
                // A position of -1 shows "0:00".
                if (currentTime != -1)
                {
                    time = TimeFormatter.format(currentTime);
                } else
                {
                    time = "0:00";
                }
                setTimeText(time);

                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    // Any earlier progress update is removed before a new one is posted one second
                    // out, so only one update chain runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        // The mode goes to the service, the local playlist and the preferences; a null or empty
        // feedback shows no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
        {
            showToast(feedback);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        // The service's own playlist object also gets the mode; after onServiceConnected adopts
        // it, this can be the same object as the local one.
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
        {
            showToast(feedback);
        }
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // One Toast is reused, so quick repeated toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100504.PlaylistManager.action.SAVE", null, this,
            Radio100504_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100504_playlist.json");

        // The playlist goes to the manager through its static slot before the SAVE intent is
        // started.
        Radio100504_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track selected in it where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Callers have already assigned the loaded list to playlist, so both names refer to the
        // same object here. With no service playlist the loaded one is handed over at once.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();

                // If the service list is equal to the loaded one nothing is realigned; if it is a
                // different playlist altogether, the method returns and the service keeps its own
                // list.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    //realign the current track with the newly loaded playlist
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept only when its item still matches the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an object, then by URI; for example, with the current track found
                    // at 5, the loaded list's index becomes 5. An index of -1 leaves the loaded
                    // list's index unchanged.
                    if ((trackIndex == -1) ||
                        (!AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOf(audioItem.uri);
                            }
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes the service's playback state so the row indicators match
                // what is playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Service connection.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            /**
             * Handles events upon connecting to service.
             */
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder carries a reference to the local service object; a binder of any
                // other class would fail this cast.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;

                updateNowPlayingUi();

                //blink the controls while paused
                if ((audioService != null) && (isPlayingThisPlaylist()))
                {
                    // A paused service on this playlist starts the blinking time display.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty service receives the local playlist. If the service already holds
                    // the same playlist, its object is adopted so both share one index and mode
                    // state. A different playlist is left alone.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // The track from the launch intent wins over autoplay from the start. Both
                    // flags are cleared so autoplay happens at most once. As in updateAdapter, it
                    // plays only when the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;

                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(0);
                        }

                        autoPlayOnStart = false;
                    }
                }
            }

            /**
             * Handles events after disconnection.
             */
            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Only the bound flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }

        };

    /**
     * Service connection.
     */
    class AudioCacheServiceConnection implements ServiceConnection
    {

        /**
         * Handles events upon connecting to service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service is pointed at the shared cache file and told to
            // merge this activity's own cache file into it.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100504_cache.dat");
        }

        /**
         * Handles events after disconnection.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clears the connection state only; audioCacheService keeps its last reference.
            cacheBinder = null;
        }

    }

    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                // Writes the position to the seek bar and time text, then posts itself again one
                // second later while the service is playing, so the chain ends by itself on pause
                // or stop.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int currentTime = audioService.getPosition();
                        String time;
                        if (currentTime != -1)
                        {
                            seekBar.setProgress(currentTime);
                            time = TimeFormatter.format(currentTime);
                        } else
                        {
                            seekBar.setProgress(currentTime);
                            time = "0:00";
                        }
                        setTimeText(time);

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else
                    {
                        int currentTime = audioService.getPosition();
                        String time;
                        if (currentTime != -1)
                        {
                            time = TimeFormatter.format(currentTime);
                        } else
                        {
                            time = "0:00";
                        }
                        setTimeText(time);

                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
    };
    /**
     * Each tick flips the time text between visible and invisible; it is started while paused and
     * stopped on Preparing, Stopped, Playing and in onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Off the UI thread, brings the cache entries of every playlist item in line with the files on
     * disk and the playback state, and returns whether any entry changed so onPostExecute can
     * redraw the list. The loops check isCancelled on every item, so onStop's cancel ends a run
     * early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100504 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null))
            {
                // Both preferences are read once per run; with the cache disabled every file
                // counts as missing.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                AudioCacheService audioCacheService = activity.audioCacheService;
                
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, no item is treated as playing and
                    // currentItem is AudioItem.empty().
                    boolean isPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    
                    AudioItem currentItem = isPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String guid = item.uri;

                            boolean itemPlaying = item.isSameAs(currentItem);
                            if (audioCacheService.isCacheItemAvailable(guid))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(guid);
                                // A pinned entry whose file is missing loses its flag.
                                if (cacheItem.pinned)
                                {
                                    boolean hasCachedFile = cacheEnabled &&
                                        (audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!hasCachedFile)
                                    {
                                        audioCacheService.setCacheItemFlag(guid, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCachedFile = cacheEnabled &&
                                        (audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (hasCachedFile)
                                    {
                                        audioCacheService.setCacheItemFlag(guid, true);
                                    } else
                                    {   //already established there's no cached file
                                        audioCacheService.setCacheItemStatus(guid,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // Queued entries are downloaded when auto-download is on, for
                                // downloadable items that are not live streams. Entries still
                                // marked PLAYING or STREAMING that are not the current track
                                // become STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((!isPlaylist) || (!itemPlaying)))
                                {
                                    audioCacheService.setCacheItemStatus(guid,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylist && itemPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setCacheItemStatus(guid, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState state;
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setCacheItemStatus(guid, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String guid = item.uri;
                        
                            if (audioCacheService.isCacheItemAvailable(guid))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(guid);
                                if (cacheItem.pinned)
                                {
                                    boolean hasCachedFile = cacheEnabled &&
                                        (audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!hasCachedFile)
                                    {
                                        audioCacheService.setCacheItemFlag(guid, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCachedFile = cacheEnabled &&
                                        (audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (hasCachedFile)
                                    {
                                        audioCacheService.setCacheItemFlag(guid, true);
                                    } else
                                    {   //already established there's no cached file
                                        audioCacheService.setCacheItemStatus(guid,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return (Boolean.valueOf(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object c)
        {
            Boolean changed = (Boolean) c;
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Handles events upon receiving broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service is bound and playing this playlist, so
            // another activity's playback does not touch these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing loads the new title, shows pause, stops blinking and resets the
                    // time to "0:00".
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        if ((blinkTask != null) && (currentTimeView != null))
                        {
                            blinkTask.stop();
                            
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time, shows play and stops blinking.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        
                        updatePlayPauseButtons(false);

                        if ((blinkTask != null) && (currentTimeView != null))
                        {
                            blinkTask.stop();
                        
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track text, so
                        // "Song" becomes "" while no_track stays.
                        boolean reset = ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))));
                        if (reset)
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing refreshes the title and time and restarts the once-per-second
                    // progress updates.
                    case Playing:
                    {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if ((blinkTask != null) && (currentTimeView != null))
                        {
                            blinkTask.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time display.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                
                // Every state change redraws the list so the row indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and updates the seek bar when present and the
                // time text always.
                if (seekBar != null)
                {
                    int time = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    String timeString = TimeFormatter.format(time);
                    setTimeText(timeString);
                } else
                {
                    int time = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(time);
                    setTimeText(timeString);
                }
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title is currently no_track; a stopped player with title "Song"
                // receiving "Other" shows "".
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        boolean reset = ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))));
                        if (reset)
                        {
                            text = "";
                        }        
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        /**
         * Handles events upon receiving broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Class PlaylistManagerReceiver
     * <p>
     * Instances of this class respond
     * to broadcasts from the
     * Radio100504_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's replies: a loaded or expanded playlist replaces the local one,
            // a missing saved list starts an expansion, and an expand error stops the spinner.
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // previous local list; the shuffle mode is also read from the previous list, which
                // carries the current shuffle into the new one. Reordering these lines would
                // change both results.
                boolean doRestore = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode; 

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is written back at once, through the manager's static slot
                    // and a SAVE intent.
                    savePlaylist();

                    if (doRestore)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();

                    boolean isAudioPlaylist = (audioService != null) &&
                        (isPlayingThisPlaylist());

                    //blink the controls while paused
                    if (isAudioPlaylist)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //no saved playlist, build it
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as loaded, without an extra save, because the expand request asked the
                // manager to save after expanding; the spinner stops whether or not a list was
                // received.
                boolean doRestore = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (doRestore)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.ixlevan.usaindiana.Radio100504.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; a
                // missing extra is ignored. Only ERROR_EXPANDING has an effect.
                PlaylistStatus value = (status != null) ? PlaylistStatus.valueOf(status) : null;
                if (value != null)
                {
                    switch (value)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
}
