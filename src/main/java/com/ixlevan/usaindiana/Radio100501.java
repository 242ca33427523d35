/*
 * Shows a station's track list in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives playback by binding to AudioService and sending it intents built from
 * action strings the bound service provides. The track list is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio100501_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and replace the
 * activity's playlist. AudioServiceReceiver turns service broadcasts into title, time, seek bar
 * and button updates, but only while the service holds this activity's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, while onCreate must first
 * create broadcastManager. Context menu actions cover track info dialogs, setting a ringtone
 * behind permission checks, sharing, and downloads through AudioCacheService.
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

public class Radio100501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    // Static data
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with the target package name
     * "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // Custom options
    private int toolbarThemeColor = -536870913;
    /**
     * Background for the music controls panel; set in onToolbarSwatchReady only when the swatch
     * color differs from -1.
     */
    private int toolbarColor;
    private int toolbarAccentColor = -536870913;
    
    /**
     * Overwritten from PodcastPreferences at each onStart, so it holds the preference as of the
     * latest start.
     */
    private PlayerType mediaMode = PlayerType.STREAM;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills its fields and onSaveInstanceState reads the scroll offset of its scrollview child.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; captured on save while the dialog shows,
	 * reapplied by a posted scrollTo once the description is set, and reset to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the content of the track info dialog. The lookup callbacks and
	 * showTrackInfo write them, the saved-instance Bundle carries them across recreation, and
	 * onPrepareDialog hides a section whenever its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose info is being fetched while the spinner dialog (id 3) is up; onPrepareDialog
     * reads it to start the lookup, and it is saved as a Parcelable so a recreated activity knows
     * a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the spinner's cancel listener and onDestroy can cancel it;
     * the result paths set it back to null.
     */
    TrackInfoTask metadataTask;
	/**
	 * URL of the last stream whose lookup reported error code -3 or -1; hasNewMetadata returns
	 * false for that URL, so the next request for it opens the empty-info dialog at once. Written
	 * from the stream lookup's error callback and kept in the Bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be open; its OK and cancel handlers clear it.
	 * When it is set at creation, onCreate asks for the playlist with a maximum age of 0 instead
	 * of one day.
	 */
	boolean showingTrackInfo;

    // Standard options
    private boolean showRingtoneOption = false;
    /**
     * The notification and alarm flags, like the ringtone flag above them, decide whether
     * onCreateTrackMenu adds those entries, and onContextItemSelected checks the same flag again
     * before acting, so a false flag turns the action off entirely.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false the item is removed from the menu.
     */
    private boolean showShareAction = true;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet looked up; onCreate fills it from StationNames, and the share actions pass
     * it to StationNames.getName when there is no track text.
     */
    int stationId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another toast.
     */
    private Toast toast = null;

    // Playlist info
    private Playlist playlist;
    /**
     * True when the track list comes from Radio100501_PlaylistManager rather than being built
     * directly; it turns on saving in onStop, reloading in onRestart and the refresh menu item,
     * and is kept in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshActionPending;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * expands the item as soon as it is created; hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * True on a fresh launch that did not come from a notification. onServiceConnected and
     * setupAdapter each try to consume it; whichever sees both a playlist and a bound service
     * first plays track 0 if allowed and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Audio service
    private AudioService audioService;
    /**
     * audioServiceBound is true only from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops a second bindService while a connection is still pending
     * and is reset when onStop unbinds.
     */
    private boolean audioServiceBound = false;
	private boolean bindRequested = false;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * onStop unregisters it and sets it to null. The ringtone and playlist receivers below follow
     * the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created in onCreate; it must exist before onStart registers receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    // Audio cache service
    private AudioCacheService cacheService;
    private ServiceHolder cacheBinding;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    // Other broadcast receivers
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Blinker state for current time TextView
    private boolean blinkOn = false;

    // Menu item references (so we can make changes to them)
    private MenuItem refreshMenuItem;

    /**
     * File under which the playlist manager loads and saves this activity's expanded playlist;
     * refreshPlaylist, savePlaylist, expandPlaylist and the download-and-play load intent all pass
     * this same name.
     */
    private static final String S_KEY_PLAYLIST_MANAGER_FILENAME = "Radio100501_playlist.json";

    /**
     * Created with the activity, so it posts to the main thread; the lookup callbacks use it to
     * remove the spinner and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 otherwise; it takes
     * priority over autoPlayPending and goes back to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Permission handling
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the track while a permission request or dialog is outstanding; the
     * completion, refusal and cancel paths set both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle; saved in the Bundle so the title survives recreation, and
     * compared with the no_track string when deciding whether to clear the title.
     */
    private String statusText;

    /********************
     * Service connection
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when a bindService from onStart or playTrack connects. It syncs the UI with
        // whatever the service is doing, reconciles the service's playlist with ours, and only
        // then applies any pending auto-play, so auto-play acts on the reconciled playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            // The binder carries the service through serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            // Syncing first lets the title, time and buttons show the service's existing state
            // before auto-play below can change it.
            syncPlayerUi();

            // If service is paused, start blinking the current time
			if((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A service paused on this playlist makes the elapsed time blink, the same cue the
                // Paused broadcast gives.
                startBlinking();
            }

            // If the service has no playlist, give it ours; if it holds the
            // same playlist, use the service's copy.
            if((playlist != null) && (audioService != null)) {

                // With no service playlist, or an empty one, ours is handed over without starting
                // playback. If the service holds the same playlist, the activity adopts the
                // service's instance so both share one Playlist object and its current index, and
                // the adapter is pointed at it too.
                Playlist servicePlaylist = audioService.getPlaylist();

				if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value this activity puts in its PLAYER_TYPE
                    // extras; auto-play in the service is switched off at each hand-off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {

					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter myAdapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					if(myAdapter != null) {
						myAdapter.setPlaylist(servicePlaylist);
					}
				}

                // Now check auto-play
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a service busy with this playlist is left alone. Both flags are
                // cleared whether or not playback started, so the launch request is not replayed
                // on a later connection. Example: AutoPlayTrack 4 with a stopped service calls
                // playTrack(4); with the service paused on this list nothing plays and
                // autoPlayTrack becomes -1.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is told its working cache file and asked to start a
            // loader for merging this activity's own cache file.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Set cache file and start loader
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100501_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the visibility of the current time view on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the time view if blinkOn is set and hides it otherwise, then flips
        // blinkOn, so the elapsed time blinks while paused. stopBlinking stops the timer and
        // forces the view visible so it is not left hidden.
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /************************
     * Status Update Runnable
     */

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once per run and writes it to the seek bar, if one is cached,
        // and to the time text; a position of -1 shows as 0:00. It reposts itself one second later
        // only while the service is playing, so after a pause the updates stop until syncPlayerUi
        // posts it again.
        @Override
        public void run() {

            // Get progress from audio service and update the seek bar

            if(audioService != null) {

                if(seekBar != null) {

                    int seekPosition = audioService.getPosition();

                    if(seekPosition != -1) {

                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));

                    } else {

                        seekBar.setProgress(seekPosition);

                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {

                        // Restart progress updates if playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the seek-bar branch and the branch without a seek bar
                    // below from both running.
                    return;
                }

                // No time bar

                int seekPosition = audioService.getPosition();

                if(seekPosition != -1) {

                    setTimeText(TimeFormatter.format(seekPosition));

                } else {

                    setTimeText("0:00");
                }

                // setTimeText just above looks up and caches currentTimeView when it was not yet
                // set, and the repost goes through that view.
                if(audioService.isPlaying()) {

                    // Restart progress updates if playing
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /******************************
     * AndromoActivity overrides
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100501_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability of the parent is decided by the shared ParentChecker for the target package
        // name "material".
        final String sTargetPackage = "material";

		return activityHelper.isReachable(this, sTargetPackage);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        // audio_main holds the music_controls ViewStub that onCreate inflates with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int theColor, int bodyTextColor) {
        // A swatch color of -1 means none, and then the controls panel keeps its current
        // background. The custom colors are applied either way with bodyTextColor passed on as the
        // theme color, so a -1 there makes applyToolbarColors resolve the theme's primary color.
        if(theColor != -1) {
		    toolbarColor = theColor;
		
		    // set panel color explicitly to background color from swatch
		    LinearLayout audioControls = (LinearLayout)
                findViewById(R.id.music_controls);
		    if(audioControls != null) {
			    audioControls.setBackgroundColor(toolbarColor);
		    }
        }

        // apply custom colors
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Overridden with an empty body, so the superclass handling of this callback does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onStart() {

		// Each start re-reads the player type preference, binds to the audio service unless bound
		// or already binding, registers the three local receivers that onStop removes, and then
		// syncs the controls with the service.
		super.onStart();

        // Get the current mediaMode
        mediaMode = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if(!audioServiceBound && !bindRequested) {
			// bindRequested is set before binding so a second start, or playTrack, does not bind
			// again while the connection is pending; BIND_AUTO_CREATE creates the service if it is
			// not running. The START action and PLAYER_TYPE 3 ride on the bind intent.
			bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Register broadcast receivers
        if(audioServiceReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track and
            // error broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver hears the set-ringtone service's success and error broadcasts.
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this activity.
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update UI
        syncPlayerUi();
	}

	@Override
    public void onStop() {

        // Stopping saves a manager-backed playlist unless the manager is already saving or
        // expanding, then releases the per-start state: the cache sync task, the binding, the
        // three receivers, the blink timer and the progress updater.
        super.onStop();

        // Save playlist
        if(playlistExpandable && (! Radio100501_PlaylistManager.isSavingOrExpanding(this))) {

            savePlaylist();
        }

        // Clean up

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only once connected; bindRequested is reset with it so the next
        // onStart binds again.
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
			bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Progress callbacks are removed from currentTimeView, the view progressUpdater reposts on
        // when there is no seek bar.
        stopBlinking();
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached title view makes syncPlayerUi set the title again on the next start,
        // because it only writes the title while this reference is null; the seek bar is looked up
        // again by resetProgress.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady, so an old request does not
        // expand the item later.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        
        // Only manager-backed playlists react to a restart: after refreshing ads, an EXPANDED
        // status starts a new expansion and a SAVED status a load of the saved file with a maximum
        // age of 86400000 ms, one day. Other statuses do nothing.
        super.onRestart();
        
        if(playlistExpandable) {

            AdManager.refresh();

            // Check status of the PlaylistManager
            PlaylistStatus status = Radio100501_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {

                 expandPlaylist();

            } else if(status == PlaylistStatus.SAVED) {

                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound kinds passed to ActivityCompat.requestPermissions
        // by setRingtoneWithPermission, so each maps back to its RingtoneManager type. An empty
        // grantResults array, as when the request is interrupted, counts as refused. Example: code
        // 2 with grantResults {PERMISSION_GRANTED} sets the notification sound for
        // pendingTrackIndex.
        switch (requestCode) {
        case 1: // ringtone
            if((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); // ringtone
            }
            break;

        case 2: // notification
            if((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); // notification sound
            }
            break;

        case 3: // alarm
            if((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); // alarm sound
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        // Set request code back to default
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the one requestSettingsPermission uses for the system write-settings screen.
        // That screen's result code is ignored and canWriteSettings is asked directly; if allowed,
        // the flow continues to the storage permission step with the saved kind and track.
        if(requestCode == 50) {
            // Returning from Manage Write Settings permission activity
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User got out of setting the permission, so set
                // request code back to default
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // broadcastManager is created first among this activity's own setup, because onStart
        // registers receivers with it.
        super.onCreate(savedInstanceState);

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100501_activity_title);

        // The music_controls stub is replaced with the radio_controls layout; with View.NO_ID as
        // the inflated id, the inflated root keeps the id given in that layout. The stub is hidden
        // if inflation yields nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {

            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View v = musicControls.inflate();
            if(v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached and get this activity as click listener;
        // updatePlayPauseButtons repeats the lookup while they are still null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Obtain a reference to the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Marks the RecyclerView's own size as unaffected by changes in adapter content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The value from StationNames.getStationId is later passed to
        // StationNames.getName for share text.
        if(stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // True if track info was shown or being fetched before the restart
        boolean restoringTrackInfo = false;

        // Restore saved state
        if(savedInstanceState != null) {

            // On recreation the dialog state, status text and menu flags come back from the
            // Bundle. A restored pendingItem also counts as restoring track info, which later
            // makes onCreate ask for the playlist with a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				restoringTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes back onto the title view, which also records it again in
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            
            // The auto-play extras are honoured only on a fresh launch; a recreated activity gets
            // autoPlayTrack -1 and autoPlayPending false, so rotation does not restart playback. A
            // launch from a notification turns off default auto-play of track 0, but an explicit
            // AutoPlayTrack extra still applies.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && (! fromNotification);

        // Initialize playlist
        if(! Radio100501_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the manager is idle the resource arrays decide whether the playlist is
            // expandable. An expandable playlist is requested from the manager and arrives later
            // through PlaylistManagerReceiver; otherwise it is built now from the four resource
            // arrays and the adapter is set up at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100501_track_types,
                    R.array.Radio100501_track_files);

            if(playlistExpandable) {

                refreshActionPending = true;

                // Start Playlist Manager load
                long lifetime = 86400000L;

				// Example: rotating while the track info dialog is open restores ShowingTrackInfo
				// as true, so the load is sent with a maximum age of 0 instead of 86400000 ms.
				if(showingTrackInfo || restoringTrackInfo) {
					lifetime = 0L;
				}

                refreshPlaylist(lifetime);
            
            } else {

                // On a new instance getPlaylistMode returns SEQUENTIAL here, since both playlist
                // and audioService are still null at this point in onCreate; repeat mode starts
                // OFF.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Radio100501/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio100501_track_files,
                        R.array.Radio100501_track_titles,
                        R.array.Radio100501_track_descriptions,
                        R.array.Radio100501_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Set up adapter
                setupAdapter();
            }

        } else {

            // While the manager is busy, a fresh launch still works out the expandable flag and
            // keeps the refresh item; a recreated activity keeps the values restored from the
            // Bundle. The list itself arrives through the manager's broadcast.
            if(savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100501_track_types,
                    R.array.Radio100501_track_files);
                refreshActionPending = playlistExpandable;
            }

            // Show activity indicator if we are expanding a new playlist
            if(Radio100501_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make volume control keys adjust music volume, even if no
        // music playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adFrame);

        // Get screen orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {

            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the primary color of the toolbar_theme
        // attribute when one is set.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        
        // Clean up any pending threaded tasks
        if (metadataTask != null) {
            // A lookup still running is cancelled, and the pending item and service reference are
            // dropped; unbinding itself happened in onStop.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// The pending item is written only while a lookup is under way; otherwise the key is
		// absent and onCreate reads null.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Each pause records the first fully visible row, the playback state and the current track
        // in the activity's preferences; restoreScrollPosition reads the row back.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being torn down for a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 is the
        // spinner, and preparing it starts the metadata lookup for pendingItem: a stream query for
        // live streams, an asset or remote tag read for other items.
        super.onPrepareDialog(id, dialog);

        if(id == 2) { // track info

			if(showingTrackInfo && (trackInfoView != null)) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // A null or empty title shows the track_has_no_title placeholder instead of a
                    // blank line.
                    String newText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(newText);
                }

                // The artist section, like the album, year, shoutcast and description sections
                // after it, shows its heading, divider and text only for a non-empty value and
                // hides all three with GONE otherwise, so empty sections take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new description text is laid out; scrolling straight away would act
                        // on the old content height.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
			}

		} else if (id == 3) { // getting track info

			// The item is captured in a final local so the callbacks below still have it after
			// pendingItem is cleared.
			final AudioItem item = pendingItem;
			if(item != null) {

				// Live streams are queried with StreamInfoTask unless their URL matches
				// lastBadHtml, in which case the empty-info dialog is shown right away without a
				// network request.
				if(item.type.isLiveStream()) {

					// Handle HTTP
					if(hasNewMetadata(item.uri)) {
						pendingItem = item;
                        StreamInfoTask.LookupListener streamCallback =
                            new StreamInfoTask.LookupListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 record the URL in lastBadHtml, so
                                    // only those failures make later requests for this stream skip
                                    // the query.
                                    if((code == -3) || (code == -1)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                        StreamInfoTask streamTask = new StreamInfoTask(
                            streamCallback);
                        // The task is stored before execute so a cancel from the spinner can reach
                        // it.
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);

					} else {
						// Show no info available
						showTrackInfo(item, TrackInfo2.empty());
					}

				} else {

					// Handle MPEG
					pendingItem = item;

                    // For items that are not live streams the tag callback clears the lookup
                    // state, closes the spinner and fills the dialog: title and description from
                    // the item, artist, album and year from the tag info or empty strings when the
                    // info is null, an empty shoutcast section, then opens dialog 2 scrolled to
                    // the top.
                    TrackInfoCallback mpegCallback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

					// Asset paths are prefixed with the playlist folder, or with the fixed key
					// when there is no playlist. Example: folder "Radio100501/radio_playlist_2"
					// and uri "song.mp3" open "Radio100501/radio_playlist_2/song.mp3"; a null or
					// empty folder opens the uri as it is.
					if(item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(
								mpegCallback);
						metadataTask = assetTask;

                        try {
                            // Handle asset file
                            String fileName = item.uri;
                            String audioPath = playlist != null ? playlist.folder : "Radio100501/radio_playlist_2";
                            if((audioPath != null) && (! "".equals(audioPath))) {
                                fileName = audioPath + "/" + item.uri;
                            }

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
						}

					} else {

                        // Items that are not assets are read by RemoteInfoTask from their uri,
                        // with the same callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(
							mpegCallback);
						metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
					}
				}

			} else {

				// Without a pending item there is nothing to fetch, so the spinner is removed and
				// an error toast is shown.
				if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
						    removeDialog(3);
						    Toast.makeText(Radio100501.this, R.string.unable_to_get_track_info,
						        Toast.LENGTH_LONG).show();
                        }
                    });
				}
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(final int id) {

        // Dialog 3 is an indeterminate spinner whose cancel stops any running lookup; dialog 2 is
        // the track info alert built around a freshly inflated trackInfoView. Other ids go to the
        // superclass.
        Dialog dialog;

		ProgressDialog spinner;

        switch(id) {

			case 3: { // getting track info

				spinner = new ProgressDialog(this);
				dialog = spinner;
				spinner.setMessage(getString(R.string.getting_track_info));
				spinner.setIndeterminate(true);
				spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling also clears pendingItem, so onSaveInstanceState no longer
						// records a lookup, and removes the dialog so it is created anew next
						// time.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			case 2: { // track info

				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so a later save no longer
                            // records the dialog as open.
                            showingTrackInfo = false;
                        }
					})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
            		    @Override
            		    public void onCancel(DialogInterface dialog) {
            			    showingTrackInfo = false;
            		    }
            	    });
                dialog = builder.create();

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return(dialog);
    }

    @Override
	public void onDelayedAdLoad() {

        // Delayed ad loads put a content ad in the same frame that onCreate uses.
        super.onDelayedAdLoad();

		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Optionally add a share item to the Action Bar
        if(showShareAction) {
            // The share item is pinned to the action bar and given the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the share icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while refreshActionPending is set; keeping a reference lets
        // showRefreshAction and hideRefreshAction expand and collapse it, and a spinner requested
        // before the menu existed is shown now.
        if(refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Context menu items carry the track position as item id and the action as group id, matching
     * onCreateTrackMenu: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; groups 11 to 19
     * cover download and play, download, cancel, play, pause, stop, cache size reset and cache
     * deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent startIntent;
        boolean result = true;
        // The item id is the track position, and the group id selects the action (see
        // onCreateTrackMenu).
        int id = item.getItemId();
        // An item id of -1 carries no position, so the item goes straight to the superclass.
        if(id != -1) {

            switch(item.getGroupId()) {

                // pendingItem must be set before showDialog(3): preparing the spinner dialog reads
                // it to start the lookup, and shows an error toast when it is null.
                case 6: { // track info

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Sound actions go through two permission steps. Without the system write-settings
                // permission the user is first sent to grant it, with the result arriving in
                // onActivityResult; with it, setRingtoneWithPermission handles storage permission
                // and then sets the sound. Below API 23 canWriteSettings reports true and the
                // first step is skipped.
                case 1: { // ringtone
                
                    if(showRingtoneOption) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    
                    break;
                }

                // Same flow as the ringtone case with kind 2, gated by showNotificationOption.
                case 2: { // notification sound
                
                    if(showNotificationOption) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    
                    break;
                }

                // Same flow with kind 3, gated by showAlarmOption.
                case 3: { // alarm sound
                
                    if(showAlarmOption) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    
                    break;
                }

                // Share text comes from buildNowPlayingText and falls back to the station name
                // when it is empty; a missing playlist or item shows an error toast and starts
                // nothing.
                case 4: { // share

                    if(showShareOption) {
                        Intent shareIntent = null;

                        if(playlist != null) {

                            AudioItem audioItem = playlist.getItem(id);
                            if(audioItem != null) {
                                
                                // Build the share text
                                String theText = buildNowPlayingText(audioItem);

                                if(theText.length() == 0) {

                                    // Use the name of the station
                                    theText = getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                // Create the share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        theText);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Download and play builds a PLAY intent for the track and wraps it in a
                // PendingIntent handed to the cache download with autoplay set. Each PendingIntent
                // gets a fresh request code from IdGenerator so the play and load PendingIntents
                // are not treated as the same one. The play intent also carries a PendingIntent
                // wrapping a playlist-manager load intent for the saved playlist file. Live
                // streams and items that are not downloadable are ignored.
                case 11: { // download and play

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if((audioItem != null) && audioItem.isDownloadable() &&
                            (! audioItem.type.isLiveStream())) {

                            int requestCode = IdGenerator.next();

                            Playlist tempPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // Create Intent that plays the file
                            intent = new Intent(
                                "com.ixlevan.usaindiana.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra(
                                "com.ixlevan.usaindiana.extra.TRACK_INDEX", id);
                            intent.putExtra(
                                "com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                            if(tempPlaylist != null) {
                                intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                            }

                            intent.putExtra(
                                "com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100501_PlaylistManager.getPrefix());

                            if((trackTitle != null) &&
                                    (! trackTitle.isEmpty())) {
                                intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.TITLE",
                                    trackTitle);
                            }

                            // Create Intent that loads the playlist
                            startIntent = Radio100501_PlaylistManager.
                                    createLoadIntent(this,
                                            S_KEY_PLAYLIST_MANAGER_FILENAME);

                            // Add pending intent with Load Intent to file
                            // Intent
                            intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                    IdGenerator.next(), startIntent, 0));

                            // Create Pending Intent with the play Intent
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                    requestCode, intent, 0);

                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay set is sent to
                            // AudioCacheService.
                            if(pendingIntent != null) {

                                if(cacheService != null) {
                                    cacheService.downloadFile(
                                        audioItem.uri, false, true,
                                        pendingIntent);

                                } else {
                                    intent = new Intent(
                                        "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra(
                                        "com.ixlevan.usaindiana.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra(
                                        "com.ixlevan.usaindiana.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra(
                                        "com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(intent);
                                }

                                // Analytics
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download without playing follows the same rules: the bound cache service's
                // default download, or a DOWNLOAD intent with AUTOPLAY false when not bound.
                case 12: { // download

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if((audioItem != null) && audioItem.isDownloadable() &&
                            (! audioItem.type.isLiveStream())) {

                            if(cacheService == null) {
                                intent = new Intent(
                                    "com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            } else {
                                cacheService.downloadFileDefault(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling a download needs a bound cache service; without one this case does
                // nothing.
                case 13: {

                    if( (playlist != null) && (cacheService != null) ) {

                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play from the chosen position.
                case 14:
                case 15: { // play
                
                    playTrack(id);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so the menu cannot pause a track of some other list.
                case 16: { // pause current track

                    if((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }

                    break;
                }

                case 17: { // stop current track

                    if((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                    
                    break;
                }

                // If the chosen row is the service's current track, the player is released before
                // the cached size is set to 0; other rows only have their size reset, which needs
                // the cache service. Any change redraws the list.
                case 18: { // clear cache size

                    boolean redraw = false;

                    if((audioService != null) && (playlist != null)) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if(cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(id), 0);
                            }

                            redraw = true;

                        } else if(cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(id), 0);

                            redraw = true;
                        }

                        if(redraw) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletion goes to the bound cache service, or as a DELETE intent to
                // AudioCacheService when unbound.
                case 19: { // delete cached file

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {

                            if(cacheService == null) {
                                intent = new Intent(
                                    "com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.ixlevan.usaindiana.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            // No item id
            result = super.onContextItemSelected(item);
        }
        return(result);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            
            // The scroll position and playback state are saved before the manager starts a fresh
            // expansion.
            case R.id.refresh: {

                // Save playlist state before expanding playlist
                savePlaylistState();
                
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }

            // Share text prefers the service: its now-playing text unless empty or no_track, plus
            // the item uri for remote items. Example: now playing "Song A" on a remote item gives
            // listening_to("Song A"), a space and the uri. Without a service track the playlist's
            // current item is used, and an empty result falls back to the station name.
            case R.id.share: {

                String theText = "";

                if((audioService != null) && audioService.hasTrack()) {
                    
                    // Make up some text from the track title
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0)
                            && (! trackTitle.equals(getString(
                                R.string.no_track)))) {
                        theText = getString(R.string.listening_to,
                            trackTitle);
                    }

                    // Add the track URL if it can be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null)
                            && currentItem.isRemote()) {
                        
                        if(theText.length() > 0) {
                            theText += " ";
                        }
                        theText += currentItem.uri;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    theText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(theText.length() == 0) {

                    // Use the name of the station
                    theText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
                }

                // Create the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, theText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle items leave handled false, so after setting the mode the item is still
            // passed to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat items act only with a playlist; without one handled stays false and the
            // superclass gets the item.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }        

        if(! handled) {
            handled = super.onOptionsItemSelected(item);
        }
		return(handled);
	}

    /***********************************************************************
     *                            OnClickListener
     */

    @Override
    public void onClick(View v) {

        // Control buttons become intents built from action strings the bound service provides;
        // with no bound service play, pause and stop do nothing, while previous and next fall back
        // to moving the playlist's own selection.
        if(v != null) {

            int id = v.getId();

            if(id == R.id.play) {

                // Play the current selection
                if(audioService != null) {

                    // Play hands the activity's playlist to the service first, then asks it to
                    // play the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    int currentTrackIndex = 0;
                    if(playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX",
                        currentTrackIndex);
                    intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if(id == R.id.pause) {

                if(audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            
            } else if (id == R.id.stop) {

                if(audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // If the service is playing this playlist, let it go back;
                // otherwise move the playlist's selection back
                if(isPlayingThisPlaylist()) {

                    // Previous and next go to the service only when it holds this playlist;
                    // otherwise the selection moves locally and the list is redrawn, with an error
                    // toast when there is no playlist.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);

                } else {
                
                    if(playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                
                // If the service is playing this playlist, let it advance;
                // otherwise move the playlist's selection forward
                if(isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);

                } else {

                    if(playlist != null) {

                        // Force advance to the next track
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode in a toast.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                
            } else if (id == R.id.indicator_repeat) {

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // without a playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {

                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /***********************************************************************
     *                   Playlist adapter listeners
     */

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored; any other position plays from that track.
        if(position < 0) {
            return;
        }

        // Play from (selected) beginning
        playTrack(position);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // The group id of each entry is the action code onContextItemSelected switches on, and the
        // item id is the row position. The info entry needs an item and the ringtone entry also
        // needs telephony. Nothing is added for an invalid position or a missing playlist.
        if((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if(item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if(showNotificationOption) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmOption) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if(showShareOption) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /*************
     * Preferences
     */

    private SharedPreferences getAudioPreferences() {
        
        // Shuffle and repeat modes are stored in this named file, apart from the per-activity
        // preferences that hold scroll and playback state.
        return(getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE));
    }

    /********************************
     * Activity-specific methods
     */

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
    
        // Both buttons share one listener, which tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Stores the sound kind and track first, because the permission dialog and
     * onRequestPermissionsResult only see them through the pending fields. Without storage
     * permission it shows the rationale dialog or asks at once, using the kind as request code;
     * with permission it sets the sound now and resets the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        // First save the requestCode (for checking permission)
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if(permissionCheck !=
            PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show explanation to user, then request the permission

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {

                                case Dialog.BUTTON_POSITIVE: {

                                    // The result arrives in
                                    // onRequestPermissionsResult
                                    ActivityCompat.requestPermissions(Radio100501.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE:
                                default: {

                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {

                // No explanation needed; request the permission.
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // This application has permission for action

            switch(requestCode) {

                case 1: { // ringtone

                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); // ringtone
                    break;
                }

                case 2: { // notification

                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); // notification sound
                    break;
                }

                case 3: { // alarm

                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); // alarm sound
                    break;
                }

                default: {
                    break;
                }
            }

            // Set request code back to default
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    private void requestSettingsPermission(final int requestCode,
            final int trackIndex) {

        // First save the requestCode
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The user is sent to the system write-settings screen for this package and comes back to
        // onActivityResult with code 50; declining or cancelling the dialog drops the pending
        // request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {

                        case Dialog.BUTTON_POSITIVE: {

                            // The result arrives in onActivityResult
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default: {

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
        	
        	new DialogInterface.OnCancelListener() {

        		@Override
        		public void onCancel(DialogInterface dialog) {
        			pendingRequestCode = -1;
                    pendingTrackIndex = -1;
        		}
        	}
        );
    }

    private boolean canWriteSettings() {

        boolean result = true;

        // Before API 23 writing system settings needs no runtime grant, so the check reports true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);
        }

        return(result);
    }

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist, play otherwise, so a service busy with another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean showPause = false;
		if(isPlaying && isPlayingThisPlaylist()) {

			showPause = true;
		}

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if(playButton != null) {

			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton != null) {

			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Returns false for a null URL or for the URL in lastBadHtml, true otherwise. Example: after a
     * -1 error on URL u, hasNewMetadata(u) is false and the dialog opens empty without a query.
     */
    private boolean hasNewMetadata(String url) {
        
		boolean hasMetadata = false;
		
		if(url != null) {
			if(url.equals(lastBadHtml)) {
				hasMetadata = false;
			} else {
				hasMetadata = true;
			}
		}
		
		return(hasMetadata);
	}

    private boolean isPlayingThisPlaylist() {

        // Means the service holds this playlist, whatever its playback state, not that audio is
        // playing.
        return((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showToast(String msg) {

        // Null or empty messages are dropped.
        if((msg != null) && (msg.length() > 0)) {

            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Clears the lookup state at once, then does the dialog work in a runnable posted to the
     * handler. The title gets the stream's song title after a blank line when there is one, and
     * the shoutcast section lists online status, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        
        metadataTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null info, or info identical to TrackInfo2.empty(), gives a dialog with just
                    // the item title and no shoutcast section. Example: title "Radio" and song
                    // title "Tune" give "Radio", two line separators, then "Tune"; an online value
                    // of 0 shows the offline status.
                    if((info != null) && (info != TrackInfo2.empty())) {

                        String newline = System.getProperty("line.separator");

                        // Make the title
                        trackInfoTitle = (info.getSongTitle().length() > 0 ?
                            item.title + newline + newline +
                            info.getSongTitle() : item.title);

                        String onOffline = getString(info.online == 0 ?
                            R.string.metadata_status_offline :
                            R.string.metadata_status_online);

                        // Make the metadata
                        trackInfoShoutcast = onOffline + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);

                    } else {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's key, shuffle mode, repeat
     * OFF and owner class, then starts an EXPAND with the four resource array ids, the save file
     * name and a request to save after expanding. PlaylistManagerReceiver hides the refresh
     * spinner shown here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
            
        // Create Intent that expands the playlist
        Intent expandIntent = new Intent(
                "com.ixlevan.usaindiana.Radio100501.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100501_PlaylistManager.class);

        // Create the basis for the expanded Playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100501/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100501_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add resource lists, file name and flag to save after expanding
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100501_track_files);
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100501_track_titles);
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100501_track_descriptions);
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100501_track_types);
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                S_KEY_PLAYLIST_MANAGER_FILENAME);
        expandIntent.putExtra(
                "com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // Show activity indicator
        showRefreshAction();
    }

    private static String getAnalyticsEventName() {

        // Evaluates to "radio_event".
        return("Radio".toLowerCase() + "_event");
    }

    /**
     * Attaches an adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved scroll row, then applies the same auto-play rule as onServiceConnected; the rule
     * only runs when both a playlist and a service are present, so whichever of the two paths
     * meets that first consumes the request.
     */
    private void setupAdapter() {

        if(recyclerView == null) {
            return;
        }

        // Set up adapter
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio100501);
            recyclerView.setAdapter(adapter);

        } else {

            // Adapter already set
            PlaylistAdapter myAdapter = (PlaylistAdapter)recyclerView.
                    getAdapter();
            if(myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        if((playlist != null) && (audioService != null)) {
            // If auto-play track index set, play it
            if(autoPlayTrack >= 0) {

                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (! playingSameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {

                // Without a specific track or pending auto-play there is nothing to do, and the
                // early return leaves autoPlayPending as it is.
                if(! autoPlayPending) {
                    return;
                }

                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (! playingSameList))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode comes from the activity's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode result = null;

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

       return(result);
    }

    /**
     * The mode is written into both the activity's playlist and the service's, which may be the
     * same object, and stored by enum name under PLAYLIST_MODE; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and onto the activity's playlist, and
     * is stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, with no parentheses when none
     * are present, appends the uri for remote items, uses the uri alone when the title is empty,
     * and wraps the result in the listening_to string. Examples: title T, artist A, year Y gives
     * "T (A, Y)"; title T with only album B gives "T (B)".
     */
    private String buildNowPlayingText(AudioItem item) {

        String theText = "";
        if(item != null) {

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String title = item.title;

            if((title != null) && (title.length() > 0)) {
                theText = title;
                boolean hasArtist = ( (artist != null) &&
                        (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) &&
                        (album.length() > 0) );
                boolean hasYear = ( (year != null) &&
                        (year.length() > 0) );

                // Only display non-blank info
                if((hasArtist || hasAlbum || hasYear)) {

                    theText += " (";
                    if(hasArtist) {
                        theText += artist;

                        if(hasAlbum) {
                            theText += ", " + album;
                        }

                        if(hasYear) {
                            theText += ", " + year;
                        }

                    } else {

                        if(hasAlbum) {
                            theText += album;

                            if(hasYear) {
                                theText += ", " + year;
                            }

                        } else {

                            if(hasYear) {
                            theText += year;
                            }
                        }
                    }
                    theText += ")";
                }

                if(item.isRemote()) {
                    if(theText.length() > 0) {
                        theText += " ";
                    }
                    theText += item.uri;
                }

            } else {

                if((item.uri != null) && (item.uri.length() > 0)) {
                    theText = item.uri;
                }
            }
        }
        return(getString(R.string.listening_to, theText));
    }

    /**
     * If the menu item does not exist yet, progressWhenReady asks onCreateOptionsMenu to expand it
     * once created; otherwise it is expanded now.
     */
    private void showRefreshAction() {

        // True if activity indicator should change to progress bar when
        // menu item is drawn
        progressWhenReady = (refreshMenuItem == null);
        if(refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {

        if(refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Disable for next request
        progressWhenReady = false;
    }

    private void startBlinking() {

        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {

        // Only acts once currentTimeView is known, forcing it visible so a stop during the hidden
        // phase does not leave the time hidden.
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {

        // Looks up the seek bar if it is not cached, sets it to 0 and shows 0:00.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

	private boolean hasTelephony() {
		
		boolean result = false;
        
        final TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device with PHONE_TYPE_NONE reports false; a missing TelephonyManager counts as having
        // telephony.
        if(telephonyManager == null) {
            // Might be tablet
            result = true;

        } else {

            int phoneType = telephonyManager.getPhoneType();

            if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {

                result = true;
            }
        }
		
		return(result);
	}

    private static boolean isExternalStorageMounted() {

        final boolean isMounted =
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            
        return(isMounted);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {

        return((cacheService != null) && (fileName != null) &&
            (fileName.length() > 0) &&
            new File(cacheService.getCacheFilePath(fileName)).exists());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when setting a ringtone; each failure shows its own toast. Passing them starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {

    	if(isExternalStorageMounted()) {
    		
    		if(playlist != null) {

    			AudioItem item = null;
    			if(playlist.isValidIndex(position)) {
    				item = playlist.getItem(position);
    			}
    			if(item != null) {
    				
    				if(item.type.isLiveStream()) {
    					
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

    				} else if(! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

    			} else {

                   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
    		} else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

    	} else {

           Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /***********************
     * PlaylistManager helpers
     */

    private void refreshPlaylist(long lifetime)
    {
        // Create Intent that loads the playlist
        Intent loadIntent = new Intent(
            "com.ixlevan.usaindiana.Radio100501.PlaylistManager.action.LOAD",
            null, this, Radio100501_PlaylistManager.class);

        // Add file name and maximum age
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                S_KEY_PLAYLIST_MANAGER_FILENAME);
        // MAX_AGE_MILLISECS is 86400000 (one day) from onRestart and usually from onCreate, and 0
        // from onCreate when track info is being restored; PlaylistManagerReceiver handles the
        // loaded and not-loaded broadcasts.
        loadIntent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);

        startService(loadIntent);
    }

    private void savePlaylist() {

        Intent saveIntent = new Intent(
            "com.ixlevan.usaindiana.Radio100501.PlaylistManager.action.SAVE",
            null, this, Radio100501_PlaylistManager.class);
        saveIntent.putExtra(
            "com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
            S_KEY_PLAYLIST_MANAGER_FILENAME);

        // The playlist is placed in the manager's current-playlist slot before the SAVE intent is
        // sent.
        Radio100501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's playhead over to the new playlist and hands it
    // to the service
    private void updateServicePlaylist(Playlist newList) {

        // Moves the service onto a newly loaded playlist while keeping its place. If the service's
        // playlist is neither equal to the activity's nor the same playlist as newList, it returns
        // without touching the service. Otherwise the service's current index is reused when it
        // still points at the service's current item; if not, that item is looked up in newList by
        // item and then by uri. Example: service on index 3 whose item now sits at 5 in newList
        // gives newList current index 5.
        if((audioService != null) && (newList != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                Playlist.prepare();

                // Both calls in PlaylistManagerReceiver assign playlist = newList first, so this
                // compares the service's list with the new one.
                if(! servicePlaylist.isEqualTo(playlist)) {

                    if(! servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if((trackIndex == -1) ||
                            (! AudioItem.areSame(servicePlaylist.getItem(
                                    trackIndex),
                                audioService.getCurrentItem()))) {

                        // Find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {

                            trackIndex = newList.indexOf(serviceItem);
                            if(trackIndex == -1) {

                                trackIndex = newList.indexOf(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index newList rejects as invalid, such as -1 from a failed search, leaves
                    // its current index unchanged.
                    if(newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // Transfer playback state to new playlist
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached unless the early return above fired; the service then holds newList.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /*********************
     * RecyclerView helpers
     */

    private void savePlaylistState() {

        // Stores the first completely visible row, or 0 when none is, plus the playlist's playback
        // state name and current index, in this activity's private preferences.
        if(layoutManager != null) {

            // Get the adapter position of the first completely-visible item
            // in the list; default to 0
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            // Save the position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if(playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {

            // Scrolls to the saved row, or row 0 when none was saved.
            int firstVisible = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**************
     * Audio helpers
     */

    private void playTrack(int position) {

        // Selects the track in the playlist, then plays it only if the adapter has an item at that
        // position and a service reference exists: the service gets this playlist and auto-play
        // off, then a play intent with the index. The cached title view is cleared so syncPlayerUi
        // writes the new title. If not bound, the same intent is used to bind; otherwise the UI is
        // synced now.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Create Intent that plays the file
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(
                "com.ixlevan.usaindiana.extra.TRACK_INDEX", position);

            startService(intent);

            // Clear current item
            trackTitleView = null;

            // If service not bound, bind; service will handle
            // the rest
            if(! audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);

            } else {
                // Service bound, sync up UI
                syncPlayerUi();
            }
        }
    }

    private void setTrackTitle(String theTitle) {

        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // keeps the text.
        statusText = theTitle;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(theTitle);
		}
	}

    private void setTimeText(String text) {
        
        if(currentTimeView == null) {           
            currentTimeView = (TextView)findViewById(R.id.time_current); 
        }
        if(currentTimeView != null) {           
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {

        int strId;
    	// Only the three RingtoneManager types used here have names; any other type throws
    	// IllegalArgumentException.
    	switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
            	strId = R.string.ringtone;
            	break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
            	break;
            case RingtoneManager.TYPE_ALARM:
            	strId = R.string.alarm_sound;
            	break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
    	}
        
        return getString(strId);
    }

    private void applyToolbarColors(int themeColor) {

        // With -1 the theme color is the primary color of the toolbar_theme attribute when that
        // resolves to a theme; if it does not, the previous toolbarThemeColor stays. The accent
        // color starts equal to it and is refined from the same theme. Play, pause and stop icons
        // are tinted with SRC_IN and the title and time text take the theme color.
        if(themeColor == -1) {
            int accentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(accentThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, accentThemeId));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // Accent color always starts the same as theme color
        toolbarAccentColor = toolbarThemeColor;
        int accentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(accentThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, accentThemeId),
                    toolbarThemeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if(image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Acts only when the service holds this playlist. With a track it sets the title if the view
     * is not cached, shows the position or 0:00, and while playing restarts progressUpdater,
     * removing a run already queued on that view first so it is not doubled; without a track it
     * shows 0:00. Buttons are updated in both cases.
     */
    private void syncPlayerUi() {

		if((audioService != null) && isPlayingThisPlaylist()) {

            if(audioService.hasTrack()) {

			    if(trackTitleView == null) {
				    setTrackTitle(audioService.getNowPlayingText());
			    }
                int currentPosition = audioService.getPosition();

                String timeText = "0:00";
                if(currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                }
                setTimeText(timeText);

                if(audioService.isPlaying() && (currentTimeView != null)) {

                    // Start progress runnable
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {

				setTimeText("0:00");
			}

			// Update play / pause button
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    /*************************************
    * Set Ringtone Receiver
    */
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {

                // Done

            } else if("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {

                // Error

            }
        }
    }

    /****************************************
    * PlaylistManager Receiver
    */
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Loaded and expanded broadcasts both replace the activity's playlist with the
            // manager's current one, reset repeat to OFF, keep the shuffle mode read before the
            // swap, move the service onto it with updateServicePlaylist and refresh the adapter. A
            // loaded list is also saved back and the controls resynced; an expanded one hides the
            // refresh spinner.
            String action = intent.getAction();

            if("com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {

                // True if the service is playing this activity's playlist
                boolean currentPlaying = false;

                // currentPlaying starts true when a service exists and turns false only if the
                // service holds a different playlist; a service with no playlist counts as playing
                // ours.
                if(audioService != null) {

                    currentPlaying = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null) {

                        if(! servicePlaylist.isSamePlaylist(playlist)) {

                            currentPlaying = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode reads the old playlist's mode here, before playlist is replaced,
                // so the shuffle setting carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get current playlist
                Playlist newList = Radio100501_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {

                    // Set repeat mode and shuffle mode on playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupAdapter();

                    // Save changes
                    savePlaylist();

                    if(currentPlaying) {

                        // When the service was on this list it gets the new instance even if
                        // updateServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Set up player UI
                    syncPlayerUi();

                    if((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

                        startBlinking();
                    }
                }

            } else if("com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {

                // With no saved list to load, one is expanded from the resource arrays.
                expandPlaylist();

            } else if("com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {

                // True if the service is playing this activity's playlist
                boolean currentPlaying = false;

                if(audioService != null) {

                    currentPlaying = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null) {

                        if(! servicePlaylist.isSamePlaylist(playlist)) {

                            currentPlaying = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get playlist from the manager
                Playlist newList = Radio100501_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {

                    // Set repeat mode and shuffle mode on playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupAdapter();

                    if(currentPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if("com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {

                // Nothing to do

            } else if("com.ixlevan.usaindiana.Radio100501.PlaylistManager.broadcast.ERROR".
                    equals(action)) {

                String playlistResult = intent.getStringExtra(
                    "com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING does anything,
                // collapsing the refresh spinner.
                if(playlistResult != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(playlistResult);

                    switch(status) {
                        
                        case ERROR_EXPANDING: {

                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*********************
    * Audio Cache Service
    */
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*********************
    * Audio Service receiver
    */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
			// Every broadcast is ignored while the service holds another playlist, so the controls
			// only reflect this activity's list.
			if (!isPlayingThisPlaylist()) {
				// Only show data of currently-playing title
				return;
			}
            if("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {

				String theName = intent.getStringExtra(
                    "com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra(
                    "com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);

                // The STATE extra names an AudioService.PlaybackState. Preparing shows pause and
                // resets progress; Stopped resets progress, shows play and clears the title unless
                // it is the no_track text; Playing resyncs the whole UI; Paused shows play and
                // starts the blinking time. After any state the list is redrawn so row icons
                // match.
                switch(AudioService.PlaybackState.valueOf(theName)) {

                    case Preparing: {

                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {

                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Reset track status
						if((statusText != null) && (! statusText.equals(
                                getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						
                        break;
                    }

                    case Playing: {

                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                
                // Notify adapter so glyphs correspond to the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {

				// A missing SEEK_POSITION extra reads as 0; the seek bar moves only if one is
				// cached, the time text in both cases.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra(
                        "com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));

				} else {

					int seekPosition = intent.getIntExtra(
                        "com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

            } else if("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)) {

                String nowPlaying = intent.getStringExtra(
                    "com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked if
                // the service is stopped and the title is not already no_track, so a late update
                // does not bring back a stopped track's title.
                if((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
					
					boolean doReset = false;
							
					if((audioService != null)&&
							(audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped)) {
						// Reset track status
						if((statusText != null) && (! statusText.equals(
								getString(R.string.no_track)))) {
							doReset = true;
						}
					}
					if(doReset) {
						nowPlaying = "";
					}
				}

                setTrackTitle(nowPlaying);

            } else if("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".
                        equals(action)) {

                // Nothing to do

            } else if("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra(
                    "com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a missing message changes nothing.
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**************************
     * Async sync the local cache to the playlist
     */

	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's
		 * playlist, services and list through it.
		 */
		Radio100501 activity;
		
		/**
		 * Walks the playlist and brings each cache entry in line with the files on disk and with
		 * what the audio service is playing, returning true when anything changed. Each loop
		 * checks isCancelled, so the cancel in onStop ends it between items.
		 */
		@Override
        protected Object doInBackground(Object... objects) {

            boolean result = false;
    		
    		if((activity.playlist != null) && (activity.cacheService != null)) {
    			
    			boolean cacheEnabled = CachePrefs.isCacheEnabled();
    			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

    			if(activity.audioService != null) {

    				// When the service holds another playlist, currentItem is AudioItem.empty(),
    				// and the current-item updates below are also gated by controlServicePlaylist.
    				boolean controlServicePlaylist = activity.playlist.isSamePlaylist(
    					activity.audioService.getPlaylist());
    				AudioItem currentItem = controlServicePlaylist ?
    					activity.audioService.getCurrentItem() : AudioItem.empty();

        			for (int itemIndex = 0, len = activity.playlist.size(); (itemIndex < len) && (! isCancelled()); itemIndex++) {
        				AudioItem item = activity.playlist.getItem(itemIndex);
        				if(item != null) {
            				String url = item.uri;
            				boolean isSamePlaylistItem = item.isSameAs(currentItem);

            				if(activity.cacheService.isCacheItemAvailable(url)) {

    							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
    							// A pinned entry loses its flag when caching is off or its file is
    							// gone. An unpinned DOWNLOADED entry is pinned when its file
    							// exists with caching on, and reset to NONE otherwise.
    							if(cacheItem.pinned) {

    								// Clear the flag if the cached file is gone
    								if(! (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
    									activity.cacheService.setCacheItemFlag(url, false);
    									result = true;
    								}

    							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

    								if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
    									activity.cacheService.setCacheItemFlag(url, true);
    								} else {
    									activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
    								}
    								result = true;
    							}

            					CacheItem.CacheState state = cacheItem.state;
        						// With auto-download on, a QUEUED item that is downloadable and
        						// not a live stream is fetched. An entry marked PLAYING or
        						// STREAMING that is not the service's current item on this
        						// playlist is set to STOPPED.
        						if(autoDownload && (state == CacheItem.CacheState.QUEUED)) {

        							if(item.isDownloadable() && (! item.type.isLiveStream())) {
        								activity.cacheService.downloadFileDefault(item.uri);
        							}

        						} else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
        								&& ((! controlServicePlaylist) || (! isSamePlaylistItem))) {

        							// Item is no longer the current one in the
        							// audio service
    								activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.STOPPED);
    								result = true;
        						}
    	        			}

        					// Update status of playing or paused item
    	        			if(controlServicePlaylist && isSamePlaylistItem) {

    		        			// The service's current item gets STREAMING or PLAYING while
    		        			// playing and PAUSED while paused; other states leave its entry
    		        			// alone.
    		        			if(activity.audioService.isPlaying()) {

    		        				CacheItem.CacheState state;
    		        				if(activity.audioService.isStreaming()) {
    		        					state = CacheItem.CacheState.STREAMING;
    		        				} else {
    		        					state = CacheItem.CacheState.PLAYING;
    		        				}
                                    activity.cacheService.setCacheItemStatus(url, state);
                                    result = true;

    		        			} else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
    		        			}
    	        			}
            			}
    				}

    			} else {

        			// Without a bound audio service only the pinned and downloaded reconciliation
        			// runs; continue skips entries already consistent so they do not set the
        			// result.
        			for (int itemIndex = 0, len = activity.playlist.size(); (itemIndex < len) && (! isCancelled()); itemIndex++) {
        				AudioItem item = activity.playlist.getItem(itemIndex);
        				if(item != null) {
            				String url = item.uri;

            				if(activity.cacheService.isCacheItemAvailable(url)) {

    							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
    							if(cacheItem.pinned) {

    								if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
    									continue;
    								}
    								activity.cacheService.setCacheItemFlag(url, false);

    							} else {

    								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
    									continue;
    								}
    								if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
    									activity.cacheService.setCacheItemFlag(url, true);
    								} else {
    									activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
    								}
    							}
    							result = true;
            				}
            			}
        			}
    			}

    		} else if(activity.playlist != null) {
    			
    			AudioCacheService service = activity.cacheService;
    		}

            return(result);
        }

        @Override
        protected void onPostExecute(Object result) {

			// doInBackground returns an autoboxed boolean, so the cast gives a Boolean; a true
			// result redraws the list unless the task was cancelled.
			Boolean resultValue = (Boolean)result;

            if(! isCancelled()) {

                if(resultValue) {

                    if((activity.recyclerView != null)) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
