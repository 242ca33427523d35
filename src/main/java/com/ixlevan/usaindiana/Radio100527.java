/*
 * Runs a radio playlist screen. It builds or loads the station's playlist, shows it in a
 * RecyclerView, and turns taps and menu choices into Intents or direct calls on an audio service
 * and an audio cache service. Playback changes come back as local broadcasts handled by
 * AudioServiceReceiver. Playlist load, expand and error results arrive through
 * PlaylistManagerReceiver, and both receivers update the shared playlist field and the transport
 * controls. The audio service is bound in onStart and unbound in onStop, and receivers are
 * registered and released in the same pair, so any code that uses audioService has to cope with it
 * being null. Track-info lookups are started by preparing a progress dialog, and their pending
 * item and dialog text survive recreation through the saved-instance bundle.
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
 * The activity is its own click listener, item-click listener and track-menu listener.
 * refreshPlaylistAdapter therefore passes this three times to the PlaylistAdapter constructor, and
 * the buttons wired in onCreate route to onClick below.
 */
public class Radio100527 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    //region Constants

    private static boolean initialized = true;

    /**
     * onCreate reads this extra into autoPlayTrack. A missing extra gives -1, which means no track
     * should start by itself. Any index of 0 or more is used once and then reset to -1.
     */
    private final static String EXTRA_PLAY_TRACK = "AutoPlayTrack";             // Activity only (used b/w onCreate and onResume)
    /**
     * When this extra is true, onCreate sets autoPlayOnStart to false. A screen opened from a
     * notification therefore never starts track 0 by itself, even on a fresh launch.
     */
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog. onCreateDialog and
     * onPrepareDialog both switch on these values, so they must stay distinct from each other and
     * from any id the superclass handles.
     */
    private final static int DIALOG_TRACK_INFO = 2;

    /**
     * Preparing the progress dialog with this id is what starts a track-info lookup in
     * onPrepareDialog. Showing this dialog is therefore the trigger, not only a visual wait
     * indicator.
     */
    private final static int DIALOG_PROGRESS = 3;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the MAX_AGE_MILLISECS
     * extra when loading the saved playlist. onCreate passes 0 instead while a track-info dialog
     * is visible or pending.
     */
    private final static long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Static, so every instance of the screen shares one checker. isParentReachable asks it
     * whether a parent screen can be reached for the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //endregion

    //region Cache async task

    final class LoadCacheTask extends AsyncTask
    {
        /**
         * The task reads the playlist, audioService and audioCacheService fields through this
         * reference. doInBackground reconciles each track's cache entry with the files on disk and
         * with live playback, and returns Boolean true when it wrote any entry. onPostExecute uses
         * that value to decide whether the list needs redrawing.
         */
        Radio100527 activity;

        /**
         * Nothing needs undoing on cancel. AsyncTask calls this method instead of onPostExecute
         * after a cancel, and the reconciliation loops already stop between items once isCancelled
         * turns true.
         */
        @Override
        protected final void
        onCancelled()
        {
        }

        @Override
        protected final Object
        doInBackground(Object[] p)
        {
            // Set on every write to a cache flag or status, even when the written value may equal
            // the old one. For example, a DOWNLOADED entry whose file still exists gets its flag
            // set and still counts as a change.
            boolean changed = false;

            // Both the playlist and the cache service must exist, or no entry is examined and
            // false is returned. That keeps onPostExecute from redrawing.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the audio service present, the loop also syncs each track's play status
                // with the live player. The else branch below only validates pinned and downloaded
                // entries.
                if(activity.audioService != null) {
                    // When the service plays a different list, the comparison uses
                    // AudioItem.empty() instead of the service's current item. A track from this
                    // list that merely looks alike is then not treated as current.
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once before the loop. The loop exits early as soon as the
                    // task is cancelled, which leaves later tracks unreconciled until another run.
                    for(int n = 0, count = activity.playlist.size(); n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if(item == null)
                            continue;

                        String uriText = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Check the status for this track
                        if(activity.audioCacheService.isCacheItemAvailable(uriText)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uriText);

                            // A pinned entry keeps its flag only while caching is enabled and its
                            // file still exists at the service's cache path. If either condition
                            // fails, the flag is cleared and the change is recorded.
                            if(ci.pinned) {
                                boolean validCacheItem = cacheEnabled &&
                                        activity.isCacheFilePresent(ci.fileName);

                                if(!validCacheItem) {
                                    activity.audioCacheService.setCacheItemFlag(uriText, false);
                                    changed = true;
                                }

                            } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry that is not pinned gets its flag set when
                                // caching is on and its file is present. Otherwise it drops back
                                // to state NONE. Both outcomes count as a change.
                                boolean validCacheItem = cacheEnabled &&
                                        activity.isCacheFilePresent(ci.fileName);

                                if(validCacheItem)
                                    activity.audioCacheService.setCacheItemFlag(uriText, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(uriText, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            // Start downloading if appropriate
                            CacheItem.CacheState status = ci.state;
                            // Queued downloads start here only with auto-download on. Live streams
                            // and items that cannot be downloaded are never queued for download.
                            if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Even with auto-download on, live streams and items that report
                                // they cannot be downloaded stay QUEUED. Only the others are
                                // handed to downloadFileDefault.
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFileDefault(item.uri);

                            } else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark is reset to STOPPED when the service
                                // is on another list or another track. This clears marks left over
                                // from earlier playback.
                                if(!isSameList || !isCurrent) {
                                    activity.audioCacheService.setCacheItemStatus(uriText, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Also check the current track
                        if(isSameList && isCurrent) {
                            // This runs whether or not the track had a cache entry. The current
                            // track gets STREAMING or PLAYING while the service plays, or PAUSED
                            // while it is paused. A stopped service leaves the status as it was.
                            if(activity.audioService.isPlaying()) {
                                CacheItem.CacheState newStatus = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setCacheItemStatus(uriText, newStatus);
                                changed = true;

                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setCacheItemStatus(uriText, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service, play statuses cannot be checked, so only the
                    // pinned and downloaded rules above are applied to each track.
                    for(int n = 0, count = activity.playlist.size(); n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);

                        if(item == null)
                            continue;

                        String uriText = item.uri;
                        if(activity.audioCacheService.isCacheItemAvailable(uriText)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uriText);

                            if(ci.pinned) {
                                boolean validCacheItem = cacheEnabled &&
                                        activity.isCacheFilePresent(ci.fileName);

                                if(!validCacheItem) {
                                    activity.audioCacheService.setCacheItemFlag(uriText, false);
                                    changed = true;
                                }

                            } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheItem = cacheEnabled &&
                                        activity.isCacheFilePresent(ci.fileName);

                                if(validCacheItem)
                                    activity.audioCacheService.setCacheItemFlag(uriText, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(uriText, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }

            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The primitive is autoboxed to Boolean. Every path returns this value, which the cast
            // in onPostExecute relies on.
            return changed;
        }

        @Override
        protected final void
        onPostExecute(Object _change)
        {
            // The unboxing relies on doInBackground returning a Boolean on every path, which it
            // does.
            boolean change = (Boolean)_change;

            if(!isCancelled()) {
                // A full rebind is requested only when at least one cache entry was written. A
                // missing recycler view or adapter skips it quietly.
                if(change && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region Show track info

    private String getListeningToText(AudioItem currentItem)
    {
        // Builds "title (artist, album, year)" from whichever parts are present, then appends the
        // URI for remote items. With no title, the bare URI is used. The result is formatted into
        // R.string.listening_to, so a null item still yields the formatted string with an empty
        // argument.
        String nowPlaying = "";
        if(currentItem != null) {
            String trackTitle = currentItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                // The variable named genre is read from currentItem.year, so the third part inside
                // the brackets is the item's year.
                String artist = currentItem.artist, album = currentItem.album, genre = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                // ", " goes only between parts that are present, so no stray commas appear. For
                // example, an empty artist with album "Live" and year "1999" gives "Title (Live,
                // 1999)". With all three missing, no brackets are added at all.
                if(haveArtist || haveAlbum || haveGenre) {
                    trackTitle += " (";
                    if(haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", ";
                            trackTitle += album;
                        }
                        if (haveGenre) {
                            trackTitle += ", ";
                            trackTitle += genre;
                        }
                    } else if(haveAlbum) {
                        trackTitle += album;
                        if (haveGenre) {
                            trackTitle += ", ";
                            trackTitle += genre;
                        }
                    } else if(haveGenre) {
                        trackTitle += genre;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // For remote items, a space and the URI follow the title text. The share text then
                // carries the stream or file address along with the description.
                if(currentItem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            } else {
                // Without a title, nowPlaying becomes the item's URI when that is non-empty.
                // Otherwise it stays empty and is passed to the format string as is.
                String nowPlayingText = currentItem.uri;
                if(nowPlayingText != null && nowPlayingText.length() > 0)
                    nowPlaying = currentItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets track whichTrack as ringtone (type 1), notification sound (2) or alarm sound (3) once
     * the external-storage write permission is held. If the permission is missing, the method asks
     * for it and onRequestPermissionsResult finishes the job, using the same type value as the
     * request code.
     */
    private void setAsSoundWithPermission(int type, int whichTrack)
    {
        // Stored before any prompt because the grant arrives later, in a dialog callback or in
        // onRequestPermissionsResult. Only these fields tell those handlers which track and which
        // sound type were chosen.
        pendingPermissionType = type;
        pendingTrackIndex = whichTrack;
        if(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, an explanation dialog comes first and
            // the request is made only after its positive button. The negative button, any other
            // button and cancelling all clear the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void
                            onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the permission request code.
                                        // onRequestPermissionsResult maps codes 1, 2 and 3 back to
                                        // setAsRingtone types.
                                        ActivityCompat.requestPermissions(Radio100527.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void
                            onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No rationale is needed, so the permission is requested directly. Type is again
                // the request code, and the pending fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // The permission is already held, so the menu type maps to the setAsRingtone type
            // code: 1→1, 2→2 and 3→4. These match the cases getRingtoneTypeNameResource accepts.
            // Any other type does nothing.
            switch(type) {
                case 1:
                    setAsRingtone(whichTrack, 1);
                    break;

                case 2:
                    setAsRingtone(whichTrack, 2);
                    break;

                case 3:
                    setAsRingtone(whichTrack, 4);
                    break;
            }
            // Cleared here because this request finished at once. A later grant or settings result
            // must not replay it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. No result comes
     * back here. PlaylistManagerReceiver reacts to the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.LOAD", null,
                this, Radio100527_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100527_playlist.json");
        // The age limit is in milliseconds. onCreate passes PLAYLIST_MAX_AGE, or 0 while track
        // info is showing or pending. onRestart passes PLAYLIST_MAX_AGE when the saved status is
        // SAVED.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Show track info

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Body of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo* strings, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's content. It is saved across recreation and
     * applied again by a posted scrollTo in onPrepareDialog. New lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Non-null means a lookup is running or about to start.
     * It goes into the bundle so the recreated screen's progress dialog can start the lookup again
     * in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. Completion paths set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog should be visible. It is saved across recreation, checked by
     * onPrepareDialog before filling the view, and cleared by the dialog's OK button or by
     * cancelling.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose info lookup reported code -3 or -1. It is written from the
     * stream lookup's onError and read by isNewBadHtml, which stops the same failing URL from
     * being queried again.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a lookup. It clears the in-flight fields, then on the handler's thread removes the
     * progress dialog, fills the trackInfo* fields and shows the info dialog. A null or empty info
     * shows only the item's title and description. Otherwise the song title goes below the item
     * title and an online, listener and bitrate summary fills the Shoutcast section.
     */
    private void
    showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The concurrent fields have been consumed, so null them out
        infoTask = null;
        pendingTrackInfoItem = null;

        // The Handler was created with the activity on the main thread, so posting moves the
        // dialog work onto that thread whichever thread delivered the result.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void
                run()
                {
                    // Clean up the old dialog
                    removeDialog(DIALOG_PROGRESS);

                    String nowPlayingText;
                    // The empty() test compares references, so it matches only when info is the
                    // very object that TrackInfo2.empty() returns.
                    if(info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        nowPlayingText = "";

                    } else {
                        // Two line separators leave a blank line between the item title and the
                        // stream's song title.
                        String newline = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        // Any non-zero online value counts as online. Listener counts and bitrate
                        // are formatted through string resources, one per line.
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        nowPlayingText = sb.toString();
                    }

                    // Artist, year and album are blanked so that onPrepareDialog hides those
                    // sections for stream info. Only the title, Shoutcast summary and description
                    // show.
                    trackInfoShoutcast = nowPlayingText;
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    //endregion

    //region Fields

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the stop handlers
     * compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    // Ringtone permissions

    private int pendingPermissionType = -1, pendingTrackIndex = -1;

    /**
     * Taken from the binder in playerConnection.onServiceConnected and set to null in onDestroy.
     * Binding completes later, so playback paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    /**
     * Set only in cacheConnection.onServiceConnected. While it is null, download and delete
     * requests are sent as Intents that start AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private ServiceHolder cacheServiceHolder;
    /**
     * Carries the in-process broadcasts this screen listens to. Receivers registered in onStart
     * are unregistered in onStop, so updates arrive only while the screen is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    private Radio100527.LoadCacheTask loadCacheTask;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;

    /**
     * Non-null only while the options menu contains the refresh action. When it is null,
     * startRefreshAnimation records the request in refreshAnimating instead.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton, pauseButton, stopButton;
    private Toast statusToast = null;
    /**
     * Stays -1 until onCreate resolves it. It supplies the station name for share text when no
     * track text is available.
     */
    int stationId = -1;
    /**
     * primaryColor starts as 0xDFFFFFFF and accentColor copies it. applyToolbarColors replaces
     * both from the toolbar theme or from the colour the toolbar palette reports.
     */
    private int primaryColor = 0xDFFFFFFF, accentColor = primaryColor;

    /**
     * playerBinding stops onStart from calling bindService again while a bind is still pending.
     * onStop resets both flags after unbinding so the next start binds again.
     */
    private boolean playerBound = false, playerBinding = false;
    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and which actions
     * onContextItemSelected carries out. As initialised, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * shareButtonShown decides in onCreateOptionsMenu whether the share action stays on the
     * toolbar. autoPlayOnStart is a one-shot request to start track 0 once both the playlist and
     * the service are ready.
     */
    private boolean shareButtonShown = true, autoPlayOnStart;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Also means "start the animation once the menu exists". startRefreshAnimation sets it when
     * the refresh item is missing, onCreateOptionsMenu replays it, and it is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * The state the next blink tick applies to the time label, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * playlistExpandable is true when the playlist must be built by the playlist manager service
     * rather than straight from resource arrays. refreshNeeded keeps the refresh action in the
     * options menu.
     */
    private boolean playlistExpandable, refreshNeeded;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the asset-error
     * path use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation holds the default display's rotation at creation. autoPlayTrack holds the
     * track index from the launch Intent, -1 when there is none, and is cleared after one use.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * The list shown in the RecyclerView. When the service already holds the same playlist, this
     * field takes the service's own instance, so later edits here also affect the service's copy.
     */
    private Playlist playlist;

    //endregion

    //region Timer callbacks

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void
        run()
        {
            // Each tick flips the elapsed-time label between visible and invisible, which makes it
            // blink while paused. Stopping the timer elsewhere always sets the label back to
            // VISIBLE.
            if(Radio100527.this.timeCurrentView != null) {
                Radio100527.this.timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio100527.this.blinkVisible = !Radio100527.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
     * service reports playing. The loop therefore ends by itself on pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void
        run()
        {
            int seekPosition;
            if(audioService != null) {
                if(seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // ProgressBar clamps the -1 progress to its minimum, so the bar resets to
                        // the start.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);

                } else {
                    // Without a seek bar, only the time label is updated, and the repost is
                    // scheduled on timeCurrentView.
                    seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //endregion

    //region Service connections

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void
        onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService. The controls are refreshed at once, before the playlists are
            // reconciled.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();

            if(audioService != null) {
                // Reconnecting while this list is paused restarts the blink, so the paused state
                // still shows after the screen returns.
                if(isPlayingThisPlaylist()) {
                    if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // If we have a playlist and we're loaded to the Service, update the playlist
            if(playlist != null && audioService != null) {
                // If the service has no list or an empty one, it adopts this screen's list. If it
                // already holds the same playlist, the screen adopts the service's instance and
                // points the adapter at it, so both share one object. A different non-empty list
                // is left alone.
                Playlist oldList = audioService.getPlaylist();
                if(oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if(playlist.isSamePlaylist(oldList)) {
                    playlist = oldList;
                    // The Service already has this list
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(oldList);
                }

                // Auto-play may take over only when the service is stopped, or is paused on a
                // different playlist. A track already paused in this same list is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch Intent wins over autoPlayOnStart. Both
                // requests are cleared even when playback could not start, so each fires at most
                // once.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void
        onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void
        onServiceConnected(ComponentName name, IBinder binder)
        {
            // Points the cache service at audio_cache.dat and asks it to merge this screen's
            // Radio100527_cache.dat into it. cacheBound records that the connection is live.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100527_cache.dat");
        }

        @Override
        public final void
        onServiceDisconnected(ComponentName name)
        {
            // The holder is dropped together with the connection. audioCacheService keeps its
            // reference, so later calls still reach the old object.
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    //endregion

    //region Service receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            // Turns audio service broadcasts into UI updates. Every broadcast is ignored unless
            // the service holds this screen's playlist, so playback started from another screen
            // doesn't move these controls.
            String action = intent.getAction();

            // If this isn't playing our playlist, ignore
            if(!isPlayingThisPlaylist())
                return;

            if("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the state extra is missing.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                    // The label shows steadily while preparing.
                    case Preparing: {
                        // Set the track title, to show that something's happening
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, the pause button shows (when the service holds this
                        // list), the blink stops, and position and time reset to zero.
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it currently shows the no-track
                        // message, which is left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi restarts the progress loop and refreshes time and title
                        // before the buttons switch to the playing layout.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Pausing starts the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                }
                // Every state change redraws all rows so that they rebind against the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

            } else if("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0. The value is formatted by
                    // TimeFormatter in the same way the polling runnable formats it.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));

                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track message. While the service is
                // stopped, any other title is blanked unless the label already shows no_track,
                // which matches the Stopped branch above.
                if(nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text. A broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Neither action
     * changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the screen's playlist,
     * is reconciled with the service and shown. A missing saved list starts an expansion. An
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            // If the playlist is loaded, use it, otherwise expand it
            String action = intent.getAction();

            if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it tells whether the
                // service held the old list, or no list, when the broadcast arrived.
                boolean currentServiceOwnsThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager hands over the list through a static getter rather than in the
                // Intent. A null list leaves everything unchanged.
                Playlist pl = Radio100527_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    // Every load resets repeat to OFF. Shuffle comes from getPlaylistMode, so a
                    // shuffle change made before the load is kept here.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing copies the service's current track and playback state onto the new
                    // list before the adapter shows it, and also hands the list to the service.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // Only a freshly loaded list is saved straight back through the manager here.
                    // The expanded branch below does not save, because expandPlaylist sends
                    // SAVE_AFTER_EXPANDING with its own request.
                    savePlaylist();

                    // If the service is playing this list, hand it the updated list so that playback isn't stopped.
                    if(currentServiceOwnsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if(blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }

            } else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We don't have our own playlist file, expand the master list and save it
                expandPlaylist();

            } else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentServiceOwnsThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same handling as PLAYLIST_LOADED except that nothing is saved and the blink is
                // not touched. The refresh animation stops whether or not a list was available.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist pl = Radio100527_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // If the service is playing this list, hand it the updated list so that playback isn't stopped.
                    if(currentServiceOwnsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. Only ERROR_EXPANDING has an effect, and
                // valueOf throws for an unknown status name.
                String statusText = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region AndromoActivity overrides

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100527_activity_title);
    }

    @Override
    protected boolean
    isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void
    setContentView()
    {
        // Uses the shared audio_main layout. onCreate later inflates radio_controls into its
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean
    getHandleCustomWindowColor() { return false; }

    @Override
    protected void
    onToolbarSwatchReady(int defaultColor, int detailColor)
    {
        // -1 means the toolbar reported no colour. Otherwise the transport bar takes the toolbar
        // colour, and detailColor then tints the buttons and text through applyToolbarColors.
        if(defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout transport = (LinearLayout)findViewById(R.id.music_controls);
            if(transport != null)
                transport.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(detailColor);
    }

    @Override
    public String[]
    getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The body is empty, so the superclass's handling of this hint does not run for this screen.
     */
    @Override
    protected void
    onUserLeaveHint() { }

    @Override
    public void
    onDelayedAdLoad()
    {
        // Content ads load into contentAdLayout after the superclass finishes its delayed ad
        // handling. onCreate also requests one.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //endregion

    //region Events

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in a fixed order: views and listeners, then saved state, then launch
        // extras, then the playlist. The playlist is either requested from the playlist manager or
        // built straight from resource arrays. Binding to the audio service waits for onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100527_activity_title);

        // The music_controls stub is filled with the radio controls layout. Setting the inflated
        // id to NO_ID keeps the layout root's own id, and the stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener. A missing button is skipped.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view must exist in audio_main. setHasFixedSize tells it that adapter
        // changes don't alter its own size.
        RecyclerView rv = (RecyclerView)findViewById(R.id.recycler);
        recyclerView = rv;
        rv.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);

        if(stationId == -1)
            stationId = StationNames.getStationId(this);

        // Get state from the bundle
        boolean pendingTrackInfoHere = false;
        // Restores dialog, title and refresh state from the bundle. pendingTrackInfoHere records
        // that a lookup was running, which makes the playlist load below request max age 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if(pendingTrackInfoItem != null)
                pendingTrackInfoHere = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_CASTINFO);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Applied at once so the title survives rotation before any broadcast arrives.
            if(statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean(STATE_PROGRESS_VISIBLE);

            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Auto-play on start is allowed only on a fresh launch with no saved state, and never when
        // the screen was opened from a notification.
        boolean autoPlayOnStartHere = savedInstanceState == null;
        boolean fromNotification = false;

        // Restore any startup info from the Intent
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayOnStart = autoPlayOnStartHere && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent, because the
        // pending result broadcast will still arrive. On a fresh start the expandable flags are
        // recomputed, and a running expansion resumes the refresh animation.
        if(Radio100527_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100527_track_types, R.array.Radio100527_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio100527_PlaylistManager.isExpanding(this))
                startRefreshAnimation();

        // Need a new playlist
        } else {
            // Otherwise an expandable playlist is requested from the manager, while a fixed one is
            // built here from the track resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100527_track_types, R.array.Radio100527_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;
                // A visible or pending track-info dialog makes the load use max age 0 instead of
                // one day.
                loadPlaylist(showingTrackInfo || pendingTrackInfoHere ? 0 : PLAYLIST_MAX_AGE);

            // The playlist isn't expandable -- just display the simple one
            } else {
                // The expander uses the same key, shuffle mode, OFF repeat and owner as
                // expandPlaylist. This path also adds the four resource arrays and builds the list
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio100527/radio_playlist_27";
                expander = expander.withResources(this, R.array.Radio100527_track_files,
                        R.array.Radio100527_track_titles, R.array.Radio100527_track_descriptions, R.array.Radio100527_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 tells applyToolbarColors to take the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }


    @Override
    protected Dialog
    onCreateDialog(int id)
    {
        // Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so that
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Other
        // ids go to the superclass.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void
                            onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // recreated screen doesn't show it again.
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
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null) {
                            // The task won't remove the dialog once cancelled, so do that here.
                            infoTask.cancel(true);
                            // Clearing these stops onSaveInstanceState from saving an abandoned
                            // lookup that the next instance would restart.
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown. For the info dialog it fills each section from
        // the trackInfo* fields. For the progress dialog it starts the lookup for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless the dialog should be showing and the view from onCreateDialog
                // exists.
                if(showingTrackInfo && trackInfoView != null) {
                    View trackInfoHeading;
                    TextView trackInfoText;
                    View trackInfoDivider;

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the no-title message instead.
                    if(titleText != null)
                        titleText.setText(trackInfoTitle !=null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoDivider = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Every section follows one pattern: a non-empty value shows heading, divider
                    // and text, and an empty one sets all three to GONE. Missing views are skipped
                    // one by one.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        if(trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.GONE);
                        if(trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoDivider = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        if(trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.GONE);
                        if(trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoDivider = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        if(trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.GONE);
                        if(trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The Shoutcast section holds the online and listener summary built in
                    // showTrackInfo. It is empty for asset and remote lookups.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        if(trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.GONE);
                        if(trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoDivider = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.VISIBLE);
                        if(trackInfoText != null) {
                            String desc = trackInfoDescription;
                            trackInfoText.setText(desc);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                                scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    } else {
                        if(trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if(trackInfoDivider != null)
                            trackInfoDivider.setVisibility(View.GONE);
                        if(trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Preparing the progress dialog starts the lookup. Live streams query stream info,
                // and other items read tags from an asset or a remote file. With nothing pending,
                // an empty info dialog replaces the progress dialog.
                if(pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if(item.type.isLiveStream()) {
                        String uri = item.uri;
                        // A stream whose URL failed last time is not queried again. Its dialog
                        // shows at once without stream info.
                        if(isNewBadHtml(uri)) {
                            // Set again because showTrackInfo clears it. It must stay
                            // set while the task runs, so a recreation can restart the fetch.
                            pendingTrackInfoItem = item;
                            StreamInfoTask.LookupListener streamListener = new StreamInfoTask.LookupListener() {
                                @Override public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                                @Override public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as bad. Other errors leave
                                    // lastBadHtml unchanged, so that URL is tried again next time.
                                    if(code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{uri});

                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tag result clears the in-flight fields and swaps the
                                // progress dialog for the info dialog. A null info gives empty
                                // artist, album and year, so those sections hide.
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String trackPath = item.uri;

                                // Audio files are in a subfolder
                                String folder = playlist != null ? playlist.folder : "Radio100527/radio_playlist_27";
                                // The folder prefix is added unless it is empty. For example,
                                // track "song.mp3" with no playlist becomes
                                // "Radio100527/radio_playlist_27/song.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }

                                // openFd throws IOException when the asset cannot be opened. The
                                // catch path then shows the info dialog with no tag info.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void
                                        run()
                                        {
                                            // Clean up the old dialog
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With nothing pending, the progress dialog is removed on the handler's thread
                    // and an empty info dialog is shown.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void
                            run()
                            {
                                // Clean up the old dialog
                                removeDialog(DIALOG_PROGRESS);
                                showTrackInfo(AudioItem.empty(), TrackInfo2.empty());
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean
    isNewBadHtml(String lastUri)
    {
        // True when lastUri is non-null and differs from the last failing URL. While lastBadHtml
        // is null, any non-null URI counts as new.
        return lastUri !=null && !lastUri.equals(lastBadHtml);
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        // Inflates the radio menu, keeps or removes share and refresh according to the flags, and
        // remembers the refresh item so that animations can target it.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if(shareButtonShown) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation deferred in refreshAnimating starts as soon as the menu item exists.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // Items handled here return true. Unknown ids, the shuffle items (which leave consumed
        // false) and repeat items without a playlist fall through to the superclass.
        boolean consumed =false;

        switch (item.getItemId()) {
            // Playlist control
            case R.id.refresh:
                // The scroll position is saved before expanding. refreshPlaylistAdapter restores
                // it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.share:
            {
                // Share text prefers the service's now-playing text, wrapped in listening_to and
                // followed by the URI for remote items. Next comes the playlist's current item,
                // then the station name. The no-track message is never used as a title.
                String nowPlaying = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if(nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                consumed = true;
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    // The stop action is sent as a start command to the service's own class rather
                    // than as a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            case R.id.goto_current_track: {
                // Only a message is shown; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item)
    {
        // -1: Header item

        int n = item.getItemId();
        // The item id is the playlist index passed to menu.add in onCreateTrackMenu, and the group
        // id selects the action. An id of -1 goes to the superclass.
        if(n != -1) {
            switch(item.getGroupId()) {
                case 1:     // Ringtone
                    // Sound actions first need the write-settings permission. Without it, the user
                    // is sent to system settings and onActivityResult resumes the request. The
                    // storage permission is handled next, inside setAsSoundWithPermission.
                    if(ringtoneAllowed) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(1, n);
                        else
                            requestWriteSettingsPermission(1, n);
                    }
                    break;

                case 2:     // Notification sound
                    if(notificationAllowed) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(2, n);
                        else
                            requestWriteSettingsPermission(2, n);
                    }
                    break;

                case 3:     // Alarm sound
                    if(alarmAllowed) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(3, n);
                        else
                            requestWriteSettingsPermission(3, n);
                    }
                    break;

                case 4:     // Share
                    if(shareAllowed) {
                        // Share text is built for the chosen row, not for what is playing. A
                        // missing item or playlist shows a toast instead of sharing.
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem item2 = playlist.getItem(n);
                            if(item2 != null) {
                                String nowPlaying = getListeningToText(item2);
                                if(nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                shareIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:     // Show track info
                    if(playlist != null) {
                        AudioItem _item = playlist.getItem(n);
                        if(_item != null) {
                            // Showing the progress dialog is what starts the lookup, because
                            // onPrepareDialog reads pendingTrackInfoItem.
                            pendingTrackInfoItem = _item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:        // Download this item and play it after downloading
                    if(playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(n);
                        if(itemToDownload != null) {
                            if(itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                                // Android reuses a PendingIntent whose request code and Intent
                                // match, ignoring extras. Fresh codes keep each download's play
                                // intent and reload intent distinct.
                                int requestCode = IdGenerator.next();

                                Playlist pl = playlist;
                                String title = itemToDownload.title;

                                // Intent to play this track once the download has completed
                                Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null,
                                        this, AudioService.class);
                                // The play Intent carries the index, player type, playlist id,
                                // manager prefix, an optional title, and a PendingIntent that
                                // reloads the saved playlist file, so the service can rebuild this
                                // list before playing.
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", n);
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                                if(pl != null)
                                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", pl.id);
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100527_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty())
                                    playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);

                                Intent playlistLoadIntent = Radio100527_PlaylistManager.createLoadIntent(
                                        this, "Radio100527_playlist.json");
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                // Flags 0 keeps an existing matching PendingIntent as is. The
                                // fresh request code means a new one is created here.
                                PendingIntent loadAndPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(loadAndPlayIntent != null) {
                                    // The bound cache service is called directly. Otherwise the
                                    // same request, with autoplay on, goes as a DOWNLOAD Intent
                                    // that starts AudioCacheService.
                                    if(audioCacheService != null) {
                                        audioCacheService.downloadFile(itemToDownload.uri, false, true, loadAndPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", itemToDownload.uri);
                                        intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:        // Download this item
                    if(playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(n);
                        if(itemToDownload != null) {
                            if(itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                                // Same fallback as the download-and-play case, with autoplay off
                                // and no play intent.
                                if(audioCacheService != null) {
                                    audioCacheService.downloadFileDefault(itemToDownload.uri);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", itemToDownload.uri);
                                    intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: {      // Cancel downloading
                    // Cancelling needs the bound cache service. Without it, nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(n);
                        if(itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                }

                case 14:        // Play
                case 15:
                    // Groups 14 and 15 both start the row's track, the same path as a tap on the
                    // row.
                    playTrack(n);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:        // Pause
                    if(audioService != null) {
                        // Pause the current item if it's playing
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this same playlist and
                        // isCurrentIndex allows the index.
                        if(samePlaylist && playlist.isCurrentIndex(n)) {
                            // Player type and auto-play are reset before the pause action is sent
                            // through startService.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:        // Stop
                    if(audioService != null) {
                        // Stop the current item if it's playing
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist && playlist.isCurrentIndex(n)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: {      // Remove these
                    // If the row is the one playing from this list, the player is released first.
                    // In either case, when the cache service is bound, the cache size for that URI
                    // is set to 0, and the rows are redrawn only if something changed.
                    if(audioService != null && playlist != null) {
                        boolean changed = false;

                        // Stop the current item if it's playing
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist && playlist.isCurrentIndex(n)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if(audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(n), 0);
                            }
                            changed = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(n), 0);
                                changed = true;
                            }
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:        // Delete this cache item
                    if(playlist != null) {
                        AudioItem itemToCancel = playlist.getItem(n);
                        if(itemToCancel != null) {
                            // Without the bound cache service, deletion goes as a DELETE Intent
                            // that starts it.
                            if(audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", itemToCancel.uri);
                                startService(intent);

                            } else {
                                audioCacheService.deleteCacheFile(itemToCancel.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, including those whose permission flag blocked the
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void
    onPause()
    {
        super.onPause();

        // The scroll position and current track are saved whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void
    onResume()
    {
        super.onResume();
    }

    @Override
    public void
    onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Saving the pending item tells the next onCreate that a lookup was running. The progress
        // dialog that the framework restores then restarts the lookup in onPrepareDialog.
        if(pendingTrackInfoItem != null)
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);

        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        bundle.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog's scroll view and also stored back into
        // trackInfoScrollY.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
                bundle.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY = scrollView.getScrollY());
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_CASTINFO, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);

        bundle.putBoolean(STATE_PROGRESS_VISIBLE, refreshAnimating);
        bundle.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void
    onStart()
    {
        // Binds to the audio service unless it is bound or binding, registers each of the three
        // local receivers that is not yet registered, and refreshes the controls from live
        // playback rather than saved state.
        final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback then sets
            // audioService and may start pending auto-play.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our BroadcastReceivers
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            // Intents that carry no categories still match a filter that has one, so adding
            // DEFAULT does not block plain broadcasts.
            filter.addCategory(CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Set the UI based on what's playing rather than what was last saved
        updatePlaybackUi();
    }

    @Override
    public void
    onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(playlistExpandable) {
            if(!Radio100527_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Shut down tasks
        LoadCacheTask task = loadCacheTask;
        // The cache task's loops check isCancelled between items, so cancelling stops it early.
        if(task != null) {
            task.cancel(true);
            loadCacheTask = null;
        }

        if(playerBound) {
            // Unbinds and resets both flags so that the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        // Release the BroadcastReceivers
        if(audioServiceReceiver != null) {
            // Each receiver is set to null after unregistering so that onStart registers a fresh
            // one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink and the progress loop stop with the screen, leaving the time label visible.
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Cached views are dropped, so the setters and updatePlaybackUi look them up again. The
        // Stopped handler finds the seek bar anew.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void
    onDestroy()
    {
        // Dispose of the task that is putting up the Progress dialog, if any
        if(infoTask != null) {
            // Cancels any running info lookup and clears the pending item before the activity goes
            // away.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        // Prefer not to have dangling references
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void
    onRestart()
    {
        super.onRestart();

        // Only needed if the playlist is expandable
        if(playlistExpandable) {
            // With an expandable playlist, the manager's saved status decides on return: EXPANDED
            // expands again, SAVED reloads with a one-day max age, and any other status does
            // nothing.
            AdManager.refresh();
            PlaylistStatus status = Radio100527_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE);
        }
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1–3 are the sound types from setAsSoundWithPermission, mapped to
        // setAsRingtone types 1, 2 and 4. A denied or empty result does nothing, and the pending
        // fields are cleared in every case.
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 1);
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 2);
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored. canWriteSettings is checked directly, and the stored request
        // resumes only if it is still complete.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region PlaylistAdapter.ItemClickListener

    @Override
    public final void
    onItemClick(int index)
    {
        // Negative indices are ignored. Any other index starts playback of that row.
        if(index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //endregion

    //region PlaylistAdapter.TrackMenuListener

    @Override
    public final void
    onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Each entry uses the track index as its item id and a group id that onContextItemSelected
        // maps to an action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. A null item
        // gets no info entry, and the ringtone entry also needs phone service.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    //endregion

    //region OnClickListener

    @Override
    public void
    onClick(View view)
    {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play: {
                    if(audioService != null) {
                        // Play hands this screen's list to the service and starts at its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service holds this list, it moves to the previous track. Otherwise
                    // only this list's current index moves and the rows are redrawn.
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Just adjust the current index
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    // Mirrors prev: the service advances when it holds this list, otherwise the
                    // list advances manually and the rows are redrawn.
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Just adjust the current index
                        if(playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE with a toast. Any mode other than
                    // SEQUENTIAL switches to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is
                    // no playlist.
                    Playlist.RepeatMode newMode = playlist != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(newMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    //endregion

    //region Custom UI

    private void
    applyToolbarColors(int defaultColor)
    {
        // With -1, the primary colour comes from the toolbar theme attribute when it resolves, and
        // otherwise the previous primaryColor stays. Any other value is used directly. The accent
        // colour is derived from the theme with primary as fallback, and primary tints the play,
        // pause and stop icons and the title and time text.
        int menuTheme;

        if(defaultColor == -1) {
            menuTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(menuTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, menuTheme));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = defaultColor;
        }

        accentColor = primaryColor;
        menuTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(menuTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, menuTheme),
                    primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(stopImage != null)
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }


    private void
    setAsRingtone(int which, int type)
    {
        // Needs mounted external storage, a playlist, a valid index and an item that isn't a live
        // stream. Type 1 also needs phone service. Each failure shows a toast, and success hands
        // the item, folder and type to SetRingtoneService.
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if(item != null) {
                    // A live stream can't be set as a sound
                    if(item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
                        // must pass only those codes.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // No ringtone on a device without phone service
                    if(!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void
    setTimeText(String text)
    {
        // The view is looked up lazily and cached. If it is missing, the call does nothing.
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void
    setTrackTitle(String text)
    {
        // statusText updates even when the view is missing, so the text is still saved into the
        // bundle.
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void
    setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the shuffle mode to the screen's list and the service's list, which may be the
        // same object, then stores it under PLAYLIST_MODE. getPlaylistMode does not read this
        // preference back.
        if(playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file synchronously on this thread.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void
    setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Repeat goes to the service through its setter and straight to the screen's list, and is
        // stored under REPEAT_MODE. Playlist loads still reset repeat to OFF.
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    //endregion

    //region Private methods

    private void
    showToast(String text)
    {
        // One Toast is reused, so rapid mode changes replace the shown message instead of queuing
        // new toasts.
        if(text != null && text.length() > 0) {
            if(statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void
    requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Stores the request, then on OK opens the system write-settings screen for this package
        // with request code 50, where onActivityResult checks again and resumes. The negative
        // button or cancelling clears the request.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void
                    onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void
    showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart through its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void
    updatePlayPauseButtons(boolean playing)
    {
        // Play and pause swap visibility. Pause shows only when playing and the service holds this
        // list, so playback from another screen leaves play visible.
        boolean playingThisList = playing && isPlayingThisPlaylist();

        // Hide or show the play/pause button
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null) {
            if(playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Paused
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean
    isCacheFilePresent(String fileName)
    {
        // False for a missing service or an empty name. Otherwise it checks that a file exists at
        // the service's cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void
    syncPlaylistWithService(Playlist newList)
    {
        // Carries the service's current track and playback state onto newList, then hands newList
        // to the service. If the service's list differs from the screen's playlist and is not the
        // same playlist as newList, it returns early without touching the service.
        if(audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepare();
                // Callers have already set the playlist field to newList, so this compares the
                // service's list with the incoming one.
                if(!serviceList.isEqualTo(playlist)) {
                    if(!serviceList.isSamePlaylist(newList))
                        return;

                    // Carry the service's current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its list holds, at that index, the
                    // item the service reports as current. Otherwise newList is searched for that
                    // item, then for its URI. For example, index 3 holding a different track than
                    // getCurrentItem triggers the search, and a failed search gives -1.
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if(index == -1)
                                index = newList.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, -1 included, leaves newList's current index unchanged.
                    if(newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The service's playback state is copied even when the two lists were already
                // equal.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void
    startRefreshAnimation()
    {
        // Expanding the refresh action view shows that work is in progress. Without the menu item,
        // the request waits in refreshAnimating for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void
    stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private void
    updatePlaybackUi()
    {
        // Reflects the service only when it holds this list. The title is set only when
        // trackTitleView is null, which happens after playTrack or onStop drops it. Any queued
        // progress run is removed before a new one is posted, so two loops never overlap.
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static int
    getRingtoneTypeNameResource(int type)
    {
        // Type codes follow setAsRingtone: 1 ringtone, 2 notification, 4 alarm. Anything else
        // throws IllegalArgumentException.
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return resId;
    }

    private String
    getRingtoneTypeName(int type)
    {
        return getString(getRingtoneTypeNameResource(type));
    }

    private void
    savePlaylist()
    {
        // The list travels through the manager's static current-playlist slot, so it must be set
        // before startService. Only the filename goes in the Intent.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.SAVE", null,
                this, Radio100527_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100527_playlist.json");

        Radio100527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void
    playTrack(int index)
    {
        // Marks the index as current. Then, if the adapter has an item at that index and the
        // service is connected, gives the service this list and sends the play action for that
        // index. Without a connected service nothing is sent.
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
            startService(intent);

            // Let updatePlaybackUi set the track title again
            trackTitleView = null;

            // If the binding was lost, it binds again with the play Intent and the connection
            // callback refreshes the controls. Otherwise the controls update now.
            if(!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void
    expandPlaylist()
    {
        // Seeds the manager's static slot with a list built from the expander settings (key,
        // shuffle mode, OFF repeat, owner) but no resource arrays. The array ids go in the Intent
        // instead, so the manager can expand and save the list. PlaylistManagerReceiver then picks
        // up the result.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100527.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio100527_PlaylistManager.class);

        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100527/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio100527_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100527_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100527_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100527_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100527_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100527_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void
    refreshPlaylistAdapter()
    {
        // Creates the adapter on first use, otherwise points it at the current playlist. It then
        // restores the scroll position and runs any one-shot auto-play.
        RecyclerView rv = recyclerView;

        if(rv == null)
            return;

        if(rv.getAdapter() == null) {
            rv.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100527));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Start any pending auto-play. This is a one-shot deal.
        if(playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play only if the service is stopped, or paused on
            // another list. Both requests are cleared whether or not playback started.
            if(autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if(autoPlayOnStart) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void
    restoreListPosition()
    {
        // Reads the index saved by saveListPosition from this activity's private preferences and
        // scrolls to it, with the top of the list as default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void
    saveListPosition()
    {
        if (layoutManager != null) {
            // Stores the first fully visible row, turning -1 (no row fully visible) into 0. When a
            // playlist exists, the playback state name and current index are stored too.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences
    getPrefs()
    {
        // Separate preference file for shuffle and repeat modes, distinct from getPreferences,
        // which holds the scroll position.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode
    getPlaylistMode()
    {
        // The mode comes from the screen's list, else from the service, else SEQUENTIAL. The
        // stored PLAYLIST_MODE preference is not consulted.
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean
    isPlayingThisPlaylist()
    {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean
    canWriteSettings()
    {
        // Before Android 6.0 (API 23) no runtime check exists for this permission, so the method
        // returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean
    hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service. Only PHONE_TYPE_NONE means
        // no phone.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private static boolean
    isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. A read-only mount reports a different state and is rejected.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String
    getAnalyticsEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //endregion

    //region Constants

    private final static String STATE_PLAYER_STATE = "playerState";
    /**
     * Keys in this activity's getPreferences file: playback state name, scroll index and current
     * track index, all written by saveListPosition.
     */
    private final static String STATE_LIST_INDEX = "listIndex";
    private final static String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for the track-info dialog's state, written in onSaveInstanceState and read in
     * onCreate.
     */
    private final static String STATE_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_CASTINFO = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Bundle keys for the refresh animation, refresh action, expandable flag and title text,
     * restored in onCreate.
     */
    private final static String STATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private final static String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    //endregion
}
