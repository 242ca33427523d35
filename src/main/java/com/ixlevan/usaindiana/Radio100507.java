/*
 * Runs a radio playlist screen. It builds a track list or loads one, shows it in a RecyclerView,
 * and passes play, pause, stop, skip, share, cache, info and sound-setting actions to a bound
 * AudioService and other services through Intents. onStart binds the playback service and
 * registers three local broadcast receivers, and onStop undoes all of it, so the service and
 * receiver fields are only live between those two calls. When the service connects, the activity
 * either gives it this playlist or takes over the service's matching copy, then checks auto-play
 * once. The playlist manager service loads and expands playlists and reports back by broadcast;
 * the activity then swaps in the new list and syncs it with the player, while fields such as
 * pendingItem, permissionRequestCode and trackInfoShowing carry dialog, permission and saved-state
 * progress between callbacks.
 */
package com.ixlevan.usaindiana;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's
 * item-click and track-menu listener. Every row tap and every long-press menu therefore comes back
 * into this activity, and the menu choice arrives later in onContextItemSelected.
 */
public class Radio100507 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    //////////////////////////////////////////////////////////
    //
    //  Constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * the waiting dialog is what starts the track-info lookup, and showTrackInfo removes that
     * dialog again before opening the track-info one.
     */
    private static final int DIALOG_WAITING = 3;

    /**
     * These three codes do two jobs: each is a context-menu group id in onCreateTrackMenu and
     * onContextItemSelected, and each is a runtime-permission request code that
     * onRequestPermissionsResult switches on. They must stay different from each other and from
     * every CONTEXT_ITEM_* value.
     */
    private static final int PERM_REQUEST_SET_RINGTONE = 1;
    private static final int PERM_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * ringtone-type request that was waiting on that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Player type written into the service and into every play or start Intent, so the service
     * knows a playlist screen is driving it.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * These values are used as context-menu group ids. onContextItemSelected switches on the
     * group, and the menu item id carries the playlist row index, so two entries for different
     * rows can share a group. Each value must stay distinct from the three permission codes above.
     */
    private static final int CONTEXT_ITEM_SHARE_ID = 4;
    private static final int CONTEXT_ITEM_TRACK_INFO_ID = 6;
    private static final int CONTEXT_ITEM_TRACK_CACHE_ID = 11;
    private static final int CONTEXT_ITEM_TRACK_PREFETCH_ID = 12;
    private static final int CONTEXT_ITEM_TRACK_UNCACHE_ID = 13;
    private static final int CONTEXT_ITEM_TRACK_PLAY_ID = 14;
    private static final int CONTEXT_ITEM_TRACK_PAUSE_ID = 16;
    private static final int CONTEXT_ITEM_TRACK_STOP_ID = 17;
    private static final int CONTEXT_ITEM_TRACK_CLEAR_ID = 18;
    private static final int CONTEXT_ITEM_TRACK_DELETE_ID = 19;

    //////////////////////////////////////////////////////////
    //
    //  Members

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate asks StationNames for the id; share actions use it to build the fallback
     * text from the station name when no track text is available.
     */
    int stationId = -1;

    /**
     * Last toolbar swatch from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int swatchColor;

    /**
     * The pending ringtone request: the group code chosen in the menu and the playlist row index.
     * Both are -1 when nothing is waiting. Every cancel, refusal and finishing path resets them
     * together, so a stale index is never applied to a later permission result.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Starting icon and text colors; applyThemeColors overwrites them from the toolbar theme or
     * from the swatch callback before they are painted.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Created in onCreate. playTrack, onClick and the receivers read its adapter directly, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True from onServiceConnected until unbind or disconnect. Together with bindRequested it
     * stops onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Reflects whether the cache service connection is live; set and cleared only by
     * cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Set when state is handed over for a configuration change and cleared on every pause.
     */
    private boolean retainedForConfigChange;
    /**
     * One-shot flag, true only for a fresh launch that did not come from the notification. The
     * first check in the service connection or in setupRecyclerAdapter clears it, whether or not
     * playback actually started.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track list must be expanded by the playlist manager and cached as JSON, rather
     * than built directly from resources. It decides load or build in onCreate, re-sync in
     * onRestart, saving in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Feature switches for the track menu. The ringtone, notification and alarm entries only
     * appear when their flag is true, and onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    /**
     * When true the share action stays in the toolbar as an icon; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareOptionVisible = true;
    /**
     * Blink phase of the time label; each blinker tick applies it and then flips it.
     */
    private boolean timeTextVisible = false;

    /**
     * In-process broadcast bus for all three receivers. It is obtained in onCreate so that onStart
     * can register on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Main-thread handler. Lookup results and error fallbacks are posted here, so dialog changes
     * run on a later pass of the message loop and not inside the callback or prepare step that
     * produced them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Reused by showToast, so quick mode changes replace the text of one toast instead of stacking
     * several.
     */
    private Toast toast = null;


    /**
     * Row index from the launching Intent's AutoPlayTrack extra, -1 meaning none. It takes
     * priority over autoPlayOnStart and goes back to -1 after the first auto-play check.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when bindService is called and cleared on unbind, so repeated onStart calls before the
     * connection arrives do not bind a second time.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects, so nothing keeps a holder tied to the vanished
     * service.
     */
    private ServiceHolder pendingCallback;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is found. It is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; for expandable playlists it is set true.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item whose action view is expanded as a progress indicator; null when the menu
     * dropped the item or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Content of the track-info dialog, inflated once in onCreateDialog and then filled by
     * onPrepareDialog and read by onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Looked up on first use; onStop sets it to null so the next use finds it again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Time label. When there is no seek bar, the progress updater also reposts itself on this
     * view.
     */
    private TextView timeCurrentView;

    /**
     * Transport buttons, found once and then reused; updatePlayPauseButtons shows exactly one of
     * play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and it is compared with no_track when playback stops.
     */
    private String statusText;

    /**
     * This screen's playlist. It may be replaced by the service's matching copy or by a freshly
     * loaded or expanded list, and each replacement also points the adapter at the new list.
     */
    private Playlist playlist;

    /**
     * Background cache check task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Text shown in the track-info dialog. It lives in fields and in the saved state, so a
     * recreated activity can rebuild the dialog without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null while the waiting dialog's lookup runs. It is
     * saved so a recreated activity knows a lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling the waiting dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Scroll offset of the track-info dialog, applied after the dialog's layout pass in
     * onPrepareDialog.
     */
    int scrollY;

    //
    //  Bad parsing cache for Shoutcast...
    //
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is open. Its OK button and cancel clear it, and it is saved
     * so onCreate knows the dialog will come back.
     */
    boolean trackInfoShowing;

    /**
     * Connects to AudioService and, on every connection, settles which playlist instance the
     * screen and the service share before checking auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        //////////////////////////////////////////////////////////
        //
        //  ServiceConnection Overrides

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // get() may give null, which the checks below allow for; serviceBound is set true even
            // then.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Refresh title, time and buttons now that the service state can be read.
            updateNowPlaying();

            if (audioService != null)
            {
                // A paused track from this playlist makes the time label blink, the same as a
                // Paused broadcast would.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            //
            //  Get the dynamic playlist from the service...
            //
            if (playlist != null && audioService != null)
            {
                // Three cases. If the service has no tracks it takes ours. If it holds the same
                // playlist we adopt its instance, so index and state are shared. If it plays some
                // other playlist it is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    //
                    //  The service has our playlist.  Connect up to the service's version.
                    //
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    // The adapter must show the adopted instance, otherwise the list would keep
                    // reading the replaced copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // idle means nothing is playing, or the service is paused on another playlist;
                // only then may auto-play take over. For example, paused on this same playlist
                // gives isStopped false and the second term false, so idle is false and the paused
                // track is kept.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The explicit track from the Intent wins over auto-play from the start. Either
                // flag is cleared after this one check, even when idle was false and nothing
                // played.
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }

    };

    /**
     * Connects to the cache service; on connect it points the service at its working cache file
     * and starts merging this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //////////////////////////////////////////////////////////
        //
        //  ServiceConnection Overrides

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The working file name is set before the merge loader for the per-screen file is
            // started.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100507_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Drops any callback holder tied to the service that has just disconnected.
            cacheBound = false;
            pendingCallback = null;
        }

    };

    //
    //  Toggles the time text while blinking.
    //
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current phase and then flips it, so the label alternates
            // between visible and invisible. Every place that stops the blinker also forces the
            // label visible again.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays. It reposts itself only while
     * isPlaying is true, so it stops by itself on pause or stop, and updateNowPlaying has to post
     * it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        //////////////////////////////////////////////////////////
        //
        //  Runnable Implementation

        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // -1 means no position. The bar receives -1 unchanged and the label falls back to
                // 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Repost on the seek bar when it exists; the branch below reposts on the time
                    // label.
                    seekBar.postDelayed(this, 1000);
                }
            }
            else
            {
                // Without a seek bar only the label changes. setTimeText looks the label up first,
                // so the repost below uses the view it found.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }

    };

    //////////////////////////////////////////////////////////
    //
    //  Overrides

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Writes what is needed to rebuild the track-info flow and the controls after recreation: the
     * item being looked up, the dialog text and scroll offset, the menu progress flags and the
     * status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            // Only present while a lookup is in flight; onCreate treats its presence as a pending
            // dialog and reloads the playlist with a zero age limit.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key is spelled LastBad7Html here and in onCreate, so both places must change
        // together.
        outState.putString("LastBad7Html", lastBadHtml);

        boolean showing = trackInfoShowing;
        outState.putBoolean("ShowingTrackInfo", showing);

        // The offset is only read from a live dialog. Otherwise no TrackInfoScrollY entry is
        // written and onCreate falls back to 0.
        if (showing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the "listening to" text. With a title it gives the title, then album, artist and year
     * in parentheses joined by commas with empty parts skipped, then the URI if the item is
     * remote. Without a title it gives just the URI. Example: title "Song", no album, artist "A",
     * year "1999", local item → "Song (A, 1999)".
     */
    private String nowPlayingText(AudioItem item)
    {
        String formatted = "";

        if (item != null)
        {
            String sTitle = item.title;

            if (sTitle != null && sTitle.length() > 0)
            {
                String sNow = sTitle;

                String sAlbum = item.album;
                String sArtist = item.artist;
                String sYear = item.year;

                boolean haveAlbum = (sAlbum != null && sAlbum.length() > 0);
                boolean haveArtist = (sArtist != null && sArtist.length() > 0);
                boolean haveYear = (sYear != null && sYear.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    // Only the first non-empty field comes straight after the bracket; the later
                    // ones are prefixed with ", ". So album "X" and year "Y" without an artist
                    // gives " (X, Y)".
                    sNow += " (";
                    if (haveAlbum)
                    {
                        sNow += sAlbum;
                        if (haveArtist)
                        {
                            sNow += ", " + sArtist;
                        }
                        if (haveYear)
                        {
                            sNow += ", " + sYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        sNow += sArtist;
                        if (haveYear)
                        {
                            sNow += ", " + sYear;
                        }
                    }
                    else if (haveYear)
                    {
                        sNow += sYear;
                    }
                    sNow += ")";
                }

                // Remote items get their URI after a space, so shared text includes the stream
                // address.
                if (item.isRemote())
                {
                    if(sNow.length() > 0)
                    {
                        sNow += " ";
                    }
                    sNow += item.uri;
                }

                formatted = sNow;
            }
            else
            {
                // An item without a title falls back to its URI; if that is empty too, formatted
                // stays "" and only the template is left.
                String sUrl = item.uri;
                if (sUrl != null && sUrl.length() > 0)
                {
                    formatted = item.uri;
                }

            }
        }

        // The result always goes through the listening_to template, even for a null item or an
        // empty formatted text.
        String listening = getString(R.string.listening_to, formatted);

        return listening;
    }

    /**
     * On API 23 and later, asks the user for system-settings write access before a sound can be
     * set. It stores type and index first so onActivityResult can continue the same request;
     * Cancel, any other button or dismissing the dialog clears them.
     */
    @TargetApi (Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(final int type, int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                //
                                //  When the Intent comes back, we'll return to onActivityResult()
                                //
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package, and its
                                // result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialoginterface)
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
    }

    /**
     * Second stage of setting a sound: it makes sure storage write permission is held, then calls
     * setRingtone with the type that matches the group code. If permission is already granted it
     * acts at once and clears the pending pair. Otherwise it asks, showing a rationale dialog
     * first when Android says one is due, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int type, int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            //
            //  File save permission is not granted.
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is also the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio100507.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialoginterface)
                            {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is due, so the request goes straight out with type as its request
                // code; the pending pair stays set until the result arrives.
                ActivityCompat.requestPermissions(Radio100507.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            //
            //  File save permission is granted, so we set the ringtone directly.
            //
            switch (type)
            {
                // Group code 1 maps to the ringtone type, 2 to notification and 3 to alarm; any
                // other code sets nothing but still clears the pending pair.
                case PERM_REQUEST_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERM_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERM_REQUEST_SET_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener that switches on the button pressed, while back or outside
     * taps go to cancelListener. Callers reset their pending state in both paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Only the write-settings return is handled here. If the grant now holds and a request is
     * pending, the flow moves on to the storage permission stage; otherwise the pending request is
     * dropped. The base class then sees every result, this one included.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                {
                    requestRingtonePermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////
    //
    //  Lifecycle Overrides

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml, the last URL whose status lookup
     * failed; a null URL counts as not new. Example: lastBadHtml "u" and html "u" gives false, so
     * the lookup is skipped and the item is shown with empty info.
     */
    private boolean hasNewHtml(String html)
    {
        boolean fresh = (html != null && html.equals(lastBadHtml) == false);

        return fresh;
    }

    /**
     * Clears the in-flight lookup state, then on the main thread closes the waiting dialog, fills
     * the dialog fields from the item and any stream status, and opens the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAITING);

                    //
                    //  If live stream info, add the stuff from the stream.
                    //
                    if(info != null && info != TrackInfo2.empty())
                    {
                        String sNewline = System.getProperty("line.separator");

                        if(info.getSongTitle().length() > 0)
                        {
                            // A live song title goes after a blank line under the item's title.
                            trackTitle = item.title + sNewline + sNewline + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        //
                        //  More Shoutcast/Icecast info...
                        //
                        String sOnline = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);

                        // The online value 0 reads as offline and any other value as online; the
                        // listener counts and bitrate are put into their resource templates.
                        String sCurrent = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String sPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String sMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String sBitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Status block: online state, current and unique listeners, peak, maximum
                        // and bitrate, each on its own line using the platform line separator.
                        String sInfo = sOnline + sNewline +
                                sCurrent + sNewline +
                                sPeak + sNewline +
                                sMax + sNewline +
                                sBitrate;

                        shoutcastInfo = sInfo;

                        // Stream info carries no album, artist or year, so these are emptied and a
                        // previous track's values cannot show.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    }
                    trackDescription = item.description;
                    // New dialog content starts at the top.
                    scrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Routes a long-press menu choice by its group id, while the item id is the playlist row
     * index. It returns true for any known group, even when the group's enabling flag or data is
     * missing and nothing happens; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        boolean superCall = false;

        int menuGroup = item.getGroupId();

        int id = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (menuGroup)
        {
            // Sound entries first need system-settings write access on API 23 and later. Without
            // it the write-settings screen is requested, and the storage permission stage follows
            // when the user comes back.
            case PERM_REQUEST_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERM_REQUEST_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, id);
                    }
                }
                break;

            case PERM_REQUEST_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERM_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case PERM_REQUEST_SET_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERM_REQUEST_SET_ALARM_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;

            case CONTEXT_ITEM_SHARE_ID:
                //
                //  Share current track...
                //
                if (shareContextEnabled)
                {
                    // Share builds text for the chosen row and falls back to the station name. A
                    // missing playlist or item gets a toast instead, and then no share Intent is
                    // started.
                    String errorMessage = null;

                    String shareText = null;
                    if(playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(id);
                        if(shareItem != null)
                        {
                            shareText = nowPlayingText(shareItem);
                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                        }
                        else
                        {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    }
                    else
                    {
                        errorMessage = getString(R.string.error_no_playlist);
                    }

                    if(errorMessage != null)
                    {
                        Toast.makeText(this,  errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if(shareText != null)
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_PLAY_ID:
            // Group 15 also plays the chosen row.
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_ITEM_TRACK_PAUSE_ID:
                if(audioService != null && playlist != null)
                {
                    // Pause and stop only act when the service holds this playlist and the row is
                    // its current track; any other row is ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) == true)
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        // Commands go as service Intents built from the service's own action
                        // string and class, so they reach the running instance.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_STOP_ID:
                if(audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) == true)
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_CLEAR_ID:
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Clearing the current track also releases the player before its cached size
                    // is set to 0. For any other row only the cached size is reset, and only while
                    // the cache service is bound.
                    boolean clearService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) == true;
                    if (clearService)
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if(cacheService != null)
                        {
                            cacheService.setCacheSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if(cacheService != null)
                        {
                            cacheService.setCacheSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }

                    // Redraw the rows so the cache state shown for the track updates.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_PREFETCH_ID:
                if(playlist != null)
                {
                    // Prefetch only handles downloadable, non-live items. With the cache service
                    // bound it calls it directly; otherwise a DOWNLOAD Intent starts the service
                    // with autoplay off.
                    AudioItem asset = playlist.getItem(id);
                    if(asset != null)
                    {
                        //
                        //  Don't do anything with item ID / after completion -
                        //  we are just prefetching...
                        //
                        if (asset.isDownloadable() && asset.type.isLiveStream() == false)
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadFileDefault(asset.uri);
                            }
                            else
                            {
                                intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", asset.uri);
                                intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_CACHE_ID:
                if (playlist != null)
                {
                    AudioItem asset = playlist.getItem(id);
                    if(asset != null)
                    {
                        String title = asset.title;
                        if (asset.isDownloadable() && asset.type.isLiveStream() == false)
                        {
                            // Cache then play: a PendingIntent that plays this row through
                            // AudioService goes with the download, so playback can start once the
                            // file is ready. It also carries the playlist id, the manager's action
                            // prefix and a PendingIntent that reloads the saved playlist JSON.
                            // Fresh request codes keep each PendingIntent separate, because with
                            // flags 0 a matching existing one would be returned with its old
                            // extras.
                            int callbackId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100507_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio100507_PlaylistManager.createLoadIntent(this, "Radio100507_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, callbackId, playIntent, 0);
                            if(autoPlayIntent != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.downloadFile(asset.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", asset.uri);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }
                break;

            case CONTEXT_ITEM_TRACK_UNCACHE_ID:
                if (playlist != null && cacheService != null)
                {
                    AudioItem asset = playlist.getItem(id);
                    if(asset != null)
                    {
                        //
                        //  Don't do anything with item ID / after completion -
                        //  we are just uncaching...
                        //
                        cacheService.cancelDownload(asset.uri);
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_DELETE_ID:
                if (playlist != null)
                {
                    AudioItem asset = playlist.getItem(id);
                    if(asset != null)
                    {
                        //
                        //  Don't do anything with item ID / after completion -
                        //  we are just deleting from the cache...
                        //
                        if(cacheService != null)
                        {
                            cacheService.deleteCacheFile(asset.uri);
                        }
                        else
                        {
                            intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", asset.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_TRACK_INFO_ID:
                if (playlist != null)
                {
                    AudioItem asset = playlist.getItem(id);
                    if(asset != null)
                    {
                        // The lookup itself is deferred: this stores the item and shows the
                        // waiting dialog, and onPrepareDialog for that dialog starts the task.
                        pendingItem = asset;
                        showDialog(DIALOG_WAITING);
                    }
                }
                break;

            default:
                superCall = true;
                break;
        }

        if (superCall)
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores track-info and menu state and reads the auto-play extras. It
     * then either lets the playlist manager load or expand the playlist or builds the list from
     * resources and attaches the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100507_activity_title);

        // The controls stub is inflated with the radio layout; NO_ID lets the inflated root keep
        // its own layout id. The stub is hidden if inflation returned nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, then wired to this activity's onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip measuring itself again when row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        // Becomes true when the dialog was open or a lookup was in flight before recreation; the
        // saved playlist is then loaded with a zero age limit instead of one day.
        boolean trackInfoPending = false;

        if(savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = trackInfoShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is written straight back into the title view.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the start only happens on a fresh launch, meaning no saved state, that
        // did not come from the notification.
        autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

        //
        //  If a playlist load or expand is in progress, wait until its done and then submit
        //  the playlist to the audio service as we sync up...
        //
        if(Radio100507_PlaylistManager.isLoading(this) == false)
        {
            // With the manager idle, an expandable list is loaded from its saved JSON, and the
            // manager's broadcasts later install it. A fixed list is built here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100507_track_types, R.array.Radio100507_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                //
                //  Load the saved playlist and if it's > 1 day old expand and refresh
                //
                long maxAgeMilliSeconds = 86400000L;
                // The one-day limit set above is 86400000 ms = 24 × 60 × 60 × 1000. It drops to 0
                // when the track-info dialog was open or its lookup was pending before recreation.
                if(trackInfoShowing == true || trackInfoPending == true)
                {
                    maxAgeMilliSeconds = 0L;
                }
                loadPlaylist(maxAgeMilliSeconds);
            }
            else
            {
                // expandPlaylist sets the same key, source, modes and owner class, so both paths
                // describe this playlist the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100507/radio_playlist_7";
                expander = expander.withResources(this, R.array.Radio100507_track_files,
                        R.array.Radio100507_track_titles,
                        R.array.Radio100507_track_descriptions,
                        R.array.Radio100507_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle follows an existing playlist or the service, else sequential; repeat
                // always starts as OFF.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // A load is already running, so none is started here. On a fresh start the expandable
            // flag is worked out again, and a running expansion shows the refresh progress.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100507_track_types, R.array.Radio100507_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio100507_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog sets its content every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        Context context = this;

        switch (id)
        {
            case DIALOG_TRACK_INFO :
            {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing either way clears trackInfoShowing, so the dialog is not
                                // brought back after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            }
            break;

            case DIALOG_WAITING:
            {
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the lookup and removes the dialog, so the next
                // showDialog builds it again. With no task running, the cancel just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_WAITING);
                                }
                            }
                        });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the radio menu and trims it: share stays as an always-visible icon or is removed,
     * and refresh is kept only when refreshNeeded. A refresh started before the menu existed shows
     * its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);

        }
        // refreshItem is only kept when the item stays; otherwise it is nulled so
        // showRefreshProgress falls back to the pending flag.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not act on a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether the base class also sees the item; repeat items without a playlist
     * and both shuffle items leave it false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;

        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The list position is saved before re-expanding, so the rebuilt list can scroll
                // back to it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Shuffle items apply the mode but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the stream URI for remote items. Otherwise it uses the playlist's current item,
            // and failing that the station name. A service with a track but empty text and a local
            // item gives "", so the station name is used.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String sTitle = audioService.getNowPlayingText();
                    if (sTitle != null && sTitle.length() > 0 && sTitle.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlaying = getString(R.string.listening_to, sTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.isRemote())
                    {
                        if(nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * List position, playback state and current track are saved on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainedForConfigChange = false;
    }

    /**
     * For the track-info dialog, fills each section from the fields and hides the heading, divider
     * and text of any empty section. For the waiting dialog, starts the info lookup for
     * pendingItem: stream status for live items, tag reading from an asset or a remote file
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(trackInfoShowing == true && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows track_has_no_title instead.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Every section below follows one rule: non-empty text shows heading, line and
                // text; empty or null text hides all three.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null)
                    {
                        infoView.setText(trackArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null)
                    {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null)
                    {
                        infoView.setText(trackAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null)
                    {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null)
                    {
                        infoView.setText(trackYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null)
                    {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcastInfo != null && shoutcastInfo.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null)
                    {
                        infoView.setText(shoutcastInfo);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null)
                    {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null)
                    {
                        infoView.setText(trackDescription);
                        infoView.setVisibility(View.VISIBLE);

                        // Only the description section applies the saved offset. Posting waits for
                        // layout, so scrollTo has real content height to work with.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                // Post this after layout & drawing complete...
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null)
                    {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if(id == DIALOG_WAITING)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                // Live streams ask their status page unless this URL already failed. A URL that
                // failed before shows the item with empty info and no new request.
                if (item.type.isLiveStream())
                {
                    boolean newHtml = hasNewHtml(item.uri);
                    if(newHtml)
                    {
                        pendingItem = item;

                        StreamInfoTask.LookupListener caller = new StreamInfoTask.LookupListener()
                        {
                            @Override
                            public void onResult(final TrackInfo2 result)
                            {
                                TrackInfo2 newInfo = null;

                                // The instanceof test also filters out a null result, which then
                                // shows only the item's own title and description.
                                if(result instanceof TrackInfo2)
                                {
                                    newInfo = result;
                                }

                                showTrackInfo(item, newInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A server without a status page is not asked again.
                                if (code == -3 || code == -1)
                                {
                                    // Only these two codes are recorded; any other error leaves
                                    // the URL open to a new lookup next time.
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(caller);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // For file tracks the callback ends the wait, copies artist, album and year,
                    // using "" when info is null, and opens the dialog without any stream status.
                    TrackInfoCallback caller = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING);
                            trackTitle = item.title;
                            trackArtist = info != null ? info.artist : "";
                            trackAlbum = info != null ? info.album : "";
                            trackYear = info != null ? info.year : "";
                            shoutcastInfo = "";
                            trackDescription = item.description;
                            scrollY = 0;
                            trackInfoShowing = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(caller);
                        pendingTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder, or to the fixed key
                            // when there is no playlist; an empty folder means the asset root.
                            // Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio100507/radio_playlist_7";
                            if(folder != null && "".equals(folder) == false)
                            {
                                folder += "/";
                                assetPath = folder + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends the wait: empty info is
                            // posted, so the dialog shows the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        //
                                        //  Emulate an empty return info object...
                                        //
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item not bundled as an asset is read from its URI by a background
                        // task.
                        RemoteInfoTask task = new RemoteInfoTask(caller);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, the waiting dialog is removed and a toast shown on the next
                // pass of the message loop rather than during its own prepare.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_WAITING);
                            Toast.makeText(Radio100507.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Finishes a storage permission request: the request code picks the sound type and
     * permissionItemIndex picks the track. A denial sets nothing. The pending pair is reset in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERM_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Coming back to an expandable list refreshes ads and syncs again: an EXPANDED status starts a
     * new expansion and a SAVED one reloads the file with a one-day limit. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio100507_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliSeconds = 86400000L;
                loadPlaylist(maxAgeMilliSeconds);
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

    /**
     * Marks that state is being kept for a configuration change; the next onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService once, registers each receiver that is not already registered, then
     * refreshes the now-playing views. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            // The binding Intent carries the START action and the playlist player type;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts under this screen's own Radio100507 prefix, so other
            // screens' managers do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache checking,
     * unbinds, unregisters the receivers and stops the blink. The title view and seek bar are
     * dropped so later updates look them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && Radio100507_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            // Only updater callbacks queued on the time label are removed here; one posted on the
            // seek bar stops once the service is no longer playing.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none, so the controls bar keeps its background, but the text color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int text)
    {
        if(swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(text);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////////////////////////
    //
    //  Utilities

    private void applyThemeColors(int text)
    {
        // -1 takes the text color from the toolbar theme's primary color; any other value is used
        // as given. tintColor then comes from the theme's accent, with textColor as fallback. The
        // play, pause and stop icons and the title and time text all get textColor.
        if(text == -1)
        {
            int defaultToolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defaultToolbarThemeId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultToolbarThemeId));
            }
        }
        else
        {
            textColor = text;
        }
        tintColor = textColor;
        int defaultToolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (defaultToolbarThemeId != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, defaultToolbarThemeId), textColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            // SRC_IN keeps the icon's shape and alpha but fills it with the given color.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }
        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if(trackTime != null)
        {
            trackTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences stored under an AudioActivity name; the repeat and shuffle modes are kept here.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Sounds are only set while external storage is mounted with read and write access.
     */
    private static boolean isStorageMounted()
    {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);

        return mounted;
    }

    /**
     * Gives "radio_event": the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist ours, whatever the playback state.
     */
    private boolean isPlaylistPlaying()
    {
        boolean match = (audioService != null && playlist != null);
        if (match)
        {
            match = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return match;
    }

    /**
     * Asks the manager service to load the saved playlist JSON with maxAgeMilliSeconds as its age
     * limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100507.PlaylistManager.action.LOAD", null, Radio100507.this, Radio100507_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100507_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the local playlist, stores it under REPEAT_MODE and
     * shows the toast text when one is given; menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored by enum name; commit writes the change before returning.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(showToast != null && showToast.length() > 0)
        {
            showToast(showToast);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist object, since they can be
     * separate instances, then stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if(audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(showToast != null && showToast.length() > 0)
        {
            showToast(showToast);
        }
    }

    /**
     * One toast is created and reused; each call replaces its text and shows it again. Null or
     * empty text shows nothing.
     */
    private void showToast(String toastString)
    {
        if (toastString != null && toastString.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Does nothing, and the base class version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {

    }

    //////////////////////////////////////////////////////////
    //
    //  Private methods


    private boolean canWriteSettings()
    {
        // Before API 23 this is true; from 23 on Settings.System.canWrite decides.
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True when the device reports a phone radio, or when no TelephonyManager is available at all.
     * The ringtone menu entry and setRingtone both use it to keep the ringtone option off devices
     * without calling.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = (manager == null ? -1 : manager.getPhoneType());

        // Example: a manager reporting PHONE_TYPE_NONE gives false, while no manager at all gives
        // true.
        return manager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, the row index and whether the item is a live stream, then hands the item,
     * its folder and the RingtoneManager type to SetRingtoneService. Each refusal is a long toast
     * naming the sound type or the missing item or playlist.
     */
    private void setRingtone(int id, int type)
    {
        if (isStorageMounted() == false)
        {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else
        {
            String errorMessage = null;

            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(id) ? playlist.getItem(id) : null);
                if (item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached for a ringtone only on a device with a phone; notification and
                        // alarm sounds are allowed on any device.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                errorMessage = getString(R.string.error_no_playlist);
            }

            if (errorMessage != null)
            {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers only pass the three types set in the permission
     * switches.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(id));
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved list position, then runs the one-shot auto-play check if the service is
     * already bound.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null)
        {
            // This activity serves as the context, the item-click listener and the track-menu
            // listener, and rows use the radio row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100507));
        }
        else
        {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scrolling after the adapter is set means the saved position refers to the current rows.
        restoreScrollPosition();

        // Auto-play only acts when the service is stopped, or is paused on a different playlist.
        // In all other states nothing plays, but the auto-play flags are cleared anyway, so the
        // chance is used up.
        if(playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: a service paused on another playlist gives isStopped false, isPaused
                // true and samePlaylist false, so canAutoPlay becomes true and the track starts.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean canAutoPlay = audioService.isStopped();
                if (!canAutoPlay)
                {
                    canAutoPlay = audioService.isPaused() && !samePlaylist;
                }
                if (canAutoPlay)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean canAutoPlay = audioService.isStopped();
                if (!canAutoPlay)
                {
                    canAutoPlay = audioService.isPaused() && !samePlaylist;
                }
                if (canAutoPlay)
                {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current track in sync.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                Playlist.prepare();
                // If the service's playlist equals ours, the new list only takes over the playback
                // state. Otherwise, when it is the same playlist, the track the service is on is
                // found in the new list, first as an item and then by URI, so the new list points
                // at what is playing. A different playlist returns early and leaves the service
                // alone.
                if (service.isEqualTo(playlist) == false)
                {
                    if (service.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }
                    int currentIndex = service.getCurrentIndex();
                    // The service's stored index is only trusted if it still names the item
                    // actually playing.
                    if (currentIndex == -1 || AudioItem.areSame(service.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new list is
            // installed directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Saves current scroll position.
     */
    private void saveScrollPosition()
    {
        // Along with the first fully visible row, 0 when none is fully visible, this stores the
        // playback state name and the current track index in the activity's private preferences.
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        int playerIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playerIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to previously stored position in list.
     */
    private void restoreScrollPosition()
    {
        // Only the row index is read back; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = 0;

            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets the playlist's current index, then, if the adapter has a track there and the service is
     * bound, installs the playlist in the service and sends a play Intent for that index. Nothing
     * is sent when the row or the service is missing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter == null ? null : adapter.getItem(index));
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the title view makes updateNowPlaying write the title again, since it
                // only does so while this field is null.
                trackTitleView = null;

                // If the connection has dropped, the same play Intent is used to bind again, and
                // onServiceConnected then refreshes the views.
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * Reads from the local playlist first, then from the service, and otherwise returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        if(shuffle == null)
        {
            if(playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Gives the manager a playlist built only from the key, source, modes and owner, then asks it
     * to expand the four resource arrays and save the result to the JSON file. Progress shows
     * until a PLAYLIST_EXPANDED or expansion ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100507_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100507/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio100507_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100507_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100507_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100507_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100507_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100507_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressPending so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress()
    {
        boolean showPending = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            showPending = false;
        }
        progressPending = showPending;
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; in every other
     * case play shows. Example: another screen's playlist playing leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playbackShowing = (playing && isPlaylistPlaying());

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if (playbackShowing)
            {
                playButton.setVisibility(ImageButton.GONE);
            }
            else
            {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if (playbackShowing)
            {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Updates title, time and buttons only while the service holds this playlist. The title is
     * written only when trackTitleView is null, which is why playTrack and onStop clear that
     * field. While playing, the progress updater is started again one second later.
     */
    private void updateNowPlaying()
    {
        if (audioService != null)
        {
            if (isPlaylistPlaying())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    setTimeText(text);
                    if (audioService.isPlaying())
                    {
                        if(timeCurrentView != null)
                        {
                            // Removing first keeps a single updater chain running instead of two
                            // side by side.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE Intent, so the service
     * saves this instance.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100507.PlaylistManager.action.SAVE", null, this, Radio100507_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100507_playlist.json");
        Radio100507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    //////////////////////////////////////////////////////////
    //
    //  OnClickListener Implementation

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play installs this playlist in the service and sends its current index, 0 without a
        // playlist. Pause and stop send their commands whatever the service is playing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Skip buttons command the service only when it holds this playlist. Otherwise they
            // move the local current index and redraw, so the next play starts from the new row.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle and shows a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the current mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    /**
     * Walks the playlist on a worker thread and repairs cache entries, so their flags match the
     * files present and the one track the service is on. It returns whether anything changed, and
     * onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100507 activity;

        //////////////////////////////////////////////////////////
        //
        //  Overrides

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches as current.
                    AudioItem currentTrack = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String trackUrl = track.uri;
                            boolean sameTrack = track.isSameAs(currentTrack);
                            if(activity.cacheService.isCacheItemAvailable(trackUrl))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(trackUrl);
                                // A pinned entry loses its pin when its file is missing or caching
                                // is disabled, since inCache is then false.
                                if(item.pinned == true)
                                {
                                    boolean inCache = (cacheEnabled && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(item.fileName)).exists());

                                    if(inCache == false)
                                    {
                                        //
                                        //  The item is still marked as cached but its file is gone...
                                        //
                                        activity.cacheService.setCacheItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean inCache = (cacheEnabled && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(item.fileName)).exists());
                                    if(inCache == true)
                                    {
                                        //
                                        //  The item was downloaded but not pinned; its file is in the cache,
                                        //  so mark it as pinned...
                                        //
                                        activity.cacheService.setCacheItemFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        //
                                        //  The item is marked as downloaded but its file is gone...
                                        //
                                        activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackState = item.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks start downloading. An entry left as PLAYING or STREAMING
                                // for a track that is not current is reset to STOPPED.
                                if(autoDownload == true && trackState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && track.type.isLiveStream() == false)
                                    {
                                        activity.cacheService.downloadFileDefault(track.uri);
                                    }
                                }
                                else if(trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING)
                                {
                                    if(isSame == false || sameTrack == false)
                                    {
                                        activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. Any other service state skips it through continue,
                            // without setting changed.
                            if(isSame == true && sameTrack == true)
                            {
                                //
                                //  Set the status of the only thing that can be playing
                                //
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    //
                    //  No audio service
                    //
                    int trackCount = activity.playlist.size();
                    // Without a service only the file-based repairs run, and no entry is marked as
                    // playing.
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if(track != null)
                        {
                            String trackUrl = track.uri;
                            if(activity.cacheService.isCacheItemAvailable(trackUrl))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(trackUrl);
                                if(item.pinned == true)
                                {
                                    boolean inCache = (cacheEnabled && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(item.fileName)).exists());

                                    if(inCache == false)
                                    {
                                        //
                                        //  The item is still marked as cached but its file is gone...
                                        //
                                        activity.cacheService.setCacheItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean inCache = (cacheEnabled && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(item.fileName)).exists());
                                    if(inCache == true)
                                    {
                                        //
                                        //  The item was downloaded but not pinned; its file is in the cache,
                                        //  so mark it as pinned...
                                        //
                                        activity.cacheService.setCacheItemFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        //
                                        //  The item is marked as downloaded but its file is gone...
                                        //
                                        activity.cacheService.setCacheItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can cast it back.
            return (Boolean) changed;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean result = (Boolean)o;

            // Nothing is redrawn if the task was cancelled, for example by onStop.
            if(isCancelled() == false)
            {
                if(result == true && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //////////////////////////////////////////////////////////
        //
        //  Overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Reacts to AudioService broadcasts, but ignores all of them while the service does not hold
     * this playlist, so another screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //////////////////////////////////////////////////////////
        //
        //  Overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playlistPlayerActive = isPlaylistPlaying();

            if (playlistPlayerActive == false)
            {
                return;
            }

            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                // The extra must hold a PlaybackState name; Enum.valueOf throws on null or unknown
                // text.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Preparing shows the pause button early and shows the time steadily until real
                    // positions arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress updater through updateNowPlaying and stops
                        // any blinking.
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stop resets the bar and time to zero and shows it steadily. The title is
                    // cleared unless it shows the no_track text.
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the bar when it exists and always update the label.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any new text becomes "" unless
                // statusText is null or already equals no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for ringtone success and error broadcasts; both branches are empty, so neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //////////////////////////////////////////////////////////
        //
        //  Overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Installs playlists from the manager. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, reset repeat to OFF, keep shuffle, sync the service and reattach the
     * list. NOT_LOADED starts an expansion instead, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //////////////////////////////////////////////////////////
        //
        //  Overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the swap: the service counts as ours when it has no playlist or
                // the same one, and then it is handed the new instance after the sync.
                boolean hadTrackPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist remotePlaylist = Radio100507_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null)
                {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();
                    // Only the LOADED path saves here; the expand request was sent with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    if(hadTrackPlaying == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updateNowPlaying();

                    if (audioService != null)
                    {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean hadTrackPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist remotePlaylist = Radio100507_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null)
                {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();

                    if(hadTrackPlaying == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.ixlevan.usaindiana.Radio100507.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf expects a PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative ids mean no valid row and are ignored; any other tapped row plays at once.
     */
    @Override
    public void onItemClick(int id)
    {
        if (id < 0)
        {
            return;
        }

        playTrack(id);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses its action constant as group id
     * and the row index as item id, which onContextItemSelected reads back. The info entry needs
     * an item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int id)
    {
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ITEM_TRACK_INFO_ID, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(PERM_REQUEST_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(PERM_REQUEST_SET_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(PERM_REQUEST_SET_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(CONTEXT_ITEM_SHARE_ID, id, 0, R.string.audio_context_menu_share);
            }
        }
    }


}
