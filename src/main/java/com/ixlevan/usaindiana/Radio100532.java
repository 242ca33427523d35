/*
 * Runs a radio-station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, keeping the play/pause buttons, track title and elapsed time in step with
 * it. onStart binds the service and registers three local broadcast receivers, which onStop
 * undoes. Once the connection arrives, the activity either adopts the service's copy of a matching
 * playlist or hands over its own, then may start a track automatically. The playlist is built
 * straight from resource arrays or, when it is expandable, loaded or expanded by
 * Radio100532_PlaylistManager, whose broadcasts replace the playlist field. Track context menus
 * lead to sharing, cache actions, permission-gated ringtone setting, or a track info dialog (id 2)
 * that a progress dialog (id 3) fills by running a lookup task.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the transport buttons (onClick) and the
 * PlaylistAdapter's row-click and track-menu listener, so the adapter calls back into onItemClick
 * and onCreateTrackMenu.
 */
public class Radio100532 extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance because it is static; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // State variables
    int stationId = -1;
    /**
     * Formats "%s_event" with the lower-cased literal, so the result is always "radio_event".
     */
    private static String buildEventName() { return String.format("%s_event", "Radio".toLowerCase()); }
    /**
     * Phase of the pause blink: the blink runnable shows the time view when this is true and hides
     * it when false, then flips it on each tick.
     */
    private boolean blinkOn = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private int lastRotation = -1;
    Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The no-argument Handler attaches to the looper of the thread that builds the activity, so
     * Runnables posted from the lookup callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; saved in onSaveInstanceState
     * and applied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog (id 3) is fetching; set before showDialog(3), read in
     * onPrepareDialog, cleared when a result or cancel arrives, and saved as a Parcelable so a
     * restart can tell a lookup was in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy call cancel(true)
     * on it, and every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose lookup failed with code -3 or -1; isNewUrl refuses that URL so the
     * dialog skips a second network lookup for it. Stored in the bundle under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog should be shown; cleared by its OK button or cancel, and
     * restored from the bundle so onPrepareDialog knows to refill the recreated dialog.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from Radio100532_PlaylistManager (load or expand) rather than
     * straight from the resource arrays; decides whether onStop saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not coming from the notification; whichever of
     * onServiceConnected or updateAdapter first has both a playlist and a service gets the chance
     * to play track 0, then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * These three flags gate both the creation of the ringtone, notification and alarm
     * context-menu entries and the handling of their selections.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it has the item, and the flag survives
     * restarts through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * Last title passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and re-applied in onCreate; compared with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * Replaced by applyTextColor, which onCreate calls with -1 and onToolbarSwatchReady calls with
     * the toolbar's text color; it tints the play, pause and stop icons and the title and time
     * text.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    // LocalBroadcastManager and BroadcastReceivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters and nulls it, so repeated starts never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBinding is set before bindService so that a second onStart or playTrack does not bind
     * again while the connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Request code and track index waiting for a permission
    private int pendingRequestCode = -1;
    /**
     * Track index waiting for a permission answer, paired with pendingRequestCode (1 ringtone, 2
     * notification, 3 alarm); -1 means nothing is pending, and every outcome path resets both to
     * -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayFirst and is consumed by the first of onServiceConnected or
     * updateAdapter that can act on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors the cache connection: set when cacheConnection connects and cleared when it
     * disconnects.
     */
    private boolean cacheBound;

    // Services
    private AudioService audioService;
    private ServiceHolder serviceHolder;
    /**
     * Connection for AudioService; the callbacks run after bindService in onStart or playTrack
     * succeeds and are the point where a playlist is first matched against what the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService.
            // audioService is still checked for null afterwards before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs first so the buttons, title and time reflect the service as soon as
            // audioService is available, before the playlist is reconciled below.
            updatePlaybackUi();

            // Start blinking the time view if the player is paused
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When the service already holds this same playlist, its instance replaces the
                    // local one so the list rows show the service's current index and playback
                    // state; the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // If the service playlist is empty, give it this playlist
                    audioService.setPlaylist(playlist);
                    // Once the service has been handed this playlist, isSamePlaylist below is true
                    // for it, so a paused service no longer counts as paused on a different list.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed only if the service is stopped, or paused on another
                // playlist. Example: paused on this station gives false, so reconnecting never
                // restarts a track the user paused; stopped gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The requested track wins over the play-first flag; both are cleared whether or
                // not playback started, so updateAdapter does not try again later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Only a fresh launch reaches this with autoPlayFirst still true, and it starts
                // the first track only when canAutoPlay allows it.
                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is reset here; audioService keeps its reference.
            serviceBound = false;
        }

    };

    private AudioCacheService cacheService;
    /**
     * Connection for the cache service; on connect it names the cache data file and starts the
     * loader that merges in this station's own cache file, and on disconnect it clears
     * serviceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is set before startLoaderForMerge so the merge has a destination
            // file named.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100532_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
        }

    };

    // Blinks the time view while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each timer tick toggles the time view. With blinkOn starting false, the first tick
            // hides the view and sets blinkOn to true, and the second shows it again. stopBlinking
            // forces the view visible without resetting blinkOn, so a later blink may begin by
            // showing it.
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    // Show the current track's playback progress
    private SeekBar seekBar;
    /**
     * Views below are looked up lazily with findViewById and nulled in onStop, so the helpers
     * search again after a restart.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops after pause or stop. A position of -1 is shown as "0:00". With
     * a seek bar the repost goes through the seek bar, otherwise through the time view;
     * updatePlaybackUi is what starts the loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            int progress;
            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00"); // Start of track
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00"); // Start of track
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    // Shuffle and Repeat modes
    private Playlist.ShuffleMode getShuffleMode() {
        // Falls back in order: the local playlist's mode, then the service's mode, then SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Use default
        }
        return shuffleMode;
    }

    /**
     * True when the service's playlist is this station's playlist by isSamePlaylist, whatever the
     * playback state; the receiver, prev/next and the UI updates use it to ignore other stations'
     * playback.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Preferences
    private SharedPreferences getAudioPrefs() {
        // Mode 0 is MODE_PRIVATE; this file holds the shuffle and repeat choices written as
        // "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", 0);
    }

    // Play/pause
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service is on this playlist; a service playing another station therefore still shows play
     * here.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean isPlayingPlaylist = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else {
                // Make the play button visible if this station isn't playing
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                // Make the pause button visible when this station is playing
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the time view visible when blinking ends, so a stop in the hidden half of a blink
     * doesn't leave the time invisible. Both the timer and the view must exist for this to run.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Zeroes the seek bar and the time text, looking the seek bar up if it was cleared in onStop.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00"); // Start of track
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise checks the file
     * at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Off-thread processing of cache sync
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles the cache records of each playlist item with the files on
     * disk and with the service's live playback, and returns whether any record changed so
     * onPostExecute can redraw the list. It reads the activity's fields through radio from the
     * worker thread and checks isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100532 radio; // Must be set before calling execute()

        /**
         * Returns a Boolean: false when there is no playlist or no cache service, or when no
         * record needed a change.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean modifiedAdapter = false;
            if (currentPlaylist != null && radio.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                // With a service the pass also fixes playing/streaming/paused marks; without one
                // it only reconciles downloaded files.
                if (radio.audioService != null) {
                    boolean isServicePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // The current track is taken from the service only when the service is on this
                    // playlist; otherwise an empty item is used for the isSameAs comparison.
                    AudioItem currentTrack = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = radio.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            boolean isCurrentTrack = ai.isSameAs(currentTrack);
                            if (radio.cacheService.isCacheItemAvailable(fromUri)) {
                                CacheItem ci = radio.cacheService.getCacheItem(fromUri);
                                // A pinned record whose file can't be confirmed (storage
                                // unavailable or file gone) loses its pin; a pinned record with
                                // its file present is left alone.
                                if (ci.pinned) {
                                    // Forget the cached file if it's missing
                                    if (!(storageAvailable && radio.cachedFileExists(ci.fileName))) {
                                        radio.cacheService.setCacheItemFlag(fromUri, false);
                                        modifiedAdapter = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.cachedFileExists(ci.fileName))
                                        radio.cacheService.setCacheItemFlag(fromUri, true);
                                    else
                                        radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    modifiedAdapter = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading only when auto-download is
                                // enabled, the item is downloadable, and it is not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        radio.cacheService.downloadFileDefault(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is reset to STOPPED.
                                    radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modifiedAdapter = true;
                                }
                            }
                            // The service's current track is marked from the live state regardless
                            // of whether it had a cache record: STREAMING or PLAYING while
                            // playing, PAUSED while paused, untouched when stopped.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    modifiedAdapter = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modifiedAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips the modified flag
                    // for records that need no change.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = radio.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            if (radio.cacheService.isCacheItemAvailable(fromUri)) {
                                CacheItem ci = radio.cacheService.getCacheItem(fromUri);
                                if (ci.pinned) {
                                    if (storageAvailable && radio.cachedFileExists(ci.fileName))
                                        continue;
                                    radio.cacheService.setCacheItemFlag(fromUri, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && radio.cachedFileExists(ci.fileName))
                                        radio.cacheService.setCacheItemFlag(fromUri, true);
                                    else
                                        radio.cacheService.setCacheItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modifiedAdapter = true;
                            }
                        }
                    }
                }
            }
            return modifiedAdapter;
        }

        @Override
        protected final void onPostExecute(final Object cacheResult) {
            Boolean result = (Boolean)cacheResult;
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Time
    private void setTimeText(final String timeText) {
        // Looks the view up lazily so calls made before or after onStop still find it; does
        // nothing if the layout has no time view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    // Track title
    private String getRingtoneTypeName(final int type) {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException. setRingtoneFromMenu only passes TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ String.valueOf(type));
        }
        return getString(typeId);
    }

    /**
     * The text is stored before the view lookup so it is still saved by onSaveInstanceState when
     * the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Builds the share text. Example: title "Song", album empty, artist "Band", year "1999" gives
     * "Song (Band, 1999)"; a remote item then gets " " plus its uri. With no title the uri alone
     * is used, or an empty string. The result is always passed through the listening_to format
     * string.
     */
    private String formatListeningTo(final AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.year;
                boolean addedAlbum = album != null && album.length() > 0;
                boolean addedArtist = artist != null && artist.length() > 0;
                boolean addedGenre = genre != null && genre.length() > 0;
                // The bracket is added only when at least one detail exists; details are joined
                // with ", " in album, artist, year order, skipping empty ones.
                if (addedAlbum || addedArtist || addedGenre) {
                    String details = " (";
                    if (addedAlbum) {
                        details += album;
                        if (addedArtist) {
                            details += ", "+ artist;
                        }
                        if (addedGenre) {
                            details += ", "+ genre;
                        }
                    }
                    else if (addedArtist) {
                        details += artist;
                        if (addedGenre) {
                            details += ", "+ genre;
                        }
                    }
                    else if (addedGenre)
                        details += genre;
                    details += ")";
                    title += details;
                }
                if (audioItem.isRemote()) {
                    // Add the track's address
                    if (title.length() > 0)	title += " ";
                    title += audioItem.uri;
                }
                listeningTo = title;
            }
            else {
                // Without a title only the uri identifies the track; an empty or null uri leaves
                // listeningTo empty before formatting.
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0)
                    listeningTo = audioItem.uri;
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    // Toast
    private Toast toast = null;
    /**
     * Reuses one Toast so a new message replaces the previous text instead of queuing another
     * toast; null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Permissions
    private boolean canWriteSettings() {
        // Runtime write-settings permission exists from API 23 (M); on older versions the check
        // always passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Telephony
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
        // phone, which blocks ringtone setting.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Dialogs
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both OK and Cancel and tells them apart by the which
        // argument; back-button dismissal goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step for ringtone, notification and alarm sounds. The pending code and
     * index are stored first so the rationale dialog and onRequestPermissionsResult can use them.
     * If storage permission is already granted, codes 1, 2 and 3 go straight to
     * setRingtoneFromMenu with the matching type; any other code only clears the pending state.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK requests the permission with the stored code; Cancel or any
                                // other button drops the pending request so a later result is not
                                // applied to this track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Radio100532.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                // No explanation needed, ask for the permission.
                ActivityCompat.requestPermissions(
                        Radio100532.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                // onRequestPermissionsResult is called with the same requestCode.
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Pending state is cleared here because no permission callback will follow when the
            // permission was already granted.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step when the app can't write system settings: after confirmation it opens
     * the system's write-settings screen for this package with request code 50, and
     * onActivityResult resumes with ensureStoragePermission if permission was given there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                                // Request code 50 is the value onActivityResult checks to
                                // recognise the return from the settings screen.
                                startActivityForResult(intent, 50);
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
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    private void setRingtoneFromMenu(final int index, final int ringtoneType) {
        // Check storage availability
        if (!isExternalStorageMounted()) {
            // Checks run in order: mounted storage, a playlist, a valid item, not a live stream,
            // then phone service for the ringtone type only; each failure shows its own long toast
            // and stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                // Get the AudioItem
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone can't be set on a device without phone service
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // Set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist's asset folder and
                            // the ringtone type as extras; it reports back through the
                            // RINGTONE_SET or ERROR broadcasts that onStart's ringtone receiver
                            // listens for.
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other storage state returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Track info
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The task fields are cleared at once so cancel and save logic see no lookup in progress;
        // the dialog work is posted to the handler so it runs on the handler's thread even when
        // called from a task callback.
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so only one is on screen.
                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0; // Start at top of scroll view
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }

            });
        }
    }

    private void setTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Put the dynamic station info into the track description
        String shoutcastInfo;
        // TrackInfo2.empty() is compared by reference, so only the shared empty instance skips the
        // stream details.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song, joined with the platform line separator.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title +nl +nl+ trackInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // Five lines of stream details: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +nl
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) +nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) +nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) +nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds the controls and list, restores saved state, then picks the playlist source. Playback
     * does not start here: auto-play waits for the service connection or the first updateAdapter
     * that finds a service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because the receivers registered in onStart need it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // UI
        setToolbarTitle(R.string.Radio100532_activity_title);

        // Player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is inflated with the radio controls layout; NO_ID as the inflated id keeps
            // whatever id the inflated layout's root already has.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes don't change its own size, so
        // notifyDataSetChanged does not trigger a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when not set yet.
        if (stationId == -1)
            stationId = StationNames.getStationId(this);

        // Restore state
        boolean configChange;
        // configChange ends up true when the saved state had the info dialog open or a lookup in
        // progress; that forces an immediate reload below instead of accepting a day-old saved
        // playlist.
        if (savedInstanceState != null) {
            configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configChange;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress lookup also counts, so onPrepareDialog can restart it after
            // recreation.
            if (gettingTrackInfo != null)
                configChange = true;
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
            configChange = false;
        }

        // See if the activity was started from the notification or asked to play a track
        boolean fromNotification = false;
        // The launching intent can request a track and can mark a launch from the playback
        // notification; a notification launch never auto-plays the first track.
        Intent intent = getIntent();
        if (intent != null) {
            // When the intent has no "AutoPlayTrack" extra, autoPlayTrack becomes -1 and nothing
            // is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play when the activity starts normally rather than after a configuration change or from the notification
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle the activity decides the source now; when it is busy,
        // its broadcasts will deliver the playlist.
        if (!Radio100532_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100532_track_types,
                    R.array.Radio100532_track_files
            );
            if (playlistExpandable) {
                // Example: a fresh launch requests a maximum age of 86,400,000 ms, one day, so a
                // saved playlist file up to a day old can be reused; restoring the info dialog
                // requests age 0.
                needRefreshAction = true;
                // Load the saved playlist; reload right away when restoring track info
                loadPlaylist(!showingTrackInfo && !configChange ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the same key, modes and owner class that expandPlaylist uses, then shown at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100532/radio_playlist_32";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
                        R.array.Radio100532_track_files,
                        R.array.Radio100532_track_titles,
                        R.array.Radio100532_track_descriptions,
                        R.array.Radio100532_track_types
                );
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                updateAdapter();
            }
        }
        else {
            // After recreation the expandable flag comes from the bundle, so it is only recomputed
            // on a fresh launch; an expansion in progress requests the refresh animation, which is
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100532_track_types,
                    R.array.Radio100532_track_files
                );
            }

            if (Radio100532_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set defaults
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request Ad Content
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save screen orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read from the default display; getDefaultDisplay can return null, which
        // leaves lastRotation at -1.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyTextColor to use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies one.
        applyTextColor(-1);
    }

    /**
     * Managed dialogs: showDialog calls this once per id, then onPrepareDialog on every show, and
     * removeDialog discards the instance so the next showDialog recreates it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track info dialog; closing it either way clears showingTrackInfo so it
            // is not reshown after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface di, final int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface di) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            // Id 3 is the indeterminate progress shown while a lookup runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes the dialog, so the
                // next showDialog(3) creates a fresh one; nothing happens if no task is stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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

    // Shows one heading/line/text group of the track info dialog, or hides it when there's no value
    private boolean setTrackInfoRow(final int headingId, final int lineId, final int textId, final String value) {
        // The track info layout holds a heading, a divider line and a text view per field; any of
        // them may be missing and is then skipped.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // Null and empty values both hide the row. The return is true only when a text view
        // actually received the value, which decides whether the scroll position is restored.
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (text != null) {
            if (hasValue)
                text.setText(value);
            text.setVisibility(visibility);
        }
        return hasValue && text != null;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog view was inflated and the dialog should be
            // showing; an empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                setTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                setTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                setTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                setTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // Scrolling is posted because the ScrollView has no laid-out content at prepare
                // time; it is only restored when a description row is shown.
                if (setTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            }
        }
        else if (id == 3) {
            // Three lookup routes follow: live streams query stream metadata, assets read tags
            // from the packaged file, and anything else reads tags from the remote uri.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URL last failed, or a null URL, skips the network and shows
                    // the dialog with empty info at once.
                    if (isNewUrl(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {

                            @Override
                            public final void onResult(final TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Codes -3 and -1 record the URL as bad so the next request for it
                                // skips the lookup; other codes leave lastBadUrl unchanged.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = url;
                                }
                            }

                        });
                        // Stored so the progress dialog's cancel and onDestroy can stop the task.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = audioItem;
                // Shared result handler for asset and remote tag lookups. A null info leaves the
                // title null, which the dialog shows as track_has_no_title, and blanks artist,
                // album and year; the stream details are always empty for these items.
                TrackInfoCallback listener = new TrackInfoCallback() {

                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0; // Start at top of scroll view
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "Radio100532/radio_playlist_32" and uri "a.mp3" give
                        // "Radio100532/radio_playlist_32/a.mp3"; without a playlist that same
                        // folder is assumed.
                        String folder = playlist != null ? playlist.folder : "Radio100532/radio_playlist_32";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset can't be opened the dialog still appears, with empty
                        // info, posted through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items have their tags read from the uri by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a later message rather than
            // during its own prepare, and a toast reports that no track info could be got.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        // Dismiss the progress dialog
                        removeDialog(3);
                        Toast.makeText(Radio100532.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fully, then share and refresh are kept or removed according to
        // showShareAction and needRefreshAction.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Set icons for common actions
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Only here does refreshItem get set, so a refresh animation requested earlier
        // (startProgressWhenReady) can start now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to the superclass through handled || super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();
        switch (itemId) {
            // This screen always answers "go to current track" with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so updateAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                // Reload the playlist
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they return false and go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String listeningTo = "";
                // Share text prefers the service's now-playing text when it has a track, skipping
                // the no_track placeholder; a remote current item appends its uri. Example:
                // now-playing "News" and a remote uri give the listening_to text for "News", a
                // space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service has no track, the local playlist's current item is
                    // formatted instead.
                    listeningTo = formatListeningTo(playlist.getCurrentItem());
                }
                // Falls back to the station name looked up by stationId.
                if (listeningTo.length() == 0)
                    // Default to the station name if nothing's playing
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                // Compose the message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            // Stop is sent as a service intent with the service's stop action rather than by
            // calling the service directly.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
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
     * Each entry's group id is the action code and its item id is the track index;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu,
                                        final int trackIndex) {
        // Nothing is added for an invalid index; a null item still gets a menu with a generic
        // title but no track-info entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, while notification and alarm entries
            // only need their flag.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index; -1 marks an entry that is not a track action and goes to
        // the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog(3) starts
        // the lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 re-check their enable flag, then go through write-settings permission
        // first and storage permission second, passing the group as request code.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // A share with a valid item sends plain text through ACTION_SEND; a missing item
                // or playlist shows an error toast and sends nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = formatListeningTo(audioItem);
                            if (message.length() == 0) {
                                // Default to the station name
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Group 11 downloads a non-live, downloadable track and plays it when done. A PLAY
            // intent for AudioService, carrying the index, player type 3, playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved playlist, is wrapped in a
            // PendingIntent handed to the cache for completion.
            case 11:
                // Download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntents with the same request code and an equal intent are
                        // shared by the system.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", pl.id);
                        autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100532_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
                        Intent plmIntent = Radio100532_PlaylistManager.createLoadIntent(this, "Radio100532_playlist.json");
                        autoplayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));
                        PendingIntent completedIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (completedIntent != null) {
                            // With a cache service it is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD action carrying the
                            // uri, the autoplay flag and the completion intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, completedIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", completedIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without playing, through the cache service when present or a
            // DOWNLOAD intent with autoplay false otherwise.
            case 12:
                // Download without playing
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.downloadFileDefault(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 act only when the service is on this playlist and the selected
            // track is its current one.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 zeroes the cache size of the track; when it is the service's current track
            // the player is released first. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null)
                            cacheService.setCacheSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCacheFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100532_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the return from the write-settings screen: permission granted resumes the
        // storage step with the saved request, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a cancelled dialog has already
                // reset them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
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
     * Results for codes 1 to 3 use pendingTrackIndex, stored before the request was made; an empty
     * grantResults array, as when the request is interrupted, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Start and bind the service
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the intent carries the
            // START action and player type 3. The connection callback then reconciles playlists.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the broadcast receivers
        if (audioServiceReceiver == null) {
            // Each filter lists the local broadcast actions its receiver handles and adds
            // CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the UI
        updatePlaybackUi();

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Defers to the shared parent checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Releases everything onStart and the UI acquired, in this order: save, cancel background
     * work, unbind, unregister receivers, stop timers, drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, while the manager is
        // neither saving nor expanding.
        if (playlistExpandable && !Radio100532_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile(); // Save the current Playlist
        // Cancelling with interrupt stops the cache pass and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection); // Service keeps running
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both the blink timer and the once-a-second progress poll stop here; the poll restarts
        // from updatePlaybackUi.
        stopBlinking();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // updatePlaybackUi sets the title only when trackTitleView is null, so clearing it forces
        // the title to refresh on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The lookup item is saved only while a lookup is running; its presence makes onCreate
        // treat the restart as a configuration change.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only when it is showing; otherwise the
        // last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                // Save the scroll position and restore it in onPrepareDialog
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The mode is applied to both the local and the service playlist, because they may be
     * different instances, and persisted under "PLAYLIST_MODE" by enum name.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        // Persist the selected mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the choice is on disk before this returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist field, then is
     * persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Persist the selected mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the local one by isEqualTo, it must still
                // be the same playlist by isSamePlaylist or the hand-over is abandoned. Callers
                // set the playlist field to newPlaylist first, so here it is compared with the new
                // list.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri. Example: a track at index 4 that is now at
                    // index 2 ends up as index 2.
                    int current = svcPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(svcPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            current = newPlaylist.indexOf(audioItem);
                            if (current == -1)
                                current = newPlaylist.indexOf(audioItem.uri);
                        }
                        else
                            current = -1;
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }
                // The new list takes the service's live playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receivers
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service is on this
     * playlist; broadcasts about other stations are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                // Ignore broadcasts for other playlists
                return;
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: Enum.valueOf throws on a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); // Start of track
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(""); // Title not available
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Pause shows the play button and starts the time blink; Playing and
                        // Preparing stop it.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position broadcasts carry SEEK_POSITION, 0 when absent; the seek bar moves only if
            // it is currently held.
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
                int progress;
                if (seekBar != null) {
                    progress = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                    return;
                }
                progress = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(progress));
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked while the service is stopped and the current title
                // isn't no_track; an empty or missing title shows no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    // Clear the title when the player has been stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                else
                    // Set to No Track if the track title wasn't retrieved
                    trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED takes no action here; an ERROR broadcast shows its message in the
            // title line when it has one.
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies Radio100532_PlaylistManager results: a loaded or expanded playlist replaces the
     * local one, a failed load triggers an expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service check is taken before the playlist field is replaced, because
                // afterwards isSamePlaylist would compare the service's list with the newly loaded one.
                // A null service playlist counts as playing this list, so the loaded playlist is
                // pushed to the service.
                boolean serviceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists get repeat OFF and the current shuffle mode, since those are
                // not taken from the manager's copy.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio100532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter update so auto-play decisions in
                    // updateAdapter see the service's updated list.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is saved back so the file reflects the modes and current
                    // index just applied.
                    savePlaylistToFile(); // Save the current Playlist
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Start blinking the time view if the player is paused
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, for example one older than the requested
            // maximum age, the playlist is rebuilt by expansion.
            if ("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as for a loaded list, but without saving here, since expandPlaylist
            // asks the manager to save after expanding; the refresh animation then stops.
            if ("com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio100532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh progress
                stopRefreshAnimation();
                return;
            }
            if (!"com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaindiana.Radio100532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // PlaylistStatus.valueOf throws for a STATUS value that names no constant;
                    // only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Mark the expansion attempt as finished
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Transport buttons and the shuffle/repeat indicators; play, pause and stop go to the service
     * as intents, prev/next move the service or the local cursor.
     */
    @Override
    public void onClick(final View view) {
        RecyclerView.Adapter adap;
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service each time and asks it to play the playlist's
            // current index, or 0 when there is no playlist; without a service nothing happens.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the playlist (in case the app is re-starting after the activity was destroyed)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent jumpIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    jumpIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
                    jumpIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    startService(jumpIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pausedIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausedIntent);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (viewId == R.id.prev) {
                // When the service is on another list or absent, prev and next only move the local
                // playlist's cursor and redraw the rows, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update adapter
                        adap = recyclerView.getAdapter();
                        if (adap != null)
                            adap.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adap = recyclerView.getAdapter();
                        if (adap != null)
                            adap.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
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

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlevan.usaindiana.Radio100532.PlaylistManager.action.SAVE", null, this, Radio100532_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100532_playlist.json");
        // The playlist reaches the manager through its static setter, not through the intent,
        // which only names the target file.
        Radio100532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause so the list reopens at the same
        // place.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: after an expansion it is expanded
        // again, after a save it is loaded with a one-day maximum age, and for any other status
        // nothing is reloaded.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio100532_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Load the playlist by expanding within the service
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                // Load the playlist from the saved file
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // PlaylistAdapter.ItemClickListener implementation
    @Override
    public final void onItemClick(final int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0)
            return;
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void applyTextColor(int textColor) {
        // With -1 the toolbar theme's primary color is used when the theme attribute resolves; if
        // it doesn't, accentColor keeps its previous value.
        if (textColor == -1) {
            // Use the theme's color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = textColor;
            }
        }
        else
            // Use the color passed from the toolbar
            accentColor = textColor;

        // The secondary color starts as the accent color and is replaced by the theme's accent
        // color when the theme resolves.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = ((TextView)findViewById(R.id.time_current));
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        // A background of -1 leaves the controls' background unchanged; the text color is always
        // passed on, and -1 there means the theme color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTextColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the superclass; it holds the music_controls stub and recycler that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The running lookup is cancelled before destruction so its result does not try to show a
     * dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    // Playlist
    private void loadPlaylist(final long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAge milliseconds, which makes the receiver expand instead.
        Intent loadIntent = new Intent("com.ixlevan.usaindiana.Radio100532.PlaylistManager.action.LOAD", null, this, Radio100532_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100532_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Starts the playlist manager service that expands the playlist and broadcasts the results.
     */
    private void expandPlaylist() {
        Intent refreshListIntent = new Intent("com.ixlevan.usaindiana.Radio100532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100532_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio100532/radio_playlist_32";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The manager is seeded with a playlist built from the expander, carrying the key, modes
        // and owner class, before the resource ids are sent for it to expand.
        Radio100532_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Provide the playlist details
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100532_track_files);
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100532_track_titles);
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100532_track_descriptions);
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100532_track_types);
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100532_playlist.json");
        refreshListIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshListIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches or refreshes the list adapter, restores the scroll position, then runs the same
     * auto-play rule as the service connection: play if stopped, or if paused on another playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100532));
        } else {
            PlaylistAdapter pla = ((PlaylistAdapter) recyclerView.getAdapter());
            if (pla != null)
                pla.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play flags are kept until both a playlist and a service exist, so whichever of this
        // and onServiceConnected comes second acts on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play if stopped, or if paused on a different playlist
                boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServiceList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track and without autoPlayFirst nothing plays, and the flag
                // needs no clearing.
                if (!autoPlayFirst)
                    return;
                boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServiceList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences uses this activity's own private file; the index defaults to 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is completely visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's playback state name and current index are saved alongside the
                    // scroll position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(final int index) {
        // The current index is moved even when playback can't start, so the list highlights the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playing requires the adapter to return an item for the index and a connected service.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi refresh the title for the new
            // track.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind; the UI update then happens in
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu hasn't been created
     * yet, startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation()
    {
        boolean startProgress;
        if (refreshItem != null)
        {
            // Show that the station list is being refreshed
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            // Start progress when the refresh menu item appears
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh item's action view if it exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service is on this playlist; otherwise the controls are left as they
     * are.
     */
    private void updatePlaybackUi() {
        String timeText;
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title comes from the service only when the cached title view was cleared,
                // which onStop and playTrack do.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1)
                    timeText = TimeFormatter.format(milliseconds);
                else
                    timeText = "0:00"; // Start of track
                setTimeText(timeText);
                // Start the progress update runnable
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single copy of the progress poll scheduled,
                    // however often this runs.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else
                setTimeText("0:00"); // Start of track

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * False for a null URL or for the last URL that failed; any other URL counts as new and gets a
     * lookup.
     */
    private boolean isNewUrl(final String urlStr)
    {
        return urlStr != null && !urlStr.equals(lastBadUrl);
    }
}
