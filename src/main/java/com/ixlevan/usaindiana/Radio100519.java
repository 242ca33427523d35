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

public class Radio100519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts registered in onStart. Every action is ignored
     * unless isPlayingCurrentPlaylist holds, so a service playing some other playlist never
     * changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                // EXTRA_STATE carries a PlaybackState constant name. Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name, so the sender must always include a valid name.
                final String s = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(s))
                {
                    default:
                        break;

                    case Preparing:
                        // Preparing shows the pause button at once, resets the bar and label to
                        // 0:00 and takes the title from the service, before any position update
                        // has arrived.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // progressBar is set to null in onStop, so a Stopped broadcast looks the
                        // bar up again before resetting it to 0.
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no-track
                        // message, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // Paused is the only state that starts the blinker. Preparing, Stopped and
                    // Playing stop it and force the time view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        // updateNowPlaying refreshes the time label and schedules progressUpdater,
                        // which reposts itself each second while the service reports playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change redraws all rows so each row binds again against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The same position value sets the seek bar progress and is formatted for the
                // label, so both use the service's unit; when the bar is missing only the label
                // changes.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String playingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // A missing or empty text becomes the no-track message. A non-empty text is
                // replaced by a blank when the service is stopped and the title does not already
                // show the no-track message, matching the Stopped case above.
                if (playingText == null || playingText.length() == 0)
                    playingText = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    playingText = "";
                setTitleText(playingText);
                return;
            }
            // Of the remaining actions only the error broadcast is acted on; TRACK_CHANGED has no
            // effect, and a missing message leaves the title as it was.
            if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
            {
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null)
                    setTitleText(errorMsg);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is playing, returning Boolean true when any record was
     * written. host must be assigned before execute, since every step reads the activity through
     * it, and the loops test isCancelled before each track so cancel(true) from onStop ends the
     * pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100519 host;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object params[])
        {
            // Set true by any write to the cache service; it decides whether onPostExecute redraws
            // the list.
            boolean bUpdate = false;
            if (host.playlist != null && host.audioCacheService != null)
            {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownloadPref = CachePrefs.isAutoDownloadEnabled();
                if (host.audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against instead; the later status checks also require sameList, so no track
                    // here is marked playing, streaming or paused in that case.
                    final boolean sameList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (sameList)
                    {
                        serviceItem = host.audioService.getCurrentItem();
                    } else
                    {
                        serviceItem = AudioItem.empty();
                    }
                    int tot = host.playlist.size();
                    for (int i = 0; i < tot && !isCancelled(); i++)
                    {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        final String path = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(serviceItem);

                        // Only tracks that already have a cache record are reconciled.
                        if (host.audioCacheService.isCacheItemAvailable(path))
                        {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(path);
                            // A pinned record stays pinned only while caching is enabled and its
                            // file still exists; for example, with caching turned off a pinned
                            // track is unpinned and bUpdate set. An unpinned DOWNLOADED record is
                            // pinned when the file exists under enabled caching, otherwise reset
                            // to NONE, and either way counts as a change.
                            if (cacheItem.pinned)
                            {
                                if (!(cacheEnabled && host.cachedFileExists(cacheItem.fileName)))
                                {
                                    host.audioCacheService.setCacheItemFlag(path, false);
                                    bUpdate = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && host.cachedFileExists(cacheItem.fileName))
                                    host.audioCacheService.setCacheItemFlag(path, true);
                                else
                                    host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.NONE);
                                bUpdate = true;
                            }
                            // A QUEUED record starts a default download only when the
                            // auto-download preference is on and the track is downloadable and not
                            // a live stream. A record left PLAYING or STREAMING for a track that
                            // is not the service's current one is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownloadPref && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    host.audioCacheService.downloadFileDefault(audioItem.uri);
                            } else
                            if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
                            {
                                host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.STOPPED);
                                bUpdate = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; a stopped service leaves its record unchanged.
                        if (sameList && isCurrent)
                        {
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming())
                                    host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.PLAYING);
                                bUpdate = true;
                            } else
                            if (host.audioService.isPaused())
                            {
                                host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.PAUSED);
                                bUpdate = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the pin and DOWNLOADED reconciliation
                    // runs; playing states are not touched.
                    final int total = host.playlist.size();
                    for (int itemIndex = 0; itemIndex < total && !isCancelled(); ++itemIndex)
                    {
                        AudioItem audioItem = host.playlist.getItem(itemIndex);
                        if (audioItem == null)
                            continue;
                        final String path = audioItem.uri;
                        if (host.audioCacheService.isCacheItemAvailable(path))
                        {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(path);
                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && host.cachedFileExists(cacheItem.fileName))
                                    continue;
                                host.audioCacheService.setCacheItemFlag(path, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && host.cachedFileExists(cacheItem.fileName))
                                    host.audioCacheService.setCacheItemFlag(path, true);
                                else
                                    host.audioCacheService.setCacheItemStatus(path, CacheItem.CacheState.NONE);
                            }
                            bUpdate = true;
                        }
                    }
                }
            }
            return bUpdate;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean)result;
            // Redraws only when the pass was not cancelled and reported a change; result is the
            // Boolean returned by doInBackground.
            if (!isCancelled() && changed && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
     * field and is pushed to the service, NOT_LOADED starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the field is replaced: false when no service is bound or when
                // the service holds a playlist that is not this one, true when the service holds
                // none or holds the same list.
                boolean bSyncState = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    bSyncState = false;
                }

                // Repeat is always reset to OFF through getRepeatMode, while shuffle is carried
                // over from the old playlist or the service, so a reload keeps the shuffle choice.
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio100519_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // The field must be assigned first, because syncWithServicePlaylist compares
                    // the service's playlist with this.playlist when deciding whether to move the
                    // current index.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Only the loaded path writes the playlist back here; the expanded path relies
                    // on the save-after-expanding flag sent by expandPlaylist.
                    savePlaylist();
                    if (bSyncState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A reload brings no state broadcast, so the blinker for a paused track is
                    // restarted here.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A failed load falls through to an expansion from the resource arrays.
                expandPlaylist();
                return;
            }
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean bSyncState = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    bSyncState = false;
                }

                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio100519_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (bSyncState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is stopped whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on, and only its ERROR_EXPANDING status stops the animation; a
            // missing status extra is ignored, while an unknown status name would make valueOf
            // throw.
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action))
            {
            } else
            if (BROADCAST_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Track-info dialog fields, filled by showTrackInfo and read by onPrepareDialog; they go into
     * the instance state bundle so an open dialog survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Vertical scroll of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied by a posted scrollTo once the description is set.
     */
    int infoScrollY;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;
    private ServiceHolder cacheBinding;
    private boolean cacheBound;
    private Radio100519.CacheSyncTask cacheTask;
    /**
     * Set when the cache connection connects; while it is null the context-menu cache actions
     * start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    private boolean retaining;
    /**
     * -1 until onCreate looks it up with StationNames.getStationId; the share actions use it for
     * their station-name fallback text.
     */
    int stationId = -1;
    /**
     * Permission request in flight and the track it applies to, both -1 when idle. They carry the
     * request across the system permission prompt or settings screen to the result callback, which
     * passes them to setAsSound; every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for a track. With a title, any non-empty artist, album and year follow in
     * parentheses, comma-separated; for example title Song, artist A, year 1999 and no album give
     * Song (A, 1999). A remote track then gets a space and its URI. Without a title the URI alone
     * is used, and a null item yields an empty label; the result is always wrapped in the
     * listening_to string.
     */
    private String getTrackLabel(AudioItem item)
    {
        String label = "";
        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                String artist = item.artist;

                String album = item.album;

                String date = item.year;

                boolean hasArtist = false;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                boolean hasAlbum = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                boolean hasDate = false;
                if(date != null && date.length() > 0)
                    hasDate = true;
                if(hasArtist || hasAlbum || hasDate)
                {
                    label = title + " (";
                    if(hasArtist)
                    {
                        label += artist;
                        if(hasAlbum)
                            label += ", " + album;
                        if(hasDate)
                            label += ", " + date;
                    }
                    else
                    if(hasAlbum)
                    {
                        label += album;
                        if(hasDate)
                            label += ", " + date;
                    }
                    else
                    if(hasDate)
                        label += date;
                    label += ")";
                } else
                {
                    label = title;
                }
                if(item.isRemote())
                {
                    if(label.length() > 0)
                        label +=  " ";
                    label +=  item.uri;
                }
            } else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Request codes for the storage permission; requestStoragePermission and
     * onRequestPermissionsResult map them to setAsSound types 1, 2 and 4, which getSoundTypeName
     * names ringtone, notification sound and alarm sound.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_ALARM = 3;

    /**
     * Stores the request and track first. Without the storage permission it either shows a
     * rationale dialog, whose OK asks the system with pendingRequestCode, or asks the system
     * directly, and onRequestPermissionsResult finishes the work. With the permission already
     * granted (checkSelfPermission returns 0, PERMISSION_GRANTED), it calls setAsSound at once and
     * clears the pending pair.
     */
    private void requestStoragePermission(final int permissionType, int trackIndex)
    {
        pendingRequestCode = permissionType;
        pendingItemIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogI, int which)
                    {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only
                        // OK keeps the pending pair for the result callback; any other button
                        // clears it.
                        switch(which)
                        {
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio100519.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        case -2:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }
                };
                // Dismissing with back or an outside touch counts as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogI)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, permissionType);
                return;
            }
        } else
        {
            switch(permissionType)
            {
                default:
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_RINGTONE:
                    setAsSound(trackIndex, 1);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_NOTIFICATION:
                    setAsSound(trackIndex, 2);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_ALARM:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share okClicked, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClicked).setNegativeButton(android.R.string.cancel, okClicked).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // Device can place calls (or its type is unknown)
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First link of the sound chain when system settings cannot be written. OK opens the system
     * write-settings screen for this package with request code RST_WRITE_SETTINGS, and
     * onActivityResult continues with requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int permissionType, int trackIndex)
    {
        pendingRequestCode = permissionType;
        pendingItemIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI is a literal, so it must be changed along with the
                    // application id for the settings screen to open on this app.
                    intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                    startActivityForResult(intent, RST_WRITE_SETTINGS);
                    return;

                case -2:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private static final int RST_WRITE_SETTINGS = 50;

    /**
     * Checks a track and hands it to SetRingtoneService with the item, the playlist's asset folder
     * and the sound type. The checks run in order: external storage mounted, a playlist, a valid
     * index with an item, not a live stream, and for type 1 a device with a phone; each failure
     * shows a long toast and returns. soundType must be 1, 2 or 4, because getSoundTypeName throws
     * IllegalArgumentException for anything else when a failure message is built.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhone() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file path the
     * service resolves for it exists; CacheSyncTask uses it to decide pinning.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the scroll row and playback state.
     */
    private static final String ANDROMO_PREFERENCES_NAME = "com.ixlevan.usaindiana.AudioActivity";
    protected static final String ANDROMO_PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    protected static final String ANDROMO_PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys for the instance state bundle. onCreate reads the same names as string literals, so a
     * renamed key must be changed in both places.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_INFO_BAD_7HTML = "LastBad7Html";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Track whose info is being fetched: set before showDialog(GETTITNG_TRACK_INFO_DIALOG), read
     * by onPrepareDialog to start the fetch, and cleared by showTrackInfo, cancellation or
     * onDestroy. pendingTask is the running fetch, kept so it can be cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on another thread is seen by the next read. A live-stream URI
     * equal to it skips the stream info fetch and shows empty info at once.
     */
    volatile String lastBadHtml;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTITNG_TRACK_INFO_DIALOG = 3;
    /**
     * True when the playlist comes from the playlist manager's load or expansion rather than being
     * built locally; gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once a playlist and a service are both present; armed only on a
     * fresh launch that was not opened from a notification.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation should start once onCreateOptionsMenu provides
     * refreshItem; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is up; cleared by its OK and cancel handlers, and when restored
     * in onCreate it also forces an immediate reload.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Context menu group ids. onCreateTrackMenu uses the track position as each entry's item id,
     * and onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing and saved in the
     * bundle; compared with the no-track string to decide whether the title may be blanked.
     */
    private String statusText;

    private TextView titleView;
    private static final String ANDROMO_EVENT_KEY_SEPARATOR = "_";
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Packed ARGB colors that applyThemeColor replaces from the toolbar theme or a swatch.
     */
    private int textColor = -536870913;
    private int alternateTextColor = -536870913;
    protected static final int INVALID_LIST_POSITION = -1;
    private static final int DEFAULT_LIST_POSITION = 0;
    /**
     * serviceBound follows the playback connection; bindRequested blocks a second bindService
     * between the request and onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Gate both the context menu entries and their handlers; the constructor enables sharing only.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * Visibility the blinker applies on its next tick; toggled after every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and fetch failures post through it to reach the dialogs.
     */
    private final Handler handler;

    private static boolean enabled = true;

    /**
     * Saved playlist file name passed with every load, expand and save request to the playlist
     * manager.
     */
    private static final String PLAYLIST_FILENAME = "Radio100519_playlist.json";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100519_activity_title);
    }

    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usaindiana.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usaindiana.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ixlevan.usaindiana.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixlevan.usaindiana.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TITLE = "com.ixlevan.usaindiana.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaindiana.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_POSITION = "com.ixlevan.usaindiana.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usaindiana.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATE = "com.ixlevan.usaindiana.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_STATUS = "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS";

    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.ixlevan.usaindiana.AudioCache.action.DELETE";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlevan.usaindiana.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlevan.usaindiana.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlevan.usaindiana.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usaindiana.broadcast.ERROR";

    private static final String BROADCAST_RINGTONE_SET = "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.ixlevan.usaindiana.SetRingtoneService.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.broadcast.ERROR";

    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by the
     * service connection or refreshList.
     */
    private int autoPlayTrack;

    /**
     * Maps a SetRingtoneService sound type to its display name; only 1, 2 and 4 are valid and
     * anything else throws.
     */
    private String getSoundTypeName(int soundType)
    {
        int soundStringId;
        switch(soundType)
        {
        case 1:
            soundStringId = R.string.ringtone;
            break;

        case 2:
            soundStringId = R.string.notification_sound;
            break;

        case 4:
            soundStringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
        }
        return getString(soundStringId);
    }

    private static String getEventName()
    {
        // Joins the parts and lower-cases them, giving radio_event.
        return ("Radio"+ ANDROMO_EVENT_KEY_SEPARATOR+"event").toLowerCase();
    }

    /**
     * Connection for AudioService, whose binder exposes the service through serviceReference. On
     * connect it reconciles the playlists before checking auto-play, so playTrack sees the
     * playlist that will be used.
     */
    private final ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if(blinker != null)
                    blinker.start();
            // A service with no tracks is given this playlist; a service holding the same list
            // replaces the local field and the adapter's playlist with its own instance, so index
            // and state come from the service. A different non-empty list in the service is left
            // untouched.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if(playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the launch intent wins over a generic auto-play of track
                // 0. Each is consumed once. As in refreshList, this path starts playback only when
                // the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    if(canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called only when the connection is lost, not by unbindService, which is why onStop
        // clears serviceBound itself.
        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it sets the cache service's current file to audio_cache.dat and calls
     * startLoaderForMerge with this screen's own cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoaderForMerge("Radio100519_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            cacheBinding = null;
        }

    };

    /**
     * Each tick toggles the time label, so a paused track's time flashes; blinkVisible starts
     * false, so the first tick hides the label and the next shows it. Stopping does not restore
     * visibility, which is why every stop site sets the label VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                TextView textview;
                int vis;
                if(blinkVisible)
                    vis = View.VISIBLE;
                else
                    vis = View.INVISIBLE;
                textview = currentTimeView;
                textview.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }

        }
    });

    public Radio100519() {
        autoPlayTrack = INVALID_LIST_POSITION;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;
        handler = new Handler();
    }

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing;
     * once playback stops the chain ends until updateNowPlaying posts it again. A position of -1
     * shows 0:00. It posts on the seek bar when present, else on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            int i;
            if(audioService == null)
                return;
            if(progressBar != null)
            {
                i = audioService.getPosition();
                if(i != -1)
                {
                    progressBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    progressBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);

                return;
            }
            i = audioService.getPosition();

            if(i != -1)
            {
                setCurrentTimeText(TimeFormatter.format(i));
            } else
            {
                setCurrentTimeText("0:00");
            }
            if(audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Runs on every showDialog, so the info dialog is refilled each time and each showing of the
     * progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG)
        {
            // Each optional section (artist, album, year, stream status, description) has heading,
            // line and text views; all three are shown when the value is non-empty and set GONE
            // otherwise, so empty fields leave no gap.
            if(showingTrackInfo && infoView != null)
            {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    String text = infoTitle;
                    // An empty title shows the track_has_no_title string instead.
                    if(text == null || text.length() <= 0)
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView)infoView.findViewById(R.id.artist_text);
                if(infoArtist != null && infoArtist.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(valueView != null)
                    {
                        valueView.setText(infoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                valueView = (TextView)infoView.findViewById(R.id.album_text);
                if(infoAlbum != null && infoAlbum.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(valueView != null)
                    {
                        valueView.setText(infoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                valueView = (TextView)infoView.findViewById(R.id.year_text);
                if(infoYear != null && infoYear.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(valueView != null)
                    {
                        valueView.setText(infoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if(infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(valueView != null)
                    {
                        valueView.setText(infoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                valueView = (TextView)infoView.findViewById(R.id.description_text);
                if(infoDescription != null && infoDescription.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(valueView != null)
                    {
                        valueView.setText(infoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; scrolling at once would be limited by the previous content
                        // height.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(valueView != null)
                        valueView.setVisibility(View.GONE);
                }
            }
        } else if(id == GETTITNG_TRACK_INFO_DIALOG)
        {
            // The fetch depends on the track: live streams query stream info, assets are read
            // through an AssetFileDescriptor, anything else is fetched remotely. pendingTask is
            // stored before execute so the progress dialog's cancel can stop it.
            final AudioItem audioItem = pendingItem;
            if(audioItem != null)
            {
                if(audioItem.type.isLiveStream())
                {
                    // A null URI or one equal to lastBadHtml skips the query and shows empty info
                    // at once.
                    if(isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Radio100519$15 listener = new Radio100519$15(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {
                                audioItem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else
                {
                    pendingItem = audioItem;
                    Radio100519$16 listener = new Radio100519$16(this, audioItem);
                    if(audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String assetFilename = audioItem.uri;
                            // Asset names are relative to the playlist folder, or to the default
                            // folder when no playlist exists yet; for example folder F and track
                            // t.mp3 open F/t.mp3.
                            String folder = playlist != null ? playlist.folder : "Radio100519/radio_playlist_19";
                            if(folder != null && !"".equals(folder))
                            {
                                assetFilename = folder +  "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetFilename)
                            });
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new Radio100519$17(this, audioItem));
                        }
                    } else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] {
                                audioItem.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Radio100519$18(this));
        }
    }

    /**
     * A null string counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * View references are dropped in onStop, so this and the title setter look their view up again
     * on first use.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTitleText(String titleText)
    {
        statusText = titleText;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(titleText);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingCurrent = false;
        if(playing)
            playingCurrent = isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private static final String PREFS_PLAYER_STATE_KEY = "playerState";

    private static final String PREFS_CURRENT_TRACK_KEY = "currentTrack";

    private static final String PREFS_LIST_INDEX_KEY = "listIndex";

    /**
     * Reads the row saved by savePlaybackState from the activity's private preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int iListIndex = prefs.getInt(PREFS_LIST_INDEX_KEY, DEFAULT_LIST_POSITION);
            if(layoutManager != null)
                layoutManager.scrollToPosition(iListIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is (the layout manager returns -1),
     * plus the playlist's playback state name and current index. Runs from onPause and before a
     * manual refresh, and does nothing without a layout manager; commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int iListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(iListIndex == INVALID_LIST_POSITION)
                iListIndex = DEFAULT_LIST_POSITION;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null)
                {
                    ed.putInt(PREFS_LIST_INDEX_KEY, iListIndex);
                    if(playlist != null)
                    {
                        // Playback state is stored by enum name and the index as returned, -1
                        // included.
                        ed.putString(PREFS_PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(PREFS_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Registers a playlist built from this screen's key, shuffle mode, repeat OFF and owner class
     * with the manager, without the resource arrays, then starts ACTION_EXPAND with the array ids
     * to expand and the file to save into afterwards. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio100519_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio100519/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = getClass().getName();

        Radio100519_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID,  R.array.Radio100519_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,  R.array.Radio100519_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio100519_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,  R.array.Radio100519_track_types);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * row, then consumes a pending auto-play if the service is bound. For example with
     * autoPlayTrack -1, autoPlayPending true and a stopped service, track 0 starts and the flag
     * clears; with a service playing any list nothing starts, yet the request is still consumed.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100519));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            Playlist playlist = this.playlist;
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayPending)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private static final String ACTION_EXPAND = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Always OFF, so loaded, expanded and locally built playlists all start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(ANDROMO_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the app preferences with a synchronous commit, and shows a toast only when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString(ANDROMO_PREFS_REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffle is written on the service's playlist object directly rather than through a service
     * method, and its name is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist;
        if(audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;
        if(audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString(ANDROMO_PREFS_PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Keeps the newly loaded playlist in step with the one the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list differs from this.playlist but shares newPlaylist's
                // identity, the service's current track is found in newPlaylist: by the service's
                // index if it still points at the current item, otherwise by item, then by URI; a
                // miss leaves newPlaylist's index alone.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int iCheckIndex = servicePlaylist.getCurrentIndex();
                    if(iCheckIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(iCheckIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            iCheckIndex = newPlaylist.indexOf(currentItem);
                            if(iCheckIndex == -1)
                                iCheckIndex = newPlaylist.indexOf(currentItem.uri);
                        } else
                        {
                            iCheckIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(iCheckIndex))
                        newPlaylist.setCurrentIndex(iCheckIndex);
                }
                // Playback state is copied only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // newPlaylist goes to the service whenever one is bound, whatever the service held
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes the track current locally, then, if the adapter has an item at that index and a
     * service is bound, gives the service this playlist and starts its play action with the index.
     * titleView is cleared because updateNowPlaying sets the title only while that reference is
     * null. Without a bound service only the local index changes.
     */
    private void playTrack(int iIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(iIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(iIndex);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            svc.putExtra(EXTRA_TRACK_INDEX, iIndex);
            startService(svc);

            titleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; the play intent itself is reused for the
                // binding.
                bindService(svc, playlistConnection, 1);
            } else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot; the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE, null, this, Radio100519_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio100519_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static final String ACTION_SAVE = "com.ixlevan.usaindiana.Radio100519.PlaylistManager.action.SAVE";

    /**
     * False when no service is bound or no playlist exists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes controls only while the service holds this playlist. The progress poll is removed
     * before being reposted, so repeated calls keep a single chain running.
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if(position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
     * behind it.
     */
    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Collapsing the refresh item's action view ends the animation; startProgressWhenReady is
     * cleared so a later menu rebuild does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // Starts the refresh animation now, or remembers to start it once the menu item exists
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100519_activity_title);

        // The radio control layout is inflated into the stub before the button lookups below, so
        // they can find controls from that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View container = controlsStub.inflate();
            if (container == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
                stationId = StationNames.getStationId(this);

        // startAutoPlay here means reload now: a restored pending info request or an open info
        // dialog sets it, and it lowers the load's maximum age from one day (86400000 ms) to 0.
        boolean startAutoPlay = false;
        if(state != null)
        {
            // These literals must match the BUNDLE_ constants written in onSaveInstanceState.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                startAutoPlay = true;
            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum = state.getString("TrackInfoAlbum");
            infoArtist = state.getString("TrackInfoArtist");
            infoYear = state.getString("TrackInfoYear");
            infoShoutcast = state.getString("TrackInfoShoutcast");
            infoDescription = state.getString("TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            // -1 when the extra is absent, which leaves auto-play of a given track off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch not opened from a notification.
        boolean autoPlay = state == null && !fromNotification;
        autoPlayPending = autoPlay;
        // With the manager idle, an expandable playlist is requested from the saved file and a
        // plain one is built from the resource arrays at once. With the manager busy, as after
        // recreation during an expansion, the result will arrive by broadcast, so only the flags
        // and the animation are restored.
        if(!Radio100519_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100519_track_types, R.array.Radio100519_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                startAutoPlay = startAutoPlay | showingTrackInfo;
                long delta = 86400000L;
                if(startAutoPlay)
                    delta = 0L;
                loadPlaylist(delta);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Radio100519/radio_playlist_19";
                expander = expander.withResources(this, R.array.Radio100519_track_files, R.array.Radio100519_track_titles, R.array.Radio100519_track_descriptions, R.array.Radio100519_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else
        {
            if(state == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100519_track_types, R.array.Radio100519_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio100519_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds to the playback service once per start cycle and registers the three local receivers.
     * Each registration is null-guarded, and onStop nulls the fields, so a receiver is never
     * registered twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The binding intent uses the service's START action with player type 3, the same type
            // this screen sets on the service elsewhere.
            Intent svc = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            svc.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(svc, playlistConnection, 1);
        }

        IntentFilter svcFilter;
        if(audioServiceReceiver == null)
        {
            svcFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            svcFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            svcFilter.addAction(BROADCAST_POSITION_CHANGED);
            svcFilter.addAction(BROADCAST_TRACK_CHANGED);
            svcFilter.addAction(BROADCAST_ERROR);
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, svcFilter);
        }

        if(setRingtoneReceiver == null)
        {
            svcFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            svcFilter.addAction(BROADCAST_RINGTONE_ERROR);
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, svcFilter);
        }

        if(playlistManagerReceiver == null)
        {
            svcFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            svcFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            svcFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            svcFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            svcFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, svcFilter);
        }
        // Catches up with playback changes broadcast while the receivers were unregistered.
        updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return to the screen an expandable playlist is refreshed by manager status: EXPANDED
     * starts a new expansion, SAVED reloads the file with a one-day maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio100519_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if(pendingItem != null)
            state.putParcelable(BUNDLE_PENDING_TRACK_INFO, pendingItem);
        state.putString(BUNDLE_TRACK_INFO_BAD_7HTML, lastBadHtml);
        state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, since infoScrollY is only
        // updated here.
        if(showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                state.putInt(BUNDLE_TRACK_INFO_SCROLLY, infoScrollY);
            }
        }
        state.putString(BUNDLE_TRACK_INFO_TITLE, infoTitle);
        state.putString(BUNDLE_TRACK_INFO_ALBUM, infoAlbum);
        state.putString(BUNDLE_TRACK_INFO_ARTIST, infoArtist);
        state.putString(BUNDLE_TRACK_INFO_YEAR, infoYear);
        state.putString(BUNDLE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        state.putString(BUNDLE_TRACK_INFO_DESCRIPTION, infoDescription);
        state.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(BUNDLE_NEED_REFRESH, refreshNeeded);
        state.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll row and playback state are written on every pause.
        savePlaybackState();
        retaining = false;
    }

    /**
     * Tears down in order: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers, stops the blinker and
     * progress poll, and drops view references so later lookups find them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio100519_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch task keeps its onPostExecute from running for this instance.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; an animation requested before the menu
        // existed starts now that refreshItem is set.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch(menuitem.getItemId()) {
            default:
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text falls back in three steps: the service's now-playing text wrapped in
            // listening_to, plus a remote URI; else the label of the local current track; else
            // listening_to with the station name. For example, with no service track and no
            // current index in the playlist, the station name is shared.
            case R.id.share:
                String label = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        label = getString(R.string.listening_to, currentTitle);
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.isRemote())
                    {
                        if(label.length() > 0)
                            label += " ";
                        label += item.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                    label = getTrackLabel(playlist.getCurrentItem());
                if(label.length() == 0)
                    label = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", label);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList returns the list to it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    // Stop goes through the service's stop action even when it is playing another
                    // playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Entries carry the track position as item id and the action as group id. The track-info group
     * stores pendingItem and shows the progress dialog, whose onPrepareDialog starts the fetch.
     * Every recognised group returns true even when a guard skips the work; an unknown group or an
     * item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if(trackIndex != -1)
        {
            int groupId = item.getGroupId();
            if(groupId != CONTEXT_MENU_TRACK_INFO)
            {
                Intent intent = null;
                AudioItem audioItem;
                switch(groupId)
                {
                    // Sound entries first make sure system settings can be written, then ask for
                    // storage access; each step may leave the pending pair for a later callback.
                    case CONTEXT_MENU_RINGTONE:
                        if(ringtoneAllowed) {
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_RINGTONE, trackIndex);
                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_RINGTONE, trackIndex);
                        }
                        break;
                    case CONTEXT_MENU_NOTIFICATION_SOUND:
                        if(notificationAllowed) {
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_NOTIFICATION, trackIndex);
                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_NOTIFICATION, trackIndex);
                        }
                        break;
                    case CONTEXT_MENU_ALARM_SOUND:
                        if(alarmAllowed) {
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_ALARM, trackIndex);
                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_ALARM, trackIndex);
                        }
                        break;

                    case CONTEXT_MENU_SHARE:
                        if(shareAllowed)
                        {
                            if(playlist != null)
                            {
                                AudioItem audioItemForSending = playlist.getItem(trackIndex);
                                if(audioItemForSending != null)
                                {
                                    String trackLabel = getTrackLabel(audioItemForSending);
                                    if(trackLabel.length() == 0)
                                        trackLabel = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", trackLabel);
                                } else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(intent != null)
                                startActivity(intent);
                        }
                        break;

                    // Downloads a track and plays it when done. The play intent names the track
                    // index, playlist id, manager prefix, title and a nested PendingIntent that
                    // reloads the saved playlist file. IdGenerator.next supplies distinct request
                    // codes because PendingIntent.getService hands back an existing PendingIntent
                    // for the same code and an equal intent, ignoring new extras. The download
                    // goes through the bound cache service, or an ACTION_CACHE_DOWNLOAD intent
                    // when unbound.
                    case 11:
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                                if(currentPlaylist != null)
                                    playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio100519_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty())
                                    playIntent.putExtra(EXTRA_TITLE, title);
                                Intent loadIntent = Radio100519_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(autoPlayIntent != null)
                                {
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                    } else
                                    {
                                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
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
                        break;
                    // The same download without auto-play, through the bound service or an intent.
                    case 12:
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if(audioCacheService == null)
                                {
                                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                } else
                                {
                                    audioCacheService.downloadFileDefault(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; when unbound nothing happens.
                    case 13:
                        if(playlist != null && audioCacheService != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both groups play the selected track.
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop apply only when the service holds this playlist and the
                    // selected row is its current track; other rows are ignored.
                    case 16:
                        if(audioService != null && playlist != null)
                        {
                            boolean useful = playlist.isSamePlaylist(audioService.getPlaylist());
                            if(useful && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if(audioService != null && playlist != null)
                        {
                            boolean useful = playlist.isSamePlaylist(audioService.getPlaylist());
                            if(useful && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // For the current track the player is released and the cached size set to 0;
                    // for other tracks only the size is reset, which needs the cache service. The
                    // list is redrawn only if one of these was done.
                    case 18:
                        if(audioService != null && playlist != null)
                        {
                            boolean useful = playlist.isSamePlaylist(audioService.getPlaylist());
                            if(useful && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.releasePlayer();
                                useful = true;
                                if(audioCacheService != null)
                                    audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            } else
                            {
                                useful = false;
                                if(audioCacheService != null)
                                {
                                    audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                                    useful = true;
                                }
                            }
                            if(useful)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Delete works with or without the bound cache service, sending
                    // ACTION_CACHE_DELETE when unbound.
                    case 19:
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null)
                            {
                                if(audioCacheService == null)
                                {
                                    intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    startService(intent);
                                } else
                                {
                                    audioCacheService.deleteCacheFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTITNG_TRACK_INFO_DIALOG);
                }
            }
            return true;
        } else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen continues to the storage request when access
        // was granted and the pending pair is intact; otherwise the pair is cleared.
        if(requestCode == RST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs are created once per id; removeDialog in the cancel path and in
     * showTrackInfo makes the progress dialog be created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
        case TRACK_INFO_DIALOG:
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(infoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;

        case GETTITNG_TRACK_INFO_DIALOG:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes the dialog; with no task pending the
                    // dialog is only dismissed.
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GETTITNG_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressdialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The sound action runs for the stored track only when the first result is 0,
     * PackageManager.PERMISSION_GRANTED; an empty result array, as from an interrupted request,
     * counts as denied. The pending pair is cleared in every case, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        case PERMISSION_REQUEST_WRITE_EXTERNAL_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 1);
            break;

        case PERMISSION_REQUEST_WRITE_EXTERNAL_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 2);
            break;

        case PERMISSION_REQUEST_WRITE_EXTERNAL_ALARM:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 4);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    /**
     * May be reached from a fetch listener, so the dialog work is posted to handler. The info
     * title is the track title, followed by two line separators and the stream's song title when
     * one exists. The status block lists online state, current and unique listeners, peak, maximum
     * and bitrate on separate lines; null or empty info leaves only the title and a blank status.
     * Artist, album and year are always blanked, the description comes from the item and the
     * scroll resets to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(GETTITNG_TRACK_INFO_DIALOG);
                    if(trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        String trackHead;
                        if(trackInfo.getSongTitle().length() > 0)
                            trackHead = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        else
                            trackHead = item.title;
                        infoTitle = trackHead;
                        String status;
                        int statusId;
                        if(trackInfo.online != 0)
                            statusId = R.string.metadata_status_online;
                        else
                            statusId = R.string.metadata_status_offline;
                        status = getString(statusId) + lineSep + getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)
                        }) + lineSep + getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(trackInfo.peakListeners)
                        }) + lineSep + getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(trackInfo.maxListeners)
                        }) + lineSep + getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(trackInfo.bitrate)
                        });
                        infoShoutcast = status;
                    } else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved file, passing a maximum age in milliseconds: onCreate
     * passes one day or 0 and onRestart one day. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshMillis) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                this,
                Radio100519_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, freshMillis);

        startService(intent);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service and starts its current index, or
                // 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }

            } else
            if(id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, prev and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // cycle through the three possible repeat modes
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The order is OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // mode reads OFF, so a tap selects ONE_TRACK.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }

        }

    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as -1 are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Every entry uses its action as group and the row
     * position as item id, which onContextItemSelected decodes; track info is offered only when
     * the item exists, and the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioMenuItem = playlist.getItem(position);
            if(audioMenuItem != null)
            {
                menu.setHeaderTitle(audioMenuItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneAllowed && hasPhone())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * With -1 the text color is the primary color of the toolbar theme, left unchanged if the
     * attribute does not resolve; any other value is used as given. The alternate color is the
     * theme's accent, falling back to the text color. Play, pause and stop icons are tinted with
     * SRC_IN, and the title and time labels are recolored.
     */
    private void applyThemeColor(int themeColor)
    {
        if(themeColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(resId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else
        {
            textColor = themeColor;
        }
        alternateTextColor = textColor;
        int altResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(altResId != 0)
        {
            alternateTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, altResId), textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView txtview = (TextView)findViewById(R.id.track_title);
        if(txtview != null)
            txtview.setTextColor(textColor);
        txtview = (TextView)findViewById(R.id.time_current);
        if(txtview != null)
            txtview.setTextColor(textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // A swatch of -1 leaves the controls background unchanged; the accent color is passed on
        // either way, and an accent of -1 makes applyThemeColor fall back to the theme.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }
}
