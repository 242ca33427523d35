/*
 * Drives a radio playlist screen: it gets the station's playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService as start-service
 * intents built from the service's own action strings. Loading, expanding and saving an expandable
 * list go through Radio100505_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state and position come back the same way to
 * AudioServiceReceiver. Service updates reach the controls only while isPlaylistPlaying holds. The
 * service binding and all three receivers are set up in onStart and torn down in onStop.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and its own item and menu
 * listener for PlaylistAdapter rows, so onClick, onItemClick and onCreateTrackMenu are all entered
 * from views this class creates or inflates.
 */
public class Radio100505 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean enableLogging = true;

    /**
     * Refreshed from PodcastPreferences in every onStart; the intents and direct assignments to
     * the service below use the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Ids for the legacy showDialog API. DIALOG_TRACK_INFO is the dialog that shows track details;
	 * DIALOG_EXPANDING_PLAYLIST is the indeterminate progress dialog shown while those details are
	 * looked up, and its onPrepareDialog branch starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_EXPANDING_PLAYLIST = 3;
	
	/**
	 * Context menu group ids. onCreateTrackMenu puts one of these in the group and the row
	 * position in the item id, and onContextItemSelected switches on the group. The ringtone,
	 * notify and alarm ids also serve as runtime permission request codes, so
	 * onRequestPermissionsResult knows which sound type was asked for.
	 */
	private static final int ID_RINGTONE   = 1;
	private static final int ID_NOTIFY     = 2;
	private static final int ID_ALARM      = 3;
	private static final int ID_TRACK_INFO = 6;

	/**
	 * File the playlist manager loads, saves and expands into; download-and-play also puts it in a
	 * load intent handed to the audio service.
	 */
	private static final String PLAYLIST_FILENAME = "Radio100505_playlist.json";

	// One day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preferences file written by setPlaylistMode and setRepeatMode. The list scroll position and
     * current track go into the activity's own getPreferences file instead, in saveListPosition.
     */
    private static final String SHARED_PREF_NAME = "com.ixlevan.usaindiana.AudioActivity";

    /**
     * Keys inside SHARED_PREF_NAME; each holds an enum name() string so it can be written back and
     * compared by name.
     */
    private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREF_PLAYBACK_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each value is written under one key
	 * and read back under the same key after recreation.
	 */
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Carries lastHtml across recreation so a stream URL that an earlier lookup recorded stays
	 * recorded in the new instance.
	 */
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Static, so every instance of the screen shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Container color from onToolbarSwatchReady, applied to the music controls background; stays 0
	 * until a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved and restored so the title survives rotation,
	 * and the Stopped and now-playing handlers compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so at most one of each is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this app process; every receiver here is registered through
     * this manager, not through the context.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when the binding connects and cleared in onDestroy. Most control paths check it for
	 * null, so taps before the service connects are dropped instead of queued.
	 */
	private AudioService audioService;
	/**
	 * The screen's list. It can be replaced by the service's own object on connect or by the
	 * manager's loaded or expanded list, so any code holding this reference across a callback may
	 * be holding a list the screen no longer uses.
	 */
	private Playlist playlist;

	/**
	 * Contents of the track info dialog. showTrackInfo or the TrackInfoCallback fill these,
	 * onPrepareDialog reads them into the views, and onSaveInstanceState saves them so a recreated
	 * dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null means a lookup is under way;
	 * onSaveInstanceState parcels it and onCreate treats it as pending track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; cancelled by the progress dialog's cancel handler and in onDestroy so
	 * its result does not reach a closed dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL recorded by the stream lookup's onError for codes -3 and -1. isNewHtml returns
	 * false for this URL, so asking again for the same stream opens the dialog with empty info and
	 * no new lookup.
	 */
	volatile String lastHtml;

	/**
	 * Controls are looked up lazily; several are nulled in onStop so that later updates find the
	 * views again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;

	/**
	 * Null until onCreateOptionsMenu runs and null when the menu drops refresh.
	 * startRefreshProgress and stopRefreshProgress expand and collapse its action view to show or
	 * hide the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner once refreshMenuItem is found, and the flag is saved for rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists only. When false, onCreateOptionsMenu removes the refresh item
	 * and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
	
	/**
	 * Whether the track resource arrays describe a list the manager must expand. It picks between
	 * the manager path (load, expand, save on stop, resync on restart) and building the list
	 * directly from resources in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private PlaylistCacheTask playlistCacheTask;

	/**
	 * Inflated view of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and it is
	 * saved so the dialog can be rebuilt after rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * Set on a fresh launch that did not come from a notification. It is used once, by whichever
	 * of onServiceConnected and setupPlaylistView first sees both a playlist and a service.
	 */
	private boolean autoStartPending;

	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It takes precedence over
	 * autoStartPending and is reset to -1 once handled.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Display rotation at creation, or -1 when no default display was returned.
	 */
	private int rotation = -1;

	/**
	 * -1 until onCreate asks StationNames; used to name the station in share text when no track
	 * text is available.
	 */
	int stationId = -1;

	/**
	 * Sound-type group id and row index held while a permission dialog or the settings page is
	 * open. -1 means no request is pending; each outcome path puts both back to -1.
	 */
	private int permissionType = -1;
	private int permissionTrack = -1;

	/**
	 * One reused Toast, so quick shuffle and repeat taps replace the visible message instead of
	 * queuing several.
	 */
	private Toast toast = null;

	/**
	 * Starting values that applyColorTheme replaces in onCreate; primaryColor tints the controls
	 * and secondaryColor is derived from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is still pending;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Both are updated only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;

	private ServiceHolder cacheBinding;

    /**
     * Feature switches for the per-track menu: ringtone, notification and alarm entries are off,
     * row sharing is on, and shareInMenu pins the share action to the toolbar.
     */
    private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Lowercases the type name and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Binding callbacks for AudioService. The bind is made in onStart, or in playTrack if the
	 * screen is not yet bound, and released in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The service either adopts this screen's playlist or lends us its own. An empty or
		// missing service playlist receives ours. A matching one replaces our object, so the list
		// and the player share one current index and playback state. setAutoPlay(false) means
		// that handing over a list does not start playback.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// serviceReference is a reference and may yield null. Every later use of audioService in
			// this callback is guarded.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			
			// The flag is set before updateNowPlaying and the hand-over below, so a playTrack call
			// made from here sees the binding and refreshes directly instead of binding again.
			serviceBound = true;
			updateNowPlaying();

            // This mirrors the Paused branch of AudioServiceReceiver: the time display starts
            // blinking while our playlist is paused.
            if (audioService != null &&
					isPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

            // Runs only if this screen already has a list. An expandable list that arrives later
            // is handed to the service by PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means index and state changes the service
                    // makes are seen directly by this screen and its adapter, with no copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
                }

                // Auto-play must not interrupt other playback: it fires only when the service is
                // stopped, or paused on a different list. Example: reopening the screen while the
                // service is paused on this same list gives false, so nothing restarts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The pending flags are cleared even when canAutoPlay is false, so an auto-play
                // request is tried once per launch and not again on a later connect.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
		}

		// Only the flag is reset; audioService keeps pointing at the old object until onDestroy
		// clears it.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the cache service: on connect it sets the working cache file and starts a
	 * merge load from this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.startLoaderForMerge("Radio100505_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Created during construction on the main thread, so posted runnables run there. It delays
     * dialog changes until after the current onPrepareDialog call or lookup callback has returned.
     */
    private final Handler handler = new Handler();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100505_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * A container color of -1 leaves the controls background alone. applyColorTheme runs either
     * way, and a titleColor of -1 makes it fall back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int containerColor, int titleColor) {
        if (containerColor != -1) {
            toolbarColor = containerColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

	    applyColorTheme(titleColor);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved state, decides whether playback should start by itself,
	 * then gets a playlist one of three ways: ask the manager to load it, build it from resources,
	 * or wait for a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100505_activity_title);

		// The controls stub is replaced by radio_controls. setInflatedId(NO_ID) lets the inflated
		// root keep the id from its own layout, and a null inflate result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already set; updatePlayPauseButtons repeats the
		// same lazy lookup later.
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

		// The adapter is attached later in setupPlaylistView, once a playlist exists;
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}

		// True if the info dialog was showing or a lookup was running at recreation. In either
		// case the playlist load below passes an age of 0 instead of the one-day limit.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			// A parcelled item means a lookup was cut off by recreation; keeping it marks track
			// info as still pending.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restored title text goes straight back into the view so the title does not flash
			// empty.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		// AutoPlayTrack picks a track to start. A launch from a notification suppresses starting
		// the first track, and so does any recreation with saved state.
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Example: a rotation has a saved bundle, so autoStartPending is false and playback is
		// left as it was; a plain fresh launch gives true.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, the choice is made here. Otherwise a load begun
		// by an earlier instance is in flight, and its PLAYLIST_LOADED broadcast delivers the
		// list.
		if (!Radio100505_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100505_track_types,
					R.array.Radio100505_track_files);
			// An expandable list arrives later through PlaylistManagerReceiver, and the refresh
			// action is enabled so the user can force a new expansion.
			if (playlistExpandable) {
				needRefreshAction = true;
				schedulePlaylistLoad(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// A non-expandable list is built at once from the four string arrays, with repeat
				// off and the shuffle mode from getPlaylistMode, then shown.
				Playlist.PlaylistExpander expander;
				Playlist.PlaylistExpander loaded;

				expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio100505/radio_playlist_5";
				loaded = expander.withResources(this,
						R.array.Radio100505_track_files,
						R.array.Radio100505_track_titles,
						R.array.Radio100505_track_descriptions,
						R.array.Radio100505_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				setupPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes the two flags; after recreation the saved values
			// stand. isExpanding means an expansion is running, so the refresh spinner is resumed
			// or queued.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100505_track_types,
						R.array.Radio100505_track_files);
			}
			if (Radio100505_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// -1 tells applyColorTheme to take colors from the toolbar theme; onToolbarSwatchReady may
		// apply a different title color later.
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Share is pinned to the toolbar when shareInMenu is set and removed otherwise. Refresh is
	 * kept only when needRefreshAction is set, and a spinner request stored in
	 * startProgressWhenReady starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shuffle items leave handled false, so the base class also sees them. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding because the expanded list goes
				// through setupPlaylistView, which restores that saved position.
				saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
				break;

            case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
	            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
                if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            handled = true;
                }
				break;

            case R.id.stop:
	            // The service is told to stop through an intent to its own stop action, whatever
	            // list it is playing.
	            if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(),
							null,
							Radio100505.this,
							audioService.getClass());
					startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

			// Share text falls back through three sources: the service's now-playing text followed
			// by a remote item's URI, then this list's current item, then the station name.
			// Example: a remote item with text T gives listening_to formatted with T, then a space
			// and the URI.
			case R.id.share: {
				String message;

				message = "";
				if (audioService != null && audioService.hasTrack()) {
					AudioItem currentItem;
					String currentTitle;

					currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null &&
							currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								currentTitle);
					}

					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem;

					audioItem = playlist.getCurrentItem();
					message = describeNowPlaying(audioItem);
				}

				// The station-name fallback covers the service branch leaving the message empty
				// and the case with no source at all; describeNowPlaying's result is already
				// formatted through listening_to.
				if (message.length() == 0) {
					String stationName = StationNames.getName(this, stationId);
					message = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the row index set by onCreateTrackMenu and the group id picks the action.
	 * Unmatched groups set handled to false and go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int itemId;
		int groupId;
		
		handled = false;
		itemId = item.getItemId();
		if (itemId != -1) {
			Intent cacheIntent;
			Intent controlIntent;
			Intent intent;

			handled = true;
			groupId = item.getGroupId();
			switch (groupId) {
				case ID_TRACK_INFO:
					// Only records the item and opens the progress dialog; onPrepareDialog for
					// that dialog starts the actual lookup.
					if (playlist != null) {
						AudioItem audioItem;
						
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_EXPANDING_PLAYLIST);
						}
					}
					break;
					
				case ID_RINGTONE:
					// Each sound type first needs write-settings access (canWriteSettings), then
					// storage permission; the chain ends in setRingtoneFromTrack. Without
					// write-settings access the settings detour runs first and onActivityResult
					// resumes it.
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
						    requestStoragePermission(ID_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ID_RINGTONE, itemId);
                        }
                    }
					break;
					
				case ID_NOTIFY:
					if (notificationEnabled) {
						if (canWriteSettings()) {
                            requestStoragePermission(ID_NOTIFY, itemId);
                        }
						else {
                            requestWriteSettingsPermission(ID_NOTIFY, itemId);
                        }
					}
					break;
					
				case ID_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
                            requestStoragePermission(ID_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ID_ALARM, itemId);
                        }
					}
					break;

				// Share
				case 4:
					// Share text for one row; describeNowPlaying already includes the title
					// details and a remote URI, and the station name is the fallback.
					if (shareEnabled) {
						String message;
						AudioItem audioItem;

						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								message = describeNowPlaying(audioItem);

								if (message.length() == 0) {
									String stationName = StationNames.getName(this, stationId);
									message = getString(R.string.listening_to, stationName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Download and play when ready
				case 11:
					// Download then play: a PendingIntent to AudioService's PLAY action carries
					// the row index, player type, playlist id, manager prefix, optional title, and
					// a second PendingIntent for the manager's load of PLAYLIST_FILENAME. It is
					// handed to the cache service with autoplay set.
					if (playlist != null) {
						AudioItem audioItem;
						
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode;
							Playlist currentPlaylist;
							String title;
							Intent playIntent, loadIntent;
							PendingIntent autoplayIntent;

							// Each PendingIntent gets its own request code from IdGenerator;
							// extras do not count when the system compares PendingIntents, so
							// equal intents with equal codes would be merged.
							requestCode = IdGenerator.next();
							currentPlaylist = playlist;
							title = audioItem.title;
							playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
									Radio100505_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", title);
							}

							loadIntent = Radio100505_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(),
											loadIntent,
											0));

							autoplayIntent = PendingIntent.getService(this,
									requestCode,
									playIntent,
									0);
							if (autoplayIntent != null) {
								// With the cache service bound the request is a direct call;
								// otherwise the same request goes as a DOWNLOAD intent that starts
								// the service.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri,
											false, true, autoplayIntent);
								}
								else {
									cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only
				case 12:
					// Download only, with no autoplay; live streams and items that are not
					// downloadable are skipped.
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								audioCacheService.downloadFileDefault(audioItem.uri);
							}
						}
					}
					break;

				// Cancel download
				case 13:
                    // Cancelling works only through a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem;

						audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
					break;

				// Play
				case 14:
				case 15:
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause
				case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds, so the menu on any other row does nothing.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						controlIntent = new Intent(audioService.getPauseAction(),
								null,
								Radio100505.this,
								audioService.getClass());
						startService(controlIntent);
                    }
					break;

				// Stop
				case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						controlIntent = new Intent(audioService.getStopAction(),
								null,
								Radio100505.this,
								audioService.getClass());
						startService(controlIntent);
                    }
					break;

				// Clear from cache
                case 18:
                    // For the service's current track the player is released before its cache size
                    // is set to 0; any other row only needs the bound cache service. The list
                    // redraws only if something was cleared.
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                            }
                            cleared = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

				// Delete cached file
                case 19:
                    // Deletion goes straight to a bound cache service, or as a DELETE intent that
                    // starts it.
                    if (playlist != null) {
                        AudioItem audioItem;

						audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }

                    break;

				default:
					handled = false;
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its text fields and scroll view later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

		        dialog = new AlertDialog.Builder(this)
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
					
			case DIALOG_EXPANDING_PLAYLIST:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling drops the running task and its item and removes the
							// dialog so it is rebuilt fresh next time; with no task running the
							// dialog just closes.
							if (trackInfoTask != null) {
								// This will cause the onPostExecute method in the task to not be called
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								
								removeDialog(DIALOG_EXPANDING_PLAYLIST);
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

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo
	 * strings into the views; for the progress dialog it starts the lookup for trackInfoItem.
	 */
	@Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
                // Each optional field shows its heading, divider line and text only when its
                // string is non-empty, otherwise all three are GONE; views missing from the layout
                // are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the text's
                                // height is known. It restores trackInfoScrollY, which is 0 for a
                                // fresh lookup and the saved offset after rotation.
                                scrollView.post(new Runnable() {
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
                break;

            // Live streams go through StreamInfoTask unless their URL is the one held in lastHtml.
            // Other items read tags with AssetInfoTask for packaged assets or RemoteInfoTask
            // otherwise.
            case DIALOG_EXPANDING_PLAYLIST: {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
					final AudioItem trackItem = audioItem;

					if (audioItem.type.isLiveStream()) {
						// Example: after an earlier lookup of this URL reported error -1,
						// isNewHtml is false and the dialog opens at once with TrackInfo2.empty().
						if (isNewHtml(audioItem.uri)) {
	                        trackInfoItem = audioItem;

							StreamInfoTask infoTask;
							
							infoTask = new StreamInfoTask(new StreamInfoTask.LookupListener() {
								@Override
								public void onError(String url, int code) {
									// Only error codes -3 and -1 record the URL in lastHtml; other
									// codes leave it unchanged.
									if (code == -3 || code == -1) {
										lastHtml = url;
									}
								}

								@Override
								public void onResult(TrackInfo2 info) {
									TrackInfo2 trackInfo;
									
									try {
										trackInfo = info;
									}
									catch (ClassCastException cce) {
										trackInfo = null;
									}
									
									showTrackInfo(trackItem, trackInfo);
								}
							});
							trackInfoTask = infoTask;
							
							infoTask.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else {
	                    trackInfoItem = audioItem;

						TrackInfoTask infoTask;

						// On a result it clears the task and item, closes the progress dialog and
						// fills the fields. A null info leaves artist, album and year empty, and
						// the shoutcast field is always empty for files.
						final TrackInfoCallback listener =
								new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_EXPANDING_PLAYLIST);
									trackInfoTitle = trackItem.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
						};

						if (audioItem.isAsset()) {
							infoTask = new AssetInfoTask(listener);
							trackInfoTask = infoTask;

							try {
								String filename;
								String path;
								AssetFileDescriptor descriptor;
								AssetManager am;

								filename = audioItem.uri;

								path = filename;
								// Asset paths are relative to the playlist folder, or to
								// "Radio100505/radio_playlist_5" when there is no playlist.
								// Example: folder "a" and uri "b.mp3" open "a/b.mp3"; an empty
								// folder opens "b.mp3".
								String folder = (playlist != null) ? playlist.folder : "Radio100505/radio_playlist_5";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								am = getAssets();
								descriptor = am.openFd(path);
								infoTask.execute(descriptor);
							}
							catch (IOException e) {
								// When the asset cannot be opened, the dialog change is posted to
								// run after this onPrepareDialog call returns; the user then sees
								// the title and description with no tag details.
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_EXPANDING_PLAYLIST);
												showTrackInfo(trackItem, TrackInfo2.empty());
											}
										});
								}
							}
						}
						else {
							infoTask = new RemoteInfoTask(listener);
							trackInfoTask = infoTask;

							infoTask.execute(audioItem.uri);
						}
					}
				}
				else {
					// With no item to look up, the progress dialog gives way to an error toast.
					if (handler != null) {
						handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_EXPANDING_PLAYLIST);
									Toast.makeText(Radio100505.this, R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;
            }
		}
	}

    /**
     * Binds the service once, registers the three local receivers (each only if not already
     * registered), then refreshes the now-playing display. Each step is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type ride along in the bind intent.
		if (!serviceBound && !serviceBinding) {
			Intent intent;
			
			serviceBinding = true;
			intent = new Intent("com.ixlevan.usaindiana.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio100505.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio100505.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

	/**
	 * Returning from stopped, an expandable list is resynced: status EXPANDED triggers a fresh
	 * expansion, SAVED reloads the file with the one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
            PlaylistStatus status;

			AdManager.refresh();

            status = Radio100505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so the next setupPlaylistView can restore
		// it.
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A lookup in progress is parcelled so onCreate can treat track info as pending.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastHtml);

		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
	 * and unregisters what onStart set up, stops the blink with the time left visible, and drops
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio100505_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

		if (serviceBound) {
			// Unbinding only ends this screen's connection; playback requested through
			// startService intents is not stopped by it.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Clearing these makes setTrackTitle and the Stopped handler look the views up again;
        // updateNowPlaying also takes the title from the service when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
	}

    /**
     * Cancelling the lookup before super.onDestroy keeps its result from touching dialogs of a
     * finished activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

		trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}
	
    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. The
     * result code is ignored and canWriteSettings is checked again: if access is now granted and a
     * request is pending, the chain moves on to storage permission; otherwise the pending request
     * is dropped.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrack != -1) {
                        requestStoragePermission(permissionType, permissionTrack);
                    }
                }
                else {
					permissionType = -1;
					permissionTrack = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The request code is the sound group id, mapped here to its RingtoneManager type; a denial or
	 * an empty result does nothing. The pending fields are reset on every path, including codes
	 * passed to the base class.
	 */
	@Override 
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ID_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            case ID_NOTIFY:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ID_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		permissionType = -1;
		permissionTrack = -1;
	}

    /**
     * Each entry carries the row position as item id and its action as group id, the pair
     * onContextItemSelected decodes. An invalid position builds no menu, and the ringtone entry
     * also requires a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		if (ringtoneEnabled && hasPhoneService()) {
            menu.add(ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ID_NOTIFY, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
		if (alarmEnabled) {
            menu.add(ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. It runs while this list is
     * paused and is stopped, with the view forced visible, on play, stop, prepare and in onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
	private boolean timeVisible = false;

    /**
     * Reads the service position, shows it on the seek bar and time view, and posts itself again
     * after 1000 ms only while the service is playing, so the loop ends by itself when playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
				if (seekBar != null) {
					int position, seconds;
					position = audioService.getPosition();
					if (position != -1) {
						seconds = position;
						seekBar.setProgress(seconds);
						setTimeText(TimeFormatter.format(seconds));
					} else {
						seconds = 0;
						seekBar.setProgress(seconds);
						setTimeText("0:00");
					}

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
					int position, seconds;
					position = audioService.getPosition();
					if (position != -1) {
						seconds = position;
						setTimeText(TimeFormatter.format(seconds));
					} else {
						seconds = 0;
						setTimeText("0:00");
					}

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Attaches or updates the adapter, restores the scroll position, then handles a pending
     * auto-play with the same rule as onServiceConnected. It runs whenever a playlist becomes
     * available, whether built in onCreate or delivered by the manager.
     */
    private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio100505));
        }
        else {
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        restoreListPosition();

		if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist;

            // Auto-play starts only if the service is stopped, or paused on a different list; the
            // index is consumed either way.
            if (autoPlayIndex >= 0) {
                isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoStartPending) {
                isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached after both auto-play branches, so a pending auto-start is cleared whether or
            // not it could play.
            autoStartPending = false;
        }
    }

	// Brings the service's playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The new list inherits the service's position. If the service's list is a different
		// object that isSamePlaylist matches, the current index is found in the new list, the
		// playback state is copied, and the new list replaces the service's. A service holding an
		// unrelated list is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist;

			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					int index;

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					index = servicePlaylist.getCurrentIndex();
					// The service's stored index is kept only when its item is the service's
					// current item; otherwise the item is searched in the new list, then its URI.
					// Example: stored index 4 holds another item, the current item sits at row 6
					// of the new list, so index becomes 6.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem;

						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// A search that finds nothing leaves -1, and the new list's current index is
					// then left as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
	 * ringtones a phone radio; each failure shows a toast. Success hands the item, folder and
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int itemIndex, int requestId) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(requestId)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem;
			
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}
			else {
				audioItem = null;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(requestId)),
						Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() &&
						requestId == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent;
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", requestId);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Buttons reach the service through start-service intents. Prev and next move the service only
	 * while it holds this list; otherwise they just move this list's current index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View v) {
        if (v == null) {
            return;
        }

		switch (v.getId()) {
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
                break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode;

                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
                // playlist getRepeatMode gives OFF, so the first tap selects ONE_TRACK.
                mode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }

			case R.id.prev:
                if (isPlaylistPlaying()) {
					Intent intent;

					intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

            case R.id.next:
                if (isPlaylistPlaying()) {
					Intent intent;

                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
                break;

            case R.id.play:
                // Play hands this screen's list to the service first, then starts its current
                // index, or 0 with no playlist; without a bound service the tap does nothing.
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
		}
	}

    /**
     * Registered in onStart for both ringtone service actions; both are matched and neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is dropped unless the service holds this screen's list, so playback of
	 * another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean isCurrentPlaylist;
			
			action = intent.getAction();
			isCurrentPlaylist = isPlaylistPlaying();
			
            if (!isCurrentPlaylist) {
                return;
            }
			
			if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
				String playState;

				playState = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
				// valueOf needs the STATE extra to hold an exact PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(playState)) {
					case Playing:
						updateNowPlaying();
		                updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						// Preparing shows the pause button and a reset, steady time.
						break;
						
					case Paused:
		                updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
						break;
						
					// Stopping resets the seek bar and time to zero, stops the blink, and blanks
					// the title unless it already reads no_track.
					case Stopped:
		                if (seekBar == null) {
		                    seekBar = (SeekBar)findViewById(R.id.seekbar);
		                }
		                if (seekBar != null) {
		                    seekBar.setProgress(0);
		                }
	                    setTimeText("0:00");
		                updatePlayPauseButtons(false);
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
								!statusText.equals(
									getString(R.string.no_track))) {
							setTrackTitle("");
                        }
						break;
						
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
		                updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Any state change redraws the whole list so each row's state display follows the
				// service.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position;
					position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position;
					position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText;
				
				nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text is shown
				// blank unless the title already reads no_track.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
                else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
                
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
				String errorMessage;
				
				errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
				// An error with no message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		} 
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current list with repeat and shuffle reapplied,
	 * sync it into the service and refresh the view; only LOADED saves again and restarts the
	 * pause blink, and only EXPANDED stops the spinner. NOT_LOADED falls back to expansion; ERROR
	 * with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean updateService;

			action = intent.getAction();
			updateService = true;
			if ("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				// updateService is decided before playlist is replaced, by comparing the service's
				// list with the old one; a service holding some other list keeps it.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio100505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					// Saving right after a load republishes the list through setCurrentPlaylist
					// and writes PLAYLIST_FILENAME with the modes just applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist expandedPlaylist;

				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				expandedPlaylist = Radio100505_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.usaindiana.Radio100505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;

				// The status extra must hold an exact PlaylistStatus name for valueOf; a missing
				// status is ignored.
				status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }

	/**
	 * Applies only while the service holds this list. The title is taken from the service only
	 * when trackTitleView is not cached yet; broadcasts keep it current otherwise. Callbacks are
	 * removed before posting so repeated calls keep a single progress loop.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				int position;

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Example: service playing another list gives playing false even with a true argument, so
		// the play button shows and pause hides.
		boolean playing = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String s) {
        if (currentTimeView == null) {
		    currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

    /**
     * A titleColor of -1 takes the toolbar theme's primary color when the theme resolves, else
     * keeps the previous color. secondaryColor is the theme accent derived from it. Play, pause,
     * stop, title and time are all tinted with primaryColor.
     */
    private void applyColorTheme(int titleColor) {
        int themeId;

        if (titleColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = titleColor;
        }

        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
        imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Publishes a fresh list carrying this screen's key and modes to the manager, then asks the
     * manager service to expand the four track arrays and save the result to PLAYLIST_FILENAME.
     * The result arrives as PLAYLIST_EXPANDED; the spinner starts now and stops on EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.ixlevan.usaindiana.Radio100505.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100505_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100505/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The EXPANDED handler reads getCurrentPlaylist, so this list is set before the intent is
        // sent.
        Radio100505_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100505_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100505_track_titles);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100505_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100505_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given age; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void schedulePlaylistLoad(long requestedAge) {
		Intent intent;

		intent = new Intent("com.ixlevan.usaindiana.Radio100505.PlaylistManager.action.LOAD",
				null,
				this,
				Radio100505_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
				requestedAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.ixlevan.usaindiana.Radio100505.PlaylistManager.action.SAVE",
				null,
				this,
				Radio100505_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The SAVE intent names only the file, so the list to save is published through
		// setCurrentPlaylist just before it.
		Radio100505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the index, hands the list to the service with auto-play off and sends PLAY for that
	 * position. It plays only if the adapter returns an item for the position and the service is
	 * bound.
	 */
	private void playTrack(int position) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = (adapter != null) ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			Intent intent;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updateNowPlaying take the new title from the
			// service.
			trackTitleView = null;

			// If not yet bound, the same intent is used to bind; otherwise the display refreshes
			// at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
		String label;
		
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			
		return label;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Write-settings access is a runtime grant from Android 6 on; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Null is never new; any other URL is new unless it equals lastHtml.
     */
    private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastHtml);
    }

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the pending request, then asks for storage permission with the sound type as request
     * code, first through a rationale dialog when Android suggests one. If already granted, it
     * sets the sound at once and clears the pending fields.
     */
    private void requestStoragePermission(int type, int trackNum) {
        permissionType = type;
        permissionTrack = trackNum;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio100505.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionType);
										break;
											
									default:
										permissionType = -1;
										permissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionType = -1;
								permissionTrack = -1;
							}
						});
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
                case ID_ALARM:
                    setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_ALARM);
                    break;

                case ID_NOTIFY:
                    setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ID_RINGTONE:
                    setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

			permissionType = -1;
			permissionTrack = -1;
        }
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, and
     * onActivityResult resumes from there. Any other button or cancelling the dialog drops the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackNum) {
		permissionType = type;
		permissionTrack = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;
                                intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:" +
                                        "com.ixlevan.usaindiana"));
                                startActivityForResult(intent, 50);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionType = -1;
								permissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionTrack = -1;
					}
				});
    }

	/**
	 * Background pass that reconciles each playlist URI's cache record with the files on disk and
	 * the service's play state, returning true when any record changed so onPostExecute redraws
	 * the list. It works through the activity field, which must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
		Radio100505 activity;
		
		@Override
		protected Boolean doInBackground(Object... args) {
			Boolean changed;
			
			changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled, downloadEnabled;
				
				cacheEnabled = CachePrefs.isCacheEnabled();
				downloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist;

                    isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                            (isCurrentPlaylist) ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            CacheItem.CacheState status;
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // A pinned record stays pinned only if caching is on and its file
                                // exists; otherwise the pin is cleared. A DOWNLOADED record whose
                                // file exists gets pinned, and without a file it falls back to
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled ||
                                            !(activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.audioCacheService.getCacheFilePath(
                                                                    cacheItem.fileName)).exists())) {
												activity.audioCacheService.setCacheItemFlag(uri,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getCacheFilePath(
                                                            cacheItem.fileName)).exists()) {
												activity.audioCacheService.setCacheItemFlag(uri,
                                                        true);
                                    } else {
												activity.audioCacheService.setCacheItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

								status = cacheItem.state;
                                // Queued records are downloaded now when auto-download is on and
                                // the item allows it; PLAYING or STREAMING records that are not
                                // the service's current item become STOPPED.
                                if (downloadEnabled &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFileDefault(audioItem.uri);
                                    }
                                } else if (
                                        status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
                                }
                            }

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged when stopped.
							if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setCacheItemStatus(
                                                uri,
                                                status);
                                        changed = true;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setCacheItemStatus(
                                                uri,
                                                status);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setCacheItemStatus(
                                            uri,
                                            status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and downloaded checks run; no play states are
                    // written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isCacheItemAvailable(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled ||
                                            !(activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.audioCacheService.getCacheFilePath(
                                                                    cacheItem.fileName)).exists())) {
												activity.audioCacheService.setCacheItemFlag(uri,
                                                        false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getCacheFilePath(
                                                            cacheItem.fileName)).exists()) {
												activity.audioCacheService.setCacheItemFlag(uri,
                                                        true);
                                    } else {
												activity.audioCacheService.setCacheItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
			}
			else if (activity.playlist != null) {
			}
			
			return changed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task skips the redraw.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter;
					
			        adapter = activity.recyclerView.getAdapter();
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
	 * Writes the mode to this list, to the service's list and to the preferences file, then shows
	 * the message if given; menu calls pass null and show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
         	servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
        if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

        sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, on this list and in the preferences file, then shows the
     * message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        if (audioService != null) {
			audioService.setRepeatMode(repeat);
        }

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

        sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                String repeatMode;

                repeatMode = repeat.name();

                editor.putString(SHARED_PREF_PLAYBACK_REPEAT_MODE, repeatMode);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, with no parentheses when none
	 * exist, appends the URI for remote items, or uses the URI alone when there is no title;
	 * listening_to wraps the result. Example: no artist, album "LP", year "Y" gives "Song (LP,
	 * Y)".
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String content;

		content = "";
		if (audioItem != null) {
			String title, artist, album, year;

			title = audioItem.title;
			if (title != null && title.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;

				if ((artist != null && artist.length() > 0) ||
						(album != null && album.length() > 0) ||
						(year != null && year.length() > 0)) {
					boolean hasArtist, hasAlbum, hasYear;

					hasArtist = artist != null && artist.length() > 0;
					hasAlbum = album != null && album.length() > 0;
					hasYear = year != null && year.length() > 0;

					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				content = title;
			}
			else {
				String url;

				url = audioItem.uri;
				if (url != null && url.length() > 0) {
					content = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, content);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True whenever the service holds a list matching this one, paused or stopped included;
	 * callers check the playback state separately.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Takes the mode from this list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else  {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Lists this screen adopts from the manager are always given repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

	private void showToast(String message) {
		// Empty or null messages show nothing; the Toast is created once and reused.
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

	private static boolean isExternalStorageMounted() {
		String state;
		
		// Setting a sound needs external storage; only the MEDIA_MOUNTED state counts.
		state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * playback state name and current index, in the activity's private preferences.
	 */
	private void saveListPosition() {
		int position;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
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
	 * Scrolls to the saved row, or row 0 if nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPos;
			listPos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPos);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
        TelephonyManager tm;
        
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to start.
     */
    private void startRefreshProgress() {
        boolean started = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			started = true;
		}

		startProgressWhenReady = !started;
    }

    /**
     * Collapsing the action view ends the spinner, and any queued request is cleared too.
     */
    private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

        startProgressWhenReady = false;
	}

	/**
	 * Clears the lookup state at once, then on the handler closes the progress dialog and fills
	 * the info fields. With stream info the title gains the current song after a blank line, and
	 * the shoutcast field lists status, listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_EXPANDING_PLAYLIST);

						String title;
						String separator;
						String description;

						separator = System.getProperty("line.separator");

						// Comparison is by identity with TrackInfo2.empty(); that object or null
						// shows only the item's title and description.
						if (info != null && info != TrackInfo2.empty()) {
							description = info.getSongTitle();

							title = audioItem.title;
							if (description.length() > 0) {
								title += separator + separator + description;
							}

							description = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
									getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
									getString(R.string.metadata_bitrate, info.bitrate);
						}
						else {
							title = audioItem.title;
							description = "";
						}
						trackInfoTitle = title;
						trackInfoShoutcast = description;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewHtml(audioItem.uri);
					}
				});
		}
	}
}
