/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start intents
 * for play, pause, stop, skip, shuffle, repeat and per-item context actions. Playlists are either
 * built at once from array resources or loaded, expanded and saved by Radio100534_PlaylistManager,
 * whose local broadcasts reach PlaylistManagerReceiver, replace the playlist field and are passed
 * to the service through syncServicePlaylist. AudioServiceReceiver, progressRunnable and
 * blinkRunnable keep the title, time text, seek bar and play/pause buttons in step with the
 * service, but only while isPlayingThisPlaylist holds. The service bind and the three receivers
 * are set up in onStart and undone in onStop. Ringtone requests go through a write-settings check
 * and then a storage permission check, with pendingRequestCode and pendingTrackIndex carrying the
 * request across those asynchronous steps.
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

import com.ixlevan.usaindiana.AudioService.PlaybackState;
import com.ixlevan.usaindiana.CacheItem.CacheState;
import com.ixlevan.usaindiana.Playlist.AdvanceReason;
import com.ixlevan.usaindiana.Playlist.PlaylistExpander;
import com.ixlevan.usaindiana.Playlist.PlaylistSource;
import com.ixlevan.usaindiana.Playlist.RepeatMode;
import com.ixlevan.usaindiana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity: shows the playlist of streams, controls playback through
 * the audio service and offers ringtone, sharing, track info and cache
 * actions for the list items.
 */
public class Radio100534 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DLG_GETTING_TRACK_INFO is an indeterminate progress dialog that is up while a lookup task
     * runs. DLG_DISPLAY_TRACK_INFO shows the results gathered in the trackInfo fields.
     */
    private static final int DLG_DISPLAY_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult handles only this code and passes
     * everything to the base class as well.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /* Context menu group ids. */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_PLAY = 11;
    private static final int CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;
    private static final int CONTEXT_TRACK_PLAY = 14;
    private static final int CONTEXT_TRACK_REPLAY = 15;
    private static final int CONTEXT_TRACK_PAUSE = 16;
    private static final int CONTEXT_TRACK_STOP = 17;
    private static final int CONTEXT_TRACK_CLEAR = 18;
    private static final int CONTEXT_CACHE_REMOVE = 19;

    private static boolean enabled = true;

    /**
     * Used to check whether parent activities are still reachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /** Color from toolbar swatch, used as background of the controls. */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. The Stopped branch of AudioServiceReceiver compares it
     * with the no_track string to decide whether a real title is showing and must be blanked. It
     * is saved and restored across recreation, and onCreate shows it again at once.
     */
    private String statusText;

    /**
     * Set from the binder in audioServiceConnection and set to null in onDestroy. It is not
     * cleared in onStop, so after a restart it can still point at the old service until the new
     * bind completes; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart from issuing a second bindService while an earlier
     * one is still waiting for its callback; onStop clears both only when it actually unbinds.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Filled in by cacheServiceConnection. When it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceHolder cacheBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and set to null in onStop when present, so a sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 until onCreate looks up the station index through StationNames.getStationId; a value
     * already set is kept.
     */
    int stationId = -1;
    /**
     * -1 means no ringtone request is waiting. The request code selects the type (1, 2 or 3).
     * pendingTrackIndex holds the list position of the track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Tint for the control icons and time and title text. It starts as white with alpha 0xdf and
     * is replaced by applyThemeColor; secondaryColor starts equal to it.
     */
    private int currentColor = 0xdfffffff;
    private int secondaryColor = currentColor;
    /**
     * These flags decide both which entries onCreateTrackMenu adds and whether the matching branch
     * in onContextItemSelected acts, so a disabled entry is also ignored if its group id arrives.
     * With the defaults shown, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean shareOptionShown = true;
    /**
     * Phase of the blink cycle toggled by blinkRunnable; it flips only when timeCurrentView
     * exists.
     */
    private boolean titleVisible = false;
    private View trackInfoView;
    /**
     * Content of the track info dialog. It is kept in fields so onPrepareDialog can fill the
     * dialog views and onSaveInstanceState can carry it across recreation; onCreate restores each
     * value under its own key.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up. onPrepareDialog fills the views only when it is set, the
     * OK button and cancel clear it, and onCreate forces a fresh playlist load (maxAge 0) when it
     * was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It must be set before
     * showDialog(DLG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
     * onSaveInstanceState stores it when non-null, and its presence after recreation also forces
     * maxAge 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created while the activity object is built on the main thread, so runnables posted to it
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Written by the stream lookup's error callback for codes -1 and -3 and read by isNewHtml, so
     * a URL that failed is not fetched again; it survives recreation under the saved-state key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra, or -1. It is reset to
     * -1 by refreshPlaylistAdapter or onServiceConnected, whichever first runs with both a
     * playlist and a bound service, whether or not playback was started.
     */
    private int autoPlayTrackIndex = -1;
    /** If true, runs expand process and shows progress in action bar. */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first place that can
     * autoplay plays track 0 and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu is built and when the
     * item was removed; showRefreshAction defers through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Playlist the adapter shows. It is replaced by a loaded or expanded playlist from the
     * manager, or by the service's own instance when both describe the same list, so callers must
     * not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * @param item
     *            May be null.
     * @return String. Never null.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String message;
        // Builds the title followed by album, artist and year in parentheses, comma separated,
        // leaving out blank parts. Example: title Song, blank album, artist Band, year 1999 gives
        // Song (Band, 1999); title Song with all three blank gives just Song.
        if (item != null)
        {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) )
            {
                /*
                 * Title. Append (Album, Artist, Year) if any of those are not
                 * blank.
                 */
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                StringBuilder builder;
                if ( (hasAlbum) || (hasArtist) || (hasYear) )
                {
                    message = title + " (";
                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }
                        if (hasYear)
                        {
                            builder = new StringBuilder();
                            message = builder.append(message).append(", ")
                                    .append(year).toString();
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;
                        if (hasYear)
                        {
                            builder = new StringBuilder();
                            message = builder.append(message).append(", ")
                                    .append(year).toString();
                        }
                    }
                    else if (hasYear)
                    {
                        builder = new StringBuilder();
                        message = builder.append(message).append(year)
                                .toString();
                    }
                    message += ")";
                }
                else
                {
                    message = title;
                }
                // Remote items get their URI appended after a space, so the share text carries the
                // stream address after the title.
                if (item.isRemote())
                {
                    if (message.length() == 0)
                    {
                        message = item.uri;
                    }
                    else
                    {
                        message += " " + item.uri;
                    }
                }
            }
            else
            {
                // Without a title, the bare URI is used, or an empty message when the URI is blank
                // too.
                String url = item.uri;
                if ( (url != null) && (url.length() > 0) )
                {
                    message = item.uri;
                }
                else
                {
                    message = "";
                }
            }
        }
        else
        {
            message = "";
        }
        // Every path passes the message through the listening_to format. Callers that test the
        // length of the result test this formatted string, not the bare message.
        return getString(R.string.listening_to, message);
    }

    /**
     * Finishes a ringtone request once storage access is available. requestCode 1, 2 or 3 picks
     * ringtone, notification or alarm, and it doubles as the runtime permission request code. It
     * must therefore stay in step with onRequestPermissionsResult and onActivityResult. The
     * trackIndex argument is passed on as the first argument of setAsRingtone, which treats it
     * as the playlist position.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex)
    {
        /*
         * Two step process: check (and possibly get) permission, then
         * finish the request if it is granted.
         */
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Write-settings access is already in place when this runs: onContextItemSelected calls
        // here only when canWriteSettings is true, and onActivityResult only after it became true.
        int permissionStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStorage != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation should be shown, a dialog asks first. OK
            // requests the permission with pendingRequestCode, so onRequestPermissionsResult can
            // map the answer back to the ringtone type. Cancel, any other button or dismissal
            // drops the pending request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                /*
                 * Explain the permission and let the user decide.
                 */
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio100534.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Requests at once. The answer arrives in onRequestPermissionsResult, which reads
                // pendingTrackIndex, so the pending fields stay set until then.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestCode);
            }
        }
        else
        {
            /*
             * Proceed directly.
             */
            switch (requestCode)
            {
                // Permission already held, so the request runs now; request codes other than 1, 2
                // or 3 do nothing here.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared after it ran, so a later write-settings result cannot
            // replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Kicks off service to load playlist.
     * 
     * @param maxAge Maximum age of playlist to be considered.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent;

        // The manager service reads the named JSON file. maxAge goes under the MAX_AGE_MILLISECS
        // extra in milliseconds; callers pass 0 or 24*60*60*1000 = 86,400,000 (one day). The reply
        // is expected as one of the manager broadcasts registered for PlaylistManagerReceiver in
        // onStart.
        intent = new Intent(
                "com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.LOAD",
                null, this, Radio100534_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100534_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows track information.
     * 
     * @param item
     * @param info
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The task and pending item are cleared first, so cancelling the progress dialog
        // afterwards finds no task and does nothing more.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posting to the handler runs the dialog work on the main thread, whatever thread
            // delivered the result.
            handler.post(new Runnable() {
                public void run()
                {
                    String value;

                    removeDialog(DLG_GETTING_TRACK_INFO);
                    value = "";
                    // A null info or the shared TrackInfo2.empty() instance (compared by
                    // reference) means there is no stream data: only the item title is shown, and
                    // the stream text stays empty so onPrepareDialog hides that section.
                    if ( (info == null) || (info == TrackInfo2.empty()) )
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // The song title reported by the stream follows the item title after a
                            // blank line, e.g. Station, empty line, Song.
                            trackInfoTitle = item.title + NL + NL
                                    + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value reads as online, followed by listener counts and
                        // bitrate on separate lines.
                        value = info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Example: online 1, current 12, unique 10, peak 30, max 100 and bitrate
                        // 128 give the online status followed by four lines, each filled from its
                        // format resource.
                        value += NL
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + NL + getString(
                                R.string.metadata_peak_listeners, info.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + NL + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoShoutcast = value;
                    // Artist, album and year are blanked so values from an earlier file lookup do
                    // not show up in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position is reset so the new dialog opens at the top; onPrepareDialog
                    // scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_DISPLAY_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist's shuffle mode, saves it in shared preferences and
     * shows a toast with message. We can pass null for message to avoid
     * showing a toast.
     * 
     * @param shuffleMode The resulting state of shuffle mode in shared
     *            preferences.
     * @param message String to display as a Toast when changing state or
     *            null for no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        Playlist playlist;

        // Both the activity playlist and the service playlist get the mode; they may be separate
        // objects or the same one, and either may be missing.
        playlist = this.playlist;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The mode is stored by enum name under PLAYLIST_MODE in the file from
                // getPlayerPreferences. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * Sets the playlist's repeat mode, saves it in shared preferences,
     * sends it to the audio service and optionally shows a toast. We can pass
     * null for message to avoid showing a toast.
     * 
     * @param repeatMode Specifies what files to play and what to do when a
     *            file is finished.
     * @param message Message to show in a toast, or null for no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // The service gets the repeat mode through its setter, whereas setShuffleMode writes
            // straight onto the service playlist; the activity playlist is updated as well.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE in the player preferences file; commit
                // writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * Determines whether specified HTML differs from the last bad one.
     * 
     * @param html String or null. If null we return false.
     * @return True or false.
     */
    private boolean isNewHtml(String html)
    {
        boolean value;

        // Example: with lastBadHtml null, any non-null URL counts as new; once a URL failed with a
        // recorded error code, that same URL returns false and the network lookup is skipped.
        if (html != null)
        {
            value = !html.equals(lastBadHtml);
        }
        else
        {
            value = false;
        }
        return value;
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;

        // Both buttons share one click listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back-press and
        // outside-touch dismissal.
        builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing and holds this playlist; in
        // every other case the play button shows. Each button is looked up on first use if
        // onCreate did not find it.
        if ( (isPlaying) && (isPlayingThisPlaylist()) )
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode,
            int trackIndex)
    {
        /*
         * The result comes back in onActivityResult, which redoes the
         * request if the permission has been granted.
         */
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for this package's
                                // modify-system-settings access; the result returns to
                                // onActivityResult with PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent,
                                        PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message)
    {
        if ( (message != null) && (message.length() > 0) )
        {
            // One Toast object is reused and its text replaced, so quick successive messages
            // replace each other rather than queueing up.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int swatchPrimaryColor)
    {
        ImageView view;
        int theme;

        // -1 means no swatch color was given: the toolbar theme's primary color is used, and
        // currentColor keeps its old value if the theme attribute resolves to 0. onCreate passes
        // -1; onToolbarSwatchReady passes the toolbar ARGB.
        if (swatchPrimaryColor == -1)
        {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                swatchPrimaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, theme));
                currentColor = swatchPrimaryColor;
            }
        }
        else
        {
            currentColor = swatchPrimaryColor;
        }
        // secondaryColor starts equal to currentColor and is replaced by the theme's accent color,
        // with currentColor as that call's second argument, whenever a toolbar theme resolves.
        secondaryColor = currentColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme), currentColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time text get the same color.
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view2 = (TextView) findViewById(R.id.track_title);
        if (view2 != null)
        {
            view2.setTextColor(currentColor);
        }
        view2 = (TextView) findViewById(R.id.time_current);
        if (view2 != null)
        {
            view2.setTextColor(currentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the ringtone service to set the track at the given position as
     * ringtone, notification or alarm sound.
     * 
     * @param position Index of the track in the playlist.
     * @param ringtoneType One of the RingtoneManager types.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type a phone radio. Each failure shows a long toast and
        // returns without starting the service.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live stream items are refused with the type name in the message, e.g. the
                    // alarm sound name for TYPE_ALARM.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ( (!hasPhoneService())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type; its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        // Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their names; any other type
        // throws IllegalArgumentException, so callers must pass one of these three.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases the type and adds a suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // The binder carries a reference to the service; the cast expects the bound service to
            // return a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100534_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // A disconnect clears the bound flag and the binding holder; cacheService itself keeps
            // its last value.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Override to return true if this is a detail activity, or false if
     * not.
     * 
     * @return True or false.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the style name material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
                // Only the write-settings result is handled here. If access was granted and a
                // request is pending, it is replayed through setAsRingtoneWithPermission, which
                // goes on to the storage check; without access the pending request is dropped.
                if (canWriteSettings())
                {
                    /*
                     * Permission granted, so redo request.
                     */
                    if ( (pendingRequestCode != -1)
                            && (pendingTrackIndex != -1) )
                    {
                        setAsRingtoneWithPermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                }
                else
                {
                    /*
                     * Permission not granted.
                     */
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play gives the service this playlist and starts it with the play action and the
                // current index, or 0 with no playlist. Before the service is bound, the tap does
                // nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    // The same value 3 is set as audioService.playerType and sent as the PLAYER_TYPE
                    // extra throughout this class.
                    audioService.playerType = 3;
                    // Commands go out as startService intents built from the service's own action
                    // strings and class, so the service is started and not only bound.
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service holds this playlist, previous and next go to it; otherwise
                // only the local playlist's current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode;
    
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode;
    
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast. With
                // no playlist the starting point is OFF, so the first tap picks ONE_TRACK.
                repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id, as added in onCreateTrackMenu. Item id -1 is not one of these entries and goes
        // to the base class.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean sendAnalytics = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm map to request codes 1, 2 and 3. Without
            // write-settings access the system screen is opened first and the request waits in the
            // pending fields until onActivityResult.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled)
                {
                    AudioItem audioItem;
                    String text;
                    String message;
                    int errorResId;

                    // -1 marks no error. Each failure sets a string id and leaves intent null, so
                    // either the toast or the share chooser appears, not both.
                    errorResId = -1;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            message = getNowPlayingText(audioItem);
                            // Falls back to the station name when the formatted text comes out
                            // empty.
                            if (message.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            else
                            {
                                text = message;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (errorResId != -1)
                    {
                        Toast.makeText(this, errorResId,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        // Showing the progress dialog leads to onPrepareDialog, which reads
                        // pendingTrackItem and starts the lookup, so the item must be set before
                        // showDialog.
                        pendingTrackItem = trackItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_CACHE_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Cache-and-play needs a downloadable item that is not a live stream; anything
                    // else is ignored without a message.
                    if ( (audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream()) )
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents are matched by intent and request code while extras do
                        // not count, and equal ones would be reused with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, player type, playlist id, the
                        // manager action prefix, the title when present, and a second
                        // PendingIntent that reloads the playlist file; it is wrapped in a
                        // PendingIntent and given to the cache service as the autoplay intent.
                        intent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100534_PlaylistManager.getActionPrefix());
                        if ( (title != null) && (!title.isEmpty()) )
                        {
                            intent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                        }
                        Intent refreshIntent = Radio100534_PlaylistManager
                                .createLoadIntent(this,
                                        "Radio100534_playlist.json");
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        refreshIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            Intent downloadIntent;
        
                            // With the cache service bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true,
                                        pendingIntent);
                            }
                            else
                            {
                                downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            sendAnalytics = true;
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( (audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream()) )
                    {
                        // Plain download without autoplay, using the same bound-or-intent choice
                        // as above.
                        if (cacheService == null)
                        {
                            intent = new Intent(
                                    "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadFileDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_CANCEL:
                // Cancelling needs the bound cache service; when none is bound the entry does
                // nothing.
                if ( (playlist != null) && (cacheService != null) )
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_TRACK_PLAY:
            case CONTEXT_TRACK_REPLAY:
                // Play and replay share playTrack, which makes the position current and sends the
                // play action.
                playTrack(position);
                sendAnalytics = true;
                break;
            case CONTEXT_TRACK_PAUSE:
                // Pause, stop and clear act on the service only when it holds this playlist and
                // the position is mutable. setAutoPlay(false) keeps a later load from starting
                // playback.
                if ( (audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(position)) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_STOP:
                if ( (audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(position)) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_CLEAR:
                if ( (audioService != null) && (playlist != null) )
                {
                    // For the current track of this playlist the player is released first. In both
                    // branches the cache size of the item's URI is set to 0 when the cache service
                    // is bound, and the list is redrawn only if something changed.
                    boolean updated = false;

                    if ( (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(position)) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null)
                        {
                            cacheService.setCacheSize(
                                    playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setCacheSize(
                                playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_REMOVE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deleting goes straight to the bound service or through a DELETE intent
                        // carrying the URI, as downloads do.
                        if (cacheService == null)
                        {
                            intent = new Intent(
                                    "com.ixlevan.usaindiana.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown group ids go to the base class; known ones return true even when their
                // action was skipped.
                return super.onContextItemSelected(item);
        }
        if (sendAnalytics)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100534_activity_title);
        // The controls stub is switched to the radio_controls layout before inflating;
        // setInflatedId(-1) lets the inflated root keep its own id instead of taking one from the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons live in the inflated controls, so they are looked up only after inflation
        // and get this activity as click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own dimensions,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId holds the index from StationNames.getStationId. It is later passed to
        // StationNames.getName for share text.
        if (stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }
        boolean showingTrackInfoTemp = false;
        // Restores dialog and menu state after recreation. A saved pendingTrackItem marks an
        // interrupted lookup, and showingTrackInfoTemp records that for the maxAge choice below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfoTemp = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            // The last title is shown again at once, before the service reconnects and sends its
            // own text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",
                    -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Fresh launches autoplay; recreated activities and launches from the notification do not.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // When the manager is not already loading or expanding, expandable playlists are loaded
        // through the manager service and other playlists are built right here from the array
        // resources. When it is busy, the playlist comes from its broadcast, and the refresh
        // progress is shown while it expands.
        if (!Radio100534_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100534_track_types, R.array.Radio100534_track_files);
            if (playlistExpandable)
            {
                /*
                 * Must always show this if expandable as it is also a Refresh.
                 */
                needRefreshAction = true;
                long maxAge;
                // A pending or visible info dialog forces maxAge 0; otherwise one day,
                // 24*60*60*1000 = 86,400,000 ms.
                if ( (showingTrackInfo) || (showingTrackInfoTemp) )
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Builds the playlist from four parallel arrays (files, titles, descriptions,
                // types) with repeat OFF and the shuffle mode from getPlaylistMode, then hands it
                // to the adapter, which may also start autoplay.
                PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100534/radio_playlist_34";
                expander = expander.withResources(this,
                        R.array.Radio100534_track_files,
                        R.array.Radio100534_track_titles,
                        R.array.Radio100534_track_descriptions,
                        R.array.Radio100534_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio100534_track_types, R.array.Radio100534_track_files);
            }
            if (Radio100534_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor use the toolbar theme's primary color until the swatch arrives
        // in onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        Dialog value;

        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the lookup with interruption and removes
                // the dialog, so the next showDialog builds it anew; when no task is set, the
                // cancel has no further effect.
                ProgressDialog progressDialog = new ProgressDialog(this);
                value = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            case DLG_DISPLAY_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        // Both ways of closing clear showingTrackInfo, so later
                                        // recreation and onPrepareDialog treat the dialog as
                                        // closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                value = builder.create();
                break;
            default:
                value = super.onCreateDialog(id);
                break;
        }
        return value;
    }

    /**
     * @param menu
     * @return Boolean. True to display menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareOptionShown)
        {
            MenuItem menuItem;

            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; if progress was requested before the menu
        // existed, showRefreshAction runs now to show it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling with interruption keeps the lookup from reporting to an activity that is
        // going away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles an item selected by the user.
     * 
     * @param menuItem
     *            An <code>MenuItem</code>
     * @return Boolean.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        ShuffleMode shuffleMode;
        boolean handled;

        handled = false;
        shuffleMode = null;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position and playlist state, then starts a fresh
                // expansion from resources with the progress shown.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // shuffle_mode_on sets SHUFFLE and falls through past the null check;
                // shuffle_mode_off arrives with null and gets SEQUENTIAL. handled stays false for
                // both, so the base class also sees these items.
                shuffleMode = ShuffleMode.SHUFFLE;
                // fall through
            case R.id.shuffle_mode_off:
                if (shuffleMode == null)
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Share text comes from the service's now-playing text in listening_to form unless
                // it equals no_track, plus the URI for remote items; else from the local current
                // item; else from the station name.
                if ( (audioService != null) && (audioService.hasTrack()) )
                {
                    String nowPlaying;
                    nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) )
                    {
                        if (!nowPlaying
                                .equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ( (item != null) && (item.isRemote()) )
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        /*
         * Unhandled items go to the base class, which is needed for parent
         * activity navigation.
         */
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll and playback state are saved on every pause, so restoreListScroll can return to
        // the same row.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View view;
        switch (id) {
            case DLG_DISPLAY_TRACK_INFO:
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise; nothing is filled unless showingTrackInfo is set.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or missing title shows the track_has_no_title text.
                            if ( (trackInfoTitle == null)
                                    || (trackInfoTitle.length() == 0) )
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                            else
                            {
                                textView.setText(trackInfoTitle);
                            }
                        }
                        view = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View view2 = trackInfoView
                                .findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if ( (trackInfoArtist == null)
                                || (trackInfoArtist.length() == 0) )
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_heading);
                        view2 = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if ( (trackInfoAlbum == null)
                                || (trackInfoAlbum.length() == 0) )
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_heading);
                        view2 = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if ( (trackInfoYear == null)
                                || (trackInfoYear.length() == 0) )
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        view = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if ( (trackInfoShoutcast == null)
                                || (trackInfoShoutcast.length() == 0) )
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        view = trackInfoView
                                .findViewById(R.id.description_heading);
                        view2 = trackInfoView
                                .findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if ( (trackInfoDescription == null)
                                || (trackInfoDescription.length() == 0) )
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null)
                            {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    // The scroll is posted so it runs after layout, once the
                                    // ScrollView knows its content height; it is done only when a
                                    // description is present.
                                    scroll.post(new Runnable() {
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                final AudioItem trackItem;

                // The lookup starts here rather than at showDialog; with no pending item the
                // dialog is closed and a toast explains it.
                trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    // Live streams use StreamInfoTask unless the same URL already failed, in which
                    // case an empty result is shown at once. Only error codes -1 and -3 record the
                    // URL in lastBadHtml, and no result arrives in that case.
                    if (trackItem.type.isLiveStream())
                    {
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.LookupListener listener;
                            listener = new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 info)
                                {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    if ( (code == -3) || (code == -1) )
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task1;
                            task1 = new StreamInfoTask(listener);
                            trackInfoTask = task1;
                            task1.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Files use AssetInfoTask for bundled assets and RemoteInfoTask otherwise;
                        // both report through the same callback, which fills artist, album and
                        // year and uses blanks for a null result.
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener;
                        listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_DISPLAY_TRACK_INFO);
                            }
                        };
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task1;
                            task1 = new AssetInfoTask(listener);
                            trackInfoTask = task1;
                            try
                            {
                                String path = trackItem.uri;
                                // Asset paths are prefixed with the playlist folder, or with the
                                // fixed playlist key when no playlist is loaded. Example: folder F
                                // and uri a.mp3 give F/a.mp3; an empty folder leaves a.mp3.
                                String folder = playlist != null ? playlist.folder : "Radio100534/radio_playlist_34";
                                if ( (folder != null) && (!"".equals(folder)) )
                                {
                                    path = folder + "/" + path;
                                }
                                task1.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                // openFd throws when the asset is missing or stored compressed;
                                // the dialog then shows the title only, through an empty
                                // TrackInfo2.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task1;
                            task1 = new RemoteInfoTask(listener);
                            trackInfoTask = task1;
                            task1.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else
                {
                    /*
                     * The selection was lost, so close the progress dialog and tell the user.
                     */
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Radio100534.this,
                                        R.string.no_track_selected_anymore,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        /*
         * Request codes match those used in setAsRingtoneWithPermission.
         */
        switch (requestCode) {
            // A grant for code 1, 2 or 3 runs the stored request with pendingTrackIndex; a denial
            // does nothing more.
            case 1:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to an expandable playlist: depending on the manager's saved status, either
        // re-expand from resources or reload the saved file with a one-day age limit; other states
        // do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio100534_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is left out and onCreate's default of 0 applies.
        if ( (showingTrackInfo) && (trackInfoView != null) )
        {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null)
            {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The connection callback
        // arrives later, so audioService may still be null or stale for the rest of this method.
        if ( (!serviceBound) && (!bindRequested) )
        {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers go to the local broadcast manager, so only broadcasts sent inside the app
        // reach them; each is registered once per start and unregistered in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // With audioService still null this does nothing; onServiceConnected calls it again once
        // bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if ( (playlistExpandable) && (!Radio100534_PlaylistManager
                .isSavingOrExpanding(this)) )
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when bound. A bind still waiting for its callback keeps bindRequested set,
        // so the next onStart does not bind a second time.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the blinking, leaves the time visible and removes any pending progress tick posted
        // on the time view.
        if (blinkRunnable != null && timeCurrentView != null)
        {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Clearing trackTitleView makes updatePlaybackUi set the title from the service again on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb,
            int toolbarArgb)
    {
        // A swatch of -1 leaves the controls background unchanged, but the icon tint still follows
        // toolbarArgb.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarArgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

//
// BROADCAST RECEIVERS
//

    /**
     * Handles broadcasts from the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String message;

            action = intent.getAction();
            RecyclerView.Adapter adapter;
            // Broadcasts are ignored unless the service holds this same playlist, so playback from
            // another screen does not change this UI.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action))
            {
                String state;

                // PlaybackState.valueOf throws for a null or unknown name, so the service must
                // send a valid state name.
                state = intent
                        .getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, and resets the seek bar and
                        // the time to 0:00.
                        updatePlayPauseButtons(true);
                        // Blinking of the time text stops while preparing, playing or stopped, and
                        // runs when paused.
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time text.
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // When stopped, a real title is blanked; the no_track text is left in
                        // place.
                        if ( (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track))) )
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws so the rows show the new playback state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;

                // The service's seek position goes to the bar and, formatted by TimeFormatter, to
                // the time text; without a bar only the text changes.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                message = intent
                        .getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped is
                // replaced by an empty title if a real title is showing.
                if ( (message == null) || (message.length() == 0) )
                {
                    message = getString(R.string.no_track);
                }
                else if ( (audioService != null)
                        && (audioService.getPlaybackState() == PlaybackState.Stopped) )
                {
                    /*
                     * When stopped, clear the title instead of reporting it
                     * as playing.
                     */
                    if ( (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track))) )
                    {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title; a missing message leaves the title unchanged.
                message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Checks all cache items of the playlist to see if the files for them are
     * still present and updates their cache state to match.
     */
    final class CacheSyncTask
            extends
            AsyncTask<Object, Integer, Object>
    {
        Radio100534 activity;

        /**
         * Checks downloaded files to sync flagged state.
         * 
         * @param params
         * @return True if the list needs to be refreshed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks every playlist item while not cancelled, matching the cache records with the
            // files on disk and, when a service is bound, with what it is playing; the returned
            // Boolean tells onPostExecute whether any record changed.
            boolean needToRefresh = false;

            if ( (activity.playlist != null)
                    && (activity.cacheService != null) )
            {
                boolean cacheEnabled;
                boolean downloadEnabled;

                // Cache and auto-download settings are read once per run.
                cacheEnabled = CachePrefs.isCacheEnabled();
                downloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist;
                    AudioItem currentAudioItem;

                    // The service's current item is used only when it holds this playlist;
                    // otherwise AudioItem.empty() is used, so no entry matches as current.
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    if (samePlaylist)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentAudioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String file = item.uri;
                            boolean currentTrack;
    
                            currentTrack = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.isCacheItemAvailable(file))
                            {
                                boolean exists;
                                CacheItem cacheItem;
                                File cacheFile;
    
                                cacheItem = activity.cacheService.getCacheItem(file);
                                // A pinned item is unpinned when caching is off, its file name is
                                // empty, or its file is gone.
                                if (cacheItem.pinned)
                                {
                                    /*
                                     * Flagged as cached, make sure exists.
                                     */
                                    exists = true;
                                    if ( (!cacheEnabled)
                                            || (activity.cacheService == null)
                                            || (cacheItem.fileName == null)
                                            || (cacheItem.fileName.length() == 0) )
                                    {
                                        exists = false;
                                    }
                                    else
                                    {
                                        cacheFile = new File(
                                                activity.cacheService
                                                        .getCacheFilePath(cacheItem.fileName));
                                        if (!cacheFile.exists())
                                        {
                                            exists = false;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService
                                                .setCacheItemFlag(file, false);
                                        needToRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    /*
                                     * Not flagged, but marked as downloaded:
                                     * flag it if the file is present, else
                                     * clear its state.
                                     */
                                    exists = true;
                                    if ( (!cacheEnabled)
                                            || (activity.cacheService == null)
                                            || (cacheItem.fileName == null)
                                            || (cacheItem.fileName.length() == 0) )
                                    {
                                        exists = false;
                                    }
                                    else
                                    {
                                        cacheFile = new File(
                                                activity.cacheService
                                                        .getCacheFilePath(cacheItem.fileName));
                                        if (!cacheFile.exists())
                                        {
                                            exists = false;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.cacheService.setCacheItemFlag(file,
                                                true);
                                        needToRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheItemStatus(file,
                                                CacheState.NONE);
                                        needToRefresh = true;
                                    }
                                }
                                CacheState state;
    
                                state = cacheItem.state;
                                // Queued items start downloading when auto-download is on. PLAYING
                                // or STREAMING marks on anything but the current track of this
                                // playlist become STOPPED.
                                if ( (downloadEnabled)
                                        && (state == CacheState.QUEUED) )
                                {
                                    if ( (item.isDownloadable())
                                            && (!item.type.isLiveStream()) )
                                    {
                                        activity.cacheService
                                                .downloadFileDefault(item.uri);
                                    }
                                }
                                else if ( (state == CacheState.PLAYING)
                                        || (state == CacheState.STREAMING) )
                                {
                                    if ( (!samePlaylist) || (!currentTrack) )
                                    {
                                        activity.cacheService
                                                .setCacheItemStatus(file,
                                                        CacheState.STOPPED);
                                        needToRefresh = true;
                                    }
                                }
                            }
                            // For the current track of this playlist the record follows the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Other items reach continue and skip this step.
                            if (samePlaylist)
                            {
                                if (!currentTrack)
                                {
                                    continue;
                                }
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService
                                                .setCacheItemStatus(file,
                                                        CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setCacheItemStatus(file,
                                                        CacheState.PLAYING);
                                    }
                                    needToRefresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService
                                            .setCacheItemStatus(file,
                                                    CacheState.PAUSED);
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String file = item.uri;
                            if (activity.cacheService.isCacheItemAvailable(file))
                            {
                                boolean exists;
                                CacheItem cacheItem;
                                File cacheFile;
    
                                cacheItem = activity.cacheService.getCacheItem(file);
                                if (cacheItem.pinned)
                                {
                                    /*
                                     * Flagged as cached, make sure exists.
                                     */
                                    exists = true;
                                    if ( (!cacheEnabled)
                                            || (activity.cacheService == null)
                                            || (cacheItem.fileName == null)
                                            || (cacheItem.fileName.length() == 0) )
                                    {
                                        exists = false;
                                    }
                                    else
                                    {
                                        cacheFile = new File(
                                                activity.cacheService
                                                        .getCacheFilePath(cacheItem.fileName));
                                        if (!cacheFile.exists())
                                        {
                                            exists = false;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService
                                                .setCacheItemFlag(file, false);
                                        needToRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    /*
                                     * Not flagged, but marked as downloaded:
                                     * flag it if the file is present, else
                                     * clear its state.
                                     */
                                    exists = true;
                                    if ( (!cacheEnabled)
                                            || (activity.cacheService == null)
                                            || (cacheItem.fileName == null)
                                            || (cacheItem.fileName.length() == 0) )
                                    {
                                        exists = false;
                                    }
                                    else
                                    {
                                        cacheFile = new File(
                                                activity.cacheService
                                                        .getCacheFilePath(cacheItem.fileName));
                                        if (!cacheFile.exists())
                                        {
                                            exists = false;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.cacheService.setCacheItemFlag(file,
                                                true);
                                        needToRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheItemStatus(file,
                                                CacheState.NONE);
                                        needToRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needToRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the list if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean cast matches the value doInBackground returns; a cancelled task skips
            // the redraw.
            boolean needToRefresh = (Boolean) result;
            if (!isCancelled())
            {
                if (needToRefresh)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // The binder hands back the service through its reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes blinking if the service is paused on this playlist.
            if ( (audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getPlaybackState() == PlaybackState.Paused) )
            {
                if (blinkRunnable != null)
                {
                    blinkRunnable.start();
                }
            }
            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without autoplay. A service already holding
                // the same playlist lends its own instance to the activity and adapter, so both
                // show the same current index and state.
                if ( (servicePlaylist == null)
                        || (servicePlaylist.size() == 0) )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    /*
                     * Use the service's playlist so the activity shows its
                     * state.
                     */
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter;

                    playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // Example: a service paused on this list keeps its pause, and the pending autoplay
                // request is dropped.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The request is consumed whether it played or not.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Starts playing the specified track index.
     * 
     * @param index
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local current index moves even when no adapter or service exists; playback needs
            // both.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        // The item is read through the adapter; a null result skips playback altogether.
        item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes updatePlaybackUi set the title from the service.
                trackTitleView = null;
                // If not yet bound, binding with the same intent lets state and progress
                // broadcasts reach the UI; otherwise the UI updates at once.
                if (!serviceBound)
                {
                    /*
                     * Service not yet bound, so bind it in order to get
                     * notifications.
                     */
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title)
    {
        /*
         * Remember this in case we fall into Stop state, and we want to
         * erase the title.
         */
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This receiver listens for local broadcasts that indicate the playlist
     * manager has loaded, expanded, or saved the playlist. We handle that by
     * updating the activity playlist and telling the audio service about it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            Playlist loadedPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            PlaylistStatus status;

            action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playerTrackSame;

                // playerTrackSame is true when the service has no playlist or holds the same one
                // as the activity, measured before the playlist field is replaced. It starts false
                // and changes only inside the null check, so audioService is non-null wherever it
                // is true.
                playerTrackSame = false;
                if (audioService != null)
                {
                    Playlist audioPlaylist;
    
                    audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                    {
                        playerTrackSame = audioPlaylist
                                .isSamePlaylist(playlist);
                    }
                    else
                    {
                        playerTrackSame = true;
                    }
                }
                repeatMode = RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                // The loaded playlist is handed over through a static on the manager; repeat
                // resets to OFF and shuffle carries over from the current mode.
                loadedPlaylist = Radio100534_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    /*
                     * Save it off so next time it loads faster.
                     */
                    savePlaylist();
                    if (playerTrackSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ( (audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == PlaybackState.Paused) )
                    {
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerTrackSame;

                playerTrackSame = false;
                if (audioService != null)
                {
                    Playlist audioPlaylist;

                    audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                    {
                        playerTrackSame = audioPlaylist
                                .isSamePlaylist(playlist);
                    }
                    else
                    {
                        playerTrackSame = true;
                    }
                }
                repeatMode = RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio100534_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playerTrackSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion finished, so the refresh progress is hidden.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.usaindiana.Radio100534.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error;
                error = intent
                        .getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws for a status name the enum lacks; only ERROR_EXPANDING
                    // changes the UI.
                    status = PlaylistStatus.valueOf(error);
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
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when the playlists match.
     * 
     * @param loadedPlaylist The playlist just loaded or expanded.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ( (audioService != null) && (loadedPlaylist != null) )
        {
            Playlist audioPlaylist;

            audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // When the service list is not equal to the activity's, the loaded list is used
                // only if it is the same playlist as the service's; otherwise this returns. The
                // service's index is kept when it still holds the current item; if not, the
                // current item is searched in the loaded list, first as an item, then by URI.
                // Example: service at index 4 on the current item gives index 4, if valid.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    int oldTrackIndex = audioPlaylist.getCurrentIndex();
                    if ( (oldTrackIndex == -1)
                            || (!AudioItem.areSame(
                                    audioPlaylist.getItem(oldTrackIndex),
                                    audioService.getCurrentItem())) )
                    {
                        AudioItem previousItem = audioService.getCurrentItem();
                        if (previousItem != null)
                        {
                            /*
                             * Match by item first, then by URL.
                             */
                            oldTrackIndex = loadedPlaylist.indexOf(previousItem);
                            if (oldTrackIndex == -1)
                            {
                                oldTrackIndex = loadedPlaylist.indexOf(previousItem.uri);
                            }
                        }
                        else
                        {
                            oldTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldTrackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the loaded list is then handed over
            // as is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

//
// TRACK ITEM LISTENERS
//

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        String title;

        // Each entry uses its action as group id and the row position as item id, which
        // onContextItemSelected reads back; invalid positions get no entries.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
        {
            return;
        }
        item = playlist.getItem(position);
        if (item != null)
        {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        /*
         * Set ringtone available only if there is a phone service.
         */
        if ( (ringtoneEnabled)
                && (hasPhoneService()) )
        {
            menu.add(CONTEXT_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(CONTEXT_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(CONTEXT_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(CONTEXT_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets up or updates the list adapter, restores the scroll position and
     * starts autoplay if requested.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once with this activity as its click and menu listener; later
        // calls swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio100534));
        }
        else
        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored from the saved listIndex on every refresh.
        restoreListScroll();
        if ( (playlist != null) && (audioService != null) )
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist;

                samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Autoplay happens only when the service reports isStopped, or when it is paused on
                // a different playlist. A pause on this playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused()
                        && (!samePlaylist)))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The index request is cleared even when the service state blocked playback.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean samePlaylist;

                samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && (!samePlaylist)))
                {
                    playTrack(0);
                }
            }
            // autoPlayOnStart is cleared once both playlist and service exist, whichever branch
            // ran.
            autoPlayOnStart = false;
        }
    }

    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent(
                "com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.SAVE", null,
                this, Radio100534_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100534_playlist.json");
        // The playlist reaches the manager through its static slot before the SAVE intent, which
        // carries only the file name.
        Radio100534_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Kicks off service to expand the playlist from resources.
     */
    private void expandPlaylist()
    {
        Intent intent;
        PlaylistExpander expander;

        intent = new Intent(
                "com.ixlevan.usaindiana.Radio100534.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100534_PlaylistManager.class);
        // A playlist built from key, source, modes and owner, without withResources, goes into the
        // manager's static slot first; the intent carries the four array resource ids and asks for
        // the result to be saved to the JSON file.
        expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100534/radio_playlist_34";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100534_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100534_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100534_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100534_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100534_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                "Radio100534_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        /*
         * Show progress icon.
         */
        showRefreshAction();
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, as written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity",
                MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffleMode;

        shuffleMode = null;
        if (shuffleMode == null)
        {
            // Order of preference: the activity playlist's mode, then the service's, then
            // SEQUENTIAL.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Restores the saved scroll position of the list.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences;

        // getPreferences gives a file private to this activity class, separate from
        // getPlayerPreferences; listIndex defaults to 0.
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index;

            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the scroll position of the list and the playlist state.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // First fully visible row, or 0 when no row is fully visible (NO_POSITION).
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether the audio service has the same playlist as we do.
     * 
     * @return Boolean.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean value;

        // True whenever the service holds the same playlist, in any playback state.
        if ( (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())) )
        {
            value = true;
        }
        else
        {
            value = false;
        }
        return value;
    }

    private boolean canWriteSettings()
    {
        boolean value;

        // Settings.System.canWrite exists from API 23; on older releases the access is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            value = Settings.System.canWrite(this);
        }
        else
        {
            value = true;
        }
        return value;
    }

    private boolean hasPhoneService()
    {
        boolean result;
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
        {
            result = true;
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean value;
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            value = true;
        }
        else
        {
            value = false;
        }
        return value;
    }

    /**
     * Activates the refresh action (MenuItem), or remembers to do so once
     * the menu item becomes available.
     */
    private void showRefreshAction()
    {
        boolean pending;

        // Expanding the action view shows the progress; without a menu item, progressWhenReady
        // asks onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Deactivates the refresh action (MenuItem).
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Acts only when the service holds this playlist.
        if ( (audioService != null) && (isPlayingThisPlaylist()) )
        {
            if (audioService.hasTrack())
            {
                // The title comes from the service only when the title view was cleared by onStop
                // or playTrack, or never looked up.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position;
    
                // A position of -1 means none and shows as 0:00.
                position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                // While playing, one progress tick is scheduled 1000 ms later, after any queued
                // tick is removed so ticks do not pile up.
                if ( (audioService.isPlaying()) && (timeCurrentView != null) )
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable,
                            1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Toggles the visibility of the current time view.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick flips the time view between visible and invisible; BlinkTimer decides
                // when ticks run.
                if (titleVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            // With a seek bar, a position of -1 is passed to the bar as is while the time reads
            // 0:00. Each run schedules the next one 1000 ms later only while playing, so updates
            // stop by themselves on pause or stop.
            if (seekBar != null)
            {
                int position;

                position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                // Without a seek bar, the next tick is posted on the time view instead.
                int position;

                position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
