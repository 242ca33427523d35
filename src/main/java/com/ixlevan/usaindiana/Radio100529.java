/*
 * Runs a radio screen that shows a playlist of audio items in a RecyclerView and plays them
 * through a bound AudioService. The playlist is either built in place from resource arrays or
 * loaded, expanded and saved by Radio100529_PlaylistManager. The manager's results come back as
 * local broadcasts to PlaylistManagerReceiver, which installs the new playlist and reconciles it
 * with the one the service holds. Service state, position and now-playing text arrive through
 * AudioServiceReceiver and drive the play/pause buttons, the title line and the elapsed-time
 * display. onStart binds the service and registers the receivers, and onStop undoes both.
 * Long-press menu actions cover downloads, sharing, a track-info dialog filled by background
 * lookup tasks, and setting a track as a ringtone after a write-settings step and a
 * storage-permission step.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class Radio100529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

	private static boolean enabled = true;
    
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Toolbar background colour last received in onToolbarSwatchReady; it is applied to the
     * music_controls view.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the instance state, reapplied in onCreate, and compared with the no_track string
     * before the title is blanked on a stop.
     */
    private String statusText;
    
    /**
     * Set in playbackConnection.onServiceConnected from the binder's serviceReference and cleared
     * in onDestroy. The value can be null even after binding, so every use is guarded.
     */
    private AudioService audioService;

	/**
	 * Set when cacheConnection connects. The download and delete menu actions fall back to
	 * startService intents aimed at AudioCacheService while this is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Cleared together with cacheBound when the cache service disconnects.
	 */
	private ServiceHolder cacheRequest;
	
	/**
	 * Receivers are registered in onStart only while their field is null, and are unregistered and
	 * nulled in onStop. Each one is therefore registered at most once per start/stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcast manager set first in onCreate, because onStart registers all three receivers
	 * with it.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

	private boolean cacheBound;
    
	/**
	 * Root view of the track-info dialog, inflated when dialog 2 is created. onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are set by showTrackInfo or the TrackInfoCallback
	 * and saved and restored with the instance state, so the dialog can be refilled after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose track info is being fetched while the progress dialog (id 3) is up. It is saved
	 * as a parcelable, so a recreated activity knows a fetch was under way. A null value when
	 * dialog 3 is prepared is treated as a cancelled fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose info lookup last failed with error code -3 or -1. It is written from the
	 * StreamInfoTask error callback, hence volatile. isNewBadUrl checks it so the same URL is not
	 * looked up again.
	 */
	volatile String lastBadUrl;
	
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds only when
	 * serviceBound is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

    /**
     * Accent and foreground colours start at this value and are replaced by applyThemeColors,
     * which onCreate calls.
     */
    private int themeAccentColor = 0xDFFFFFFF;
    
	private int themeColor = 0xDFFFFFFF;
	
    /**
     * Flags that gate the long-press menu entries in onCreateTrackMenu and the matching actions in
     * onContextItemSelected. As initialised, ringtone, notification and alarm start off, and share
     * starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    
	/**
	 * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean	showingTrackInfo;

	/**
	 * Blink phase of the elapsed-time view; each blinker tick flips it.
	 */
	private boolean timeBlinkOn = false;

    /**
     * Handler created with the activity, so it posts to the main thread's looper. Lookup callbacks
     * use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built locally in onCreate. It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay of the first track is allowed only on a fresh launch that did not come from a
     * notification. It is cleared after the first chance to autoplay.
     */
    private boolean autoPlayOnStart;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index requested through the "AutoPlayTrack" intent extra. It is consumed once and
     * reset to -1 by onServiceConnected or refreshPlaylistView, whichever runs with a service and
     * a playlist first.
     */
    private int autoPlayTrackIndex = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item that hosts the progress spinner. It is null until the menu is created and
     * whenever the refresh action is removed; startRefreshSpinner copes with null by deferring
     * through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own playlist. It can be replaced by the service's instance on connect or by
     * the manager's playlist from a broadcast.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station index, -1 until onCreate resolves it through StationNames; the share actions use it
     * as a fallback.
     */
    int stationIndex = -1;

    // Ringtone request waiting for a permission: request code and track index
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no ringtone request is waiting. The pair is reset
     * whenever a request finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type, read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker accepts this activity under the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    //.....................................................................
    // Activity Events
    //.....................................................................
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio100529_activity_title);
        
		// Swaps the stub's layout for radio_controls before inflating it. Setting NO_ID as the
		// inflated id makes the inflated root keep the id from its own layout. The stub is hidden
		// only if inflation gives back null.
		ViewStub inflatableStub = (ViewStub)findViewById(R.id.music_controls);    
		if (inflatableStub != null) {
			inflatableStub.setLayoutResource(R.layout.radio_controls);
			inflatableStub.setInflatedId(View.NO_ID);
			View inflated = inflatableStub.inflate();
			if (inflated == null) {
				inflatableStub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not yet cached, and is wired to this activity only if
		// the layout has it; onClick dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
			
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes never resize the list itself, so it
		// can skip a full relayout on each change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station is resolved only once per instance.
		if (stationIndex == -1) {
			stationIndex = StationNames.getStationId(this);
		}
		
		// True when the track-info dialog was showing, or a fetch was pending, at the time the
		// state was saved. Either case makes onCreate ask for a playlist load with max age 0
		// instead of one day.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// A non-null pending item means a lookup was under way before recreation, so the saved
			// state counts as getting track info.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			// Restores the last title text and writes it straight into the title view.
			statusText =  savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Refresh spinner state carried over so onCreateOptionsMenu can restart the spinner
			// and keep the refresh item.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

    	Intent intent = getIntent();
        boolean fromNotification = false;
    	if (intent != null) {
    		// The AutoPlayTrack extra defaults to -1, meaning no requested track; a true
    		// fromNotification extra suppresses first-track autoplay.
    		autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
        // Only autoplay the first track automatically the first time
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is idle, the activity decides itself how to get the playlist. If the
        // manager is busy, its outcome arrives later as a broadcast, and only a fresh launch
        // recomputes whether the playlist is expandable.
        if (!Radio100529_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100529_track_types, R.array.Radio100529_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the saved JSON with a one-day maximum age
                // (86,400,000 ms). The age is 0 when the activity is recreated with the track-info
                // dialog showing or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and folder match the ones used in expandPlaylist and in the asset path
                // fallback in onPrepareDialog.
                expander.key = "Radio100529/radio_playlist_29";
                expander = expander.withResources(this, R.array.Radio100529_track_files, R.array.Radio100529_track_titles, R.array.Radio100529_track_descriptions, R.array.Radio100529_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                // The locally built playlist is shown at once; refreshPlaylistView also runs the
                // autoplay check if the service is already bound.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100529_track_types, R.array.Radio100529_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager expansion still running from before recreation puts the spinner back.
            if (Radio100529_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this,container);
		
		// The window manager's default display supplies the rotation stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 makes applyThemeColors take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed.
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private void restoreScrollPosition() {
    	// getPreferences(0) opens this activity's private preferences file. A missing listIndex
    	// scrolls to row 0.
    	SharedPreferences prefs = getPreferences(0);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (this.layoutManager != null) {
    			this.layoutManager.scrollToPosition(listIndex);
    		}
    	}
    }

    private void saveScrollPosition() {
    	if (layoutManager != null) {
    		// Uses the first fully visible row. When no row is fully visible the call gives -1,
    		// which is stored as 0.
    		int first = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (first == -1) {
    			first = 0;
    		}
    		SharedPreferences prefs = getPreferences(0);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // Stores the playback state name and current index with the scroll
                        // position; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
    				editor.commit();
    			}
    		}
    	}
    }
    
    @Override
	public void onStart() {
		super.onStart();
        
        // The player type is re-read each start so a preference change takes effect when the
        // screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind again. BIND_AUTO_CREATE creates the service if it is not
			// already running, and the START intent carries player type 3.
			serviceBinding = true;
            Intent startServiceIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Subscribes to the service's state, now-playing text, position, track and error
        // broadcasts; AudioServiceReceiver ignores all of them unless the service is playing this
        // playlist.
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

	    if (ringtoneReceiver == null) {
            // Ringtone results come back as RINGTONE_SET or ERROR broadcasts from
            // SetRingtoneService.
            IntentFilter receiverFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            // Covers every outcome of the manager's load, save and expand requests, which
            // PlaylistManagerReceiver handles.
            IntentFilter receiverFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Does nothing while audioService is null, as on the first start before the connection
        // arrives; onServiceConnected repeats the call.
        updatePlaybackUi();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown, the share item is forced onto the action bar with the share icon;
        // otherwise it is taken out of the menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for manager-backed playlists. A spinner requested before
        // the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
    	// Saves the list position and the playback snapshot every time the screen loses focus.
    	saveScrollPosition();
		configurationChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to an expandable playlist, the manager's status decides the next step.
		// EXPANDED asks for a new expansion, SAVED reloads the JSON with a one-day maximum age,
		// and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
            PlaylistStatus status = Radio100529_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

    private SharedPreferences getAudioPreferences() {
        // Shared private preferences that hold PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode priority: the activity's playlist, then the service's current mode, then
        // SEQUENTIAL when neither is available.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON file if it is no older than
        // maxAgeMillis. The receiver handles PLAYLIST_LOADED by installing the result and
        // PLAYLIST_NOT_LOADED by falling back to expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100529.PlaylistManager.action.LOAD", null,
                this, Radio100529_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100529_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100529_PlaylistManager.class);
        // Builds a template playlist without track resources; the resource array ids travel as
        // intent extras instead. The template is handed over through the manager's static current
        // playlist before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100529/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // Pass the template playlist to the playlist manager to be expanded
        Radio100529_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100529_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100529_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100529_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100529_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100529_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshSpinner();
    }

    @Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved only while the playlist is expandable and the manager is neither
		// saving nor expanding.
		if (playlistExpandable && !Radio100529_PlaylistManager.isSavingOrExpanding(this)) {
            // Writes the current playlist to Radio100529_playlist.json through the manager.
            savePlaylist();
        }
		
		if (cacheUpdateTask != null) {
			// Cancels the cache reconciliation so it does not outlive the visible screen.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}	
	    
		if (serviceBound) {
			// Unbinding clears both flags, so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

        // Stops any blinking and leaves the time visible, then drops pending progress updates
        // posted on the time view.
        showCurrentTime();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes setTrackTitle and the state handler look them up again.
        // updatePlaybackUi also reloads the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses any spinner so it is not left running on the next start.
        stopRefreshSpinner();
	}

    @Override
    public void onDestroy() {
        // Cancels the track-info lookup and drops the pending item and the service reference
        // before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to the label used in toasts. Any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Counts a missing TelephonyManager as a phone. It gives false only when the device
        // reports PHONE_TYPE_NONE.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int type) {
        // Checks run in this order: storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and a phone present when the type is a ringtone. Each failure
        // shows a long toast. When all pass, SetRingtoneService gets the item, the playlist folder
        // and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs the system-settings write grant; earlier releases grant it
        // with the install.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stores the request so onActivityResult can continue it. The type here is the 1, 2 or 3
        // code, not a RingtoneManager constant.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog wires this listener to both OK and Cancel. Only
                // BUTTON_POSITIVE opens the system page for this package with request code 50, and
                // any other button clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap also drops the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void setTrackTitle(String text) {
		
		// Stored before the view lookup, so the text survives when the title view is absent.
		statusText = text;
		
    	if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if (requestCode == 50) {
            // If the grant is now present and a request is still pending, the flow moves on to the
            // storage permission step. A refusal drops the request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    private void requestRingtonePermission(int type, int index) {
        // Re-stored because this step is also reached from onActivityResult and from the
        // long-press menu.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the request goes to the system dialog. The ringtone code
        // is used as the permission request code, so onRequestPermissionsResult can tell which
        // type to set. A rationale dialog is shown first when Android asks for one.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which still equals the
                                // type unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio100529.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound
            switch (type) {
                case 1:
                    // Request code 3 maps to TYPE_ALARM, whose constant value is 4, so the codes
                    // are not the RingtoneManager values themselves.
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }
            // With the permission already held, the request completes here and nothing stays
            // pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. An empty result array, as for an
        // interrupted request, counts as a denial. For example, code 2 with a granted result sets
        // the track at pendingTrackIndex as the notification sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //.....................................................................
    // End Activity Events
    //.....................................................................

    private void updatePlayPauseButtons(boolean playing) {
    	boolean playingOrPreparing;
    	// Pause shows only when the caller reports playing and the service holds this activity's
    	// playlist; in every other case play shows. Exactly one of the two buttons is visible when
    	// both exist.
    	playingOrPreparing = playing  && isPlaybackActive();
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playingOrPreparing) {
            	playButton.setVisibility(View.GONE);
        	} else {
            	playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playingOrPreparing) {
            	pauseButton.setVisibility(View.VISIBLE);
        	} else {
            	pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    @Override
    public final void onItemClick(int position) {
    	
    	// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    	if (position < 0) {
    		return;
    	}
    	playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
    	
    	if (playlist != null) {
    		// Moves the playlist cursor first, so the playlist handed to the service already
    		// points at the chosen track.
    		playlist.setCurrentIndex(position);
    	}
    	
		PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if (ad != null) {
    		item = ad.getItem(position);
    	}
    	// Nothing is sent unless the adapter has an item at that position and the service is
    	// connected.
    	if (item != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
	        audioService.setAutoPlay(false);   // prevent double starting
	        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
	        // The play action intent carries the track index; the service is started so playback
	        // continues after this screen unbinds.
	        startService(playIntent);
	
	        // Clearing the cached title view makes updatePlaybackUi reload the now-playing text
	        // for the new track.
	        trackTitleView = null;
	        // If the service is still unbound, the same intent is used to bind; otherwise the UI
	        // refreshes at once.
	        if (serviceBound == false) {
	        	serviceBinding = true;
	        	bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	updatePlaybackUi();
	        }
    	}
    }

    /**
	 * Callback method defined in PlaylistAdapter for showing a context (long press) menu
	 *
	 * @param menu The menu to populate
	 * @param index The item position on which the menu was opened
	*/
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id and the action as its group id, which
        // onContextItemSelected reads back. Invalid indexes get no menu.
        if (playlist != null && playlist.isValidIndex(index)) {
		    AudioItem item = playlist.getItem(index);
		    if (item != null) {
		    	menu.setHeaderTitle(item.title);
		    	menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		    } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    // The ringtone entry also needs a phone, matching the check setRingtone makes later.
		    if (ringtoneEnabled && isPhoneAvailable()) {
		    	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationEnabled) {
		    	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmEnabled) {
		    	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (shareEnabled) {
		    	menu.add(4, index, 0, R.string.audio_context_menu_share);
		    }
        }
	}

	//.....................................................................

	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	
        	// Reschedules itself once a second only while the service reports playing, so it stops
        	// on its own after a pause or stop. It posts on the seek bar when present, otherwise
        	// on the time view. A position of -1 is shown as 0:00, and setProgress clamps the
        	// negative value to 0.
        	if (audioService != null) {
            	if (seekBar != null) {
    	            int pos = audioService.getPosition();
    	            if (pos != -1) {
    	            	seekBar.setProgress(pos);
    	                setCurrentTimeText(TimeFormatter.format(pos));
    	            } else {
    	            	seekBar.setProgress(pos);
    	                setCurrentTimeText("0:00");
    	            }
    	            if (audioService.isPlaying()) {
    	                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
    	            }	
            	} else {
    	            int pos = audioService.getPosition();
    	            if (pos != -1) {
    	                setCurrentTimeText(TimeFormatter.format(pos));
    	            } else {
    	                setCurrentTimeText("0:00");
    	            }
    	            if (audioService.isPlaying()) {
        	            currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        	        }
            	}
        	}
        }
    };
    
    //.....................................................................

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this activity's playlist, so
            // events from another playlist leave this screen untouched.
            if (!isPlaybackActive()) {
            	return;
            }
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
					case Preparing:
		            	// Preparing pulls the new title from the service, shows pause and a steady
		            	// time, and resets the progress to 0:00.
		            	if (audioService != null) {
		    				setTrackTitle(audioService.getNowPlayingText());
		            	}
		                updatePlayPauseButtons(true);
		                showCurrentTime();
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
	                	setCurrentTimeText("0:00");
		                break;
					case Stopped:
		            	if (seekBar == null) {
		            		seekBar = (SeekBar) findViewById(R.id.seekbar);
		            	}                
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
	                	setCurrentTimeText("0:00");
		                updatePlayPauseButtons(false);
		                showCurrentTime();
		                // The title is blanked on stop unless it already shows the no_track text,
		                // so that message stays visible.
		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        	                setTrackTitle("");
		                }
		                break;
					case Playing:
						// Playing goes through updatePlaybackUi, which restarts the once-a-second
						// progress updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
		                showCurrentTime();
		                break;
					case Paused:  
		                updatePlayPauseButtons(false);
		                // Paused leaves the time visible but blinking until playback resumes or
		                // stops.
		                blinkCurrentTime();
		                break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators match the new
				// state.
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
            } else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
                    // The position arrives as the SEEK_POSITION extra, defaulting to 0, and drives
                    // the seek bar when present and always the time text.
                    int pos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(pos);
                	setCurrentTimeText(TimeFormatter.format(pos));
            	} else {
                    int pos = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                	setCurrentTimeText(TimeFormatter.format(pos));
            	}
            } else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title is not already no_track; for example, a late
                // text after Stopped leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = getString(R.string.no_track);
                } else {
                	if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
                			statusText != null && !statusText.equals(getString(R.string.no_track))) {
                   		nowPlayingText = "";
                	}
                }
				setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (message != null) {
					setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
   	
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the activity's shuffle mode. NOT_LOADED falls back to
     * expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean alreadyPlaying;

            String action = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service has no playlist or the same one.
                alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // In case the shuffle mode has changed we'll get it from the activity
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100529_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track in the new playlist before the list
                    // and the saved file are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED branch saves here; the EXPAND request already told the
                    // manager to save after expanding.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track found through the new playlist gets the blinking time again.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved copy could not be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // In case the shuffle mode has changed we'll get it from the activity
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100529_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager had no playlist to give.
                stopRefreshSpinner();
            } else if ("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaindiana.Radio100529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. When the service has no playlist yet, the new
        // one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds something other than the old playlist, it must at least
                // be the same playlist as the new one, or the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if its item matches the service's current item.
                    // Otherwise it searches the new playlist for that item, first by item and then
                    // by URI. For example, an index of -1 with the current item at position 2 of
                    // the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem sameItem = audioService.getCurrentItem();
                        if (sameItem != null) {
                            index = newPlaylist.indexOf(sameItem);
                            if (index == -1) {  // Still no match
                                index = newPlaylist.indexOf(sameItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched index (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the new
                // list shows the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder carries a reference to the service, and get() can give null, so later
        	// code still checks audioService.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
	        updatePlaybackUi();
            // Restores the paused blink right after connecting, since no state broadcast arrives
            // for a track that was already paused.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the local one,
				// so list and service share one cursor. An empty or missing one is replaced by
				// ours. A different non-empty one is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
			        	audioService.playerType = 3;
			    		audioService.setAutoPlay(false);   // prevent double starting
						PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
			        	if (ad != null) {
			        		ad.setPlaylist(servicePlaylist);
			        	}
					}
				} else {
					// If the service doesn't have a playlist yet we always set it
					audioService.setPlaylist(playlist);
		        	audioService.playerType = 3;
		    		audioService.setAutoPlay(false);   // prevent double starting
				}
				
				boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay may take over only a stopped service, or a paused one playing another
				// playlist. For example, a service paused on this same playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentMatches);
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					// The requested index and the first-track autoplay are both consumed, whether
					// or not playback started.
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process is lost; only the bound flag is
            // cleared here.
            serviceBound = false;
        }
    }; 

    private ServiceConnection cacheConnection = new ServiceConnection() {
		
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	
        	// Cache service reference taken from the binder. The current cache file and the file
        	// to merge are set right away.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoaderForMerge("Radio100529_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache request is tied to the connection and dropped with it.
            cacheRequest = null;
        }
    };

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread. It returns true when any entry changed, so onPostExecute
	 * redraws the list. The activity field must be set before execute, and the loop checks for
	 * cancellation on every item.
	 */
	final class CacheUpdateTask extends AsyncTask {

    	Radio100529 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {

			boolean needUpdate = false;
	    	// No work, and false as the result, without a playlist and a bound cache service.
	    	if (activity.playlist != null) {
	    		if (activity.cacheService != null) {
	    	    	boolean keepCache = CachePrefs.isCacheEnabled();
	    	    	boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
	    	    	if (activity.audioService != null) {
		        		boolean currentMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		        		// When the service plays another playlist, an empty item is used so no row
		        		// counts as the current one.
		        		AudioItem currentItem = !currentMatches ? AudioItem.empty() : activity.audioService.getCurrentItem();
		    			int size = activity.playlist.size();
		    			for (int i = 0; i < size; ++i) {
		                    if (isCancelled()) {
		                    	break;
		                    }
		    				AudioItem item = activity.playlist.getItem(i);
		    				if (item != null) {
		    					String url = item.uri;
		    					boolean isCurrentItem = item.isSameAs(currentItem);
		                		if (activity.cacheService.isCacheItemAvailable(url)) {
			                		CacheItem cacheItem = activity.cacheService.getCacheItem(url);
			                		// A pinned entry keeps its flag only if caching is on and its
			                		// file exists; otherwise the flag is cleared. For example, a
			                		// pinned item whose file was deleted loses its pin.
			                		if (cacheItem.pinned) {
        		                		boolean inCache = false;
		    			    			if (keepCache) {
		    			                	if (activity.cacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty()) {
		    	        	                	File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
		    	        	                	inCache = cacheFile.exists();
		    			                	}
		    			    			}
		                				if (!inCache) {
    	    		                		activity.cacheService.setCacheItemFlag(url, false);
			                    			needUpdate = true;
		                				}
		    		                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    		                	boolean hasFile = false;
    	    		                	if (keepCache) {
		    			                	if (activity.cacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty()) {
		    	        	                	File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
		    	        	                	hasFile = cacheFile.exists();
		    			                	}
		    			    			}
			    		            	if (hasFile) {
	                               			activity.cacheService.setCacheItemFlag(url, true);        
	    		            			} else {
	        	                       		activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
	    		            			}
		        	                    needUpdate = true;
		    		                }
		                            // Uses the state read before the updates above, so an entry
		                            // just reset to NONE is not also stopped here.
		                            CacheItem.CacheState cacheState = cacheItem.state;
		                            // With auto-download on, queued items start downloading, but
		                            // only downloadable non-live tracks.
		                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
		                            	if (item.isDownloadable() && !item.type.isLiveStream()) {
		                    	        	activity.cacheService.downloadFileDefault(item.uri);
		                            	}
		                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
		                                // A PLAYING or STREAMING state left on an item that is no
		                                // longer current is reset to STOPPED.
		                                if (!currentMatches || !isCurrentItem) {
		                                	activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.STOPPED);
			                                needUpdate = true;
		                                }
		                            }
		                		}
	            				// The current item's entry follows the service: STREAMING or
	            				// PLAYING while it plays, PAUSED while paused.
	            				if (currentMatches && isCurrentItem) {
		                        	if (activity.audioService.isPlaying()) {
		                        		if (activity.audioService.isStreaming()) {
				                        	activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.STREAMING);
		                        		} else {
				                        	activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.PLAYING);
		                        		}
		                                needUpdate = true;
		                        	} else if (activity.audioService.isPaused()) {
					                   	activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.PAUSED);
					                    needUpdate = true;
		                        	}
	            				}
		    				}
		    			}
	    	    	} else {
		    			// Without a service, only the file checks run and no playback state is
		    			// written.
		    			int size = activity.playlist.size();
		    			for (int i = 0; i < size; ++i) {
		                    if (isCancelled()) {
		                    	break;
		                    }
		    				AudioItem item = activity.playlist.getItem(i);
		    				if (item != null) {
		    					String url = item.uri;
		                		if (activity.cacheService.isCacheItemAvailable(url)) {
			                		CacheItem cacheItem = activity.cacheService.getCacheItem(url);
			                		if (cacheItem.pinned) {
			                			boolean noFile = false;
		    			    			// With caching off, every pinned entry loses its pin.
		    			    			if (!keepCache) {
	    	    		                	noFile = true;
		    			    			} else {
		    			                	if (activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.isEmpty()) {
		    	        	                	noFile = true;
		    			                	} else {
		    	        	                	File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
		    	        	                	if (!cacheFile.exists()) {
		    	        	                		noFile = true;
		    	        	                	}
		    			                	}
		    			    			}
		                				if (noFile) {
    	    		                		activity.cacheService.setCacheItemFlag(url, false);
			                   					needUpdate = true;
		                				}
		    		                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    		                	boolean hasFile = false;
    	    		                	if (keepCache) {
		    			                	if (activity.cacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty()) {
		    	        	                	File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
		    	        	                	hasFile = cacheFile.exists();
		    			                	}
		    			    			}
			    		            	if (hasFile) {
	                               			activity.cacheService.setCacheItemFlag(url, true);        
	    		            			} else {
	        	                       		activity.cacheService.setCacheItemStatus(url, CacheItem.CacheState.NONE);
	    		            			}
		        	                    needUpdate = true;
		    		                }
		                		}
		    				}
		    			}
	    	    	}
	    		}
	    	}
			return needUpdate;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground, and the list is redrawn only for a
			// true result from a task that was not cancelled.
			Boolean update = (Boolean)result;
			if (!isCancelled() && update.booleanValue()) {
				if (activity.recyclerView != null) {
		        	RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
		        	if (ad != null) {
		            	ad.notifyDataSetChanged();
		        	}
				}
			}
		}
	}    
    
    //.....................................................................
    // Audio Service
    //.....................................................................
    
	  private boolean isPlaybackActive() {
	      // True only when the service is connected, a local playlist exists, and the service
	      // holds the same playlist. The broadcast handler and the prev/next buttons rely on this
	      // check.
	      boolean playbackActive = false;
	      if (audioService != null) {
	    	  if (playlist != null) {
	    		  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		    		  playbackActive = true;
	    		  }
	    	  }
	      }
	      return playbackActive;
	  }

    //.....................................................................
    // Timers
    //.....................................................................
    
    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	// Each tick flips visibility. Starting from false, the first tick hides the time and
        	// the next shows it again.
        	if (currentTimeView != null) {
	            currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
	            timeBlinkOn = !timeBlinkOn;
        	}
        }
    });

    private void showCurrentTime() {
        // Stops blinking only when the time view is known, and always leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        // Starts the blink timer, which calls the runnable above on each tick.
        if (blinker != null) {
            blinker.start();
        }
    }

    //.....................................................................
    // End Timers
    //.....................................................................

    private void setCurrentTimeText(String text) {
        // Looks the view up lazily because onStop clears other cached views and layouts may lack
        // it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
	private void showToast(String message) {
        // Null or empty messages show nothing. A single toast instance is reused so messages
        // replace each other.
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel, so callers switch on the button; back or an
		// outside tap goes to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}
    
    private String buildNowPlayingText(AudioItem item) {
    	
    	String nowPlayingText = "";
    	// Adds album, artist and year in brackets after the title, separated by commas. For
    	// example, title "Song" with album "A" and year "1999" gives "Song (A, 1999)", and artist
    	// "B" alone gives "Song (B)". A remote item also gets a space and its URI, and an item
    	// without a title falls back to its URI.
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasAlbum || hasArtist || hasYear) {
    				title += " (";
    				if (hasAlbum) {
        				title += album;
    					if (hasArtist) {
            				title += ", " + artist;
    	    				if (hasYear) {
    	    					title += ", " + year;
    	    				}
    					} else {
    	    				if (hasYear) {
    	    					title += ", " + year;
    	    				}
    					}
    				} else {
    					if (hasArtist) {
            				title += artist;
    	    				if (hasYear) {
    	    					title += ", " + year;
    	    				}
    					} else {
    	    				if (hasYear) {
    	    					title += year;
    	    				}
    					}
    				}
    				title += ")"; 
    			}
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
    			nowPlayingText = title;
    		} else {
        		String url = item.uri;
        		if (url != null && url.length() > 0) {
        			nowPlayingText = item.uri;
        		}
    		}
    	}
		// The text, which may be empty for a null item, is wrapped in the listening_to format
		// string.
		return getString(R.string.listening_to, nowPlayingText);
    }

@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the recreation as a configuration change until the next onPause resets it.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
@Override
public void onSaveInstanceState(final Bundle outState) {
	super.onSaveInstanceState(outState);

	// The keys here must match the ones onCreate reads, including LastBad7Html and
	// GettingTrackInfo, the latter written only while a lookup is pending.
	if (pendingTrackItem != null) {
		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	}
	outState.putString("LastBad7Html", lastBadUrl);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll position is read live only while the info dialog is showing; otherwise the
	// earlier value is not saved.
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
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		int itemId = item.getItemId();		
		
		switch (itemId) {
        case R.id.refresh:
            // Saves the position before the expansion replaces the list, so refreshPlaylistView
            // can restore it.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
        {
            String nowPlayingText = "";
            // The share text comes from the service when it has a track, skipping the no_track
            // text and adding the URI of a remote item. Otherwise it comes from the playlist's
            // current item, and as a last resort from the station name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(currentItem);
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        case R.id.stop:
        	if (audioService != null) {
                // Stop goes through a service intent, and only when the service is connected.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
	        handled = true;
        	break;
        // The shuffle items leave handled false, so the base class also sees them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        default:
            break;
		}		
		
		// Return true if one of the cases above handled the selection
		return handled || super.onOptionsItemSelected(item);
		
	}

    private void savePlaylist() {
        // The playlist is passed through the manager's static current playlist, and the SAVE
        // intent names the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100529.PlaylistManager.action.SAVE", null,
                this, Radio100529_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100529_playlist.json");
        Radio100529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applied to both the local and the service playlist, which may be the same object after
        // onServiceConnected adopted it. The mode is then saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, and the local playlist is updated
        // directly; the mode is saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewBadUrl(String url) {
		
		// False for null and for the URL that last failed. For example, after a failure on URL U,
		// a second lookup of U gives false and shows empty info instead.
		return url != null && !url.equals(lastBadUrl);
	}
    
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		// May be called from the lookup's callback, so the shared fields are cleared here and all
		// dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// Compared by reference with TrackInfo2.empty(), so only real results add the
					// stream's song title and the status lines. For example, item "Station"
					// playing song "X" gives "Station", two line separators, then "X".
					if (info != null && info != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle(); 
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online field selects the online label.
						shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo; 
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Shows the info dialog, which onPrepareDialog fills from the fields just set.
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	
    /**
     * The menu item id is the track index and the group id selects the action. Groups 1 to 4 and 6
     * are the ones added in onCreateTrackMenu, and 1 to 3 also serve as permission request codes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Items without an id go straight to the base class.
        if (id != View.NO_ID) {
            int group = item.getGroupId();
            switch (group) {
                case 12:
                    // Download
                    if (playlist != null) {
                        // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service is not bound. Only downloadable non-live items qualify.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFileDefault(audioItem.uri);
                            } else {
                                Intent getFileIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                getFileIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                getFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                                startService(getFileIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntent matching ignores extras and a shared code would reuse
                            // the earlier intent.
                            int requestCode = IdGenerator.next();

                            Playlist pl = playlist;
                            String trackTitle = audioItem.title;

                            // Start playback when done
                            Intent playIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

                            if (pl != null) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100529_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio100529_PlaylistManager.createLoadIntent(this, "Radio100529_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            // The cache service fires this pending intent once the download
                            // finishes, either directly or through the DOWNLOAD intent's
                            // AUTOPLAY_INTENT extra.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent getFileIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    getFileIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                    getFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                                    getFileIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(getFileIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletion falls back to a DELETE intent to AudioCacheService when the
                            // service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 4:
                    // Share track
                    if (shareEnabled) {
                        // A missing playlist or item gives an error toast instead of the share
                        // sheet.
                        String nowPlayingText = "";
                        int textId = 0;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                textId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            textId = R.string.error_no_playlist;
                        }
                        if (textId != 0) {
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The lookup itself starts in onPrepareDialog for dialog 3, which
                            // reads this pending item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // With the settings grant in place the flow goes straight to the storage
                        // permission step; otherwise it asks for the grant first. Both steps carry
                        // the group id as the request code.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when the service plays this playlist and
                        // isCurrentIndex returns true for the index.
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);   // stop player from starting playback after processing
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);   // stop player from starting playback after processing
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Remove offline file
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, the player is released before the cached size is
                        // zeroed. For other tracks the size is zeroed only if the cache service is
                        // bound. The list is redrawn only when something changed.
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);   // stop player from starting playback after processing
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setCacheSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter ad = recyclerView.getAdapter();
                            if (ad != null) {
                                ad.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class result directly; every known group
                    // reports handled, even when a guard skipped its action.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }
	
	@Override
	public void onClick(View v) {
		
    	// Clicks are routed by view id; a null view is ignored.
    	if (v == null) {
    		return;
    	}
    	int viewId = v.getId();
    	switch (viewId) {
        	case R.id.play:
                if (audioService != null) {
                    // Play hands the current playlist to the service and plays its current index,
                    // or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
        			startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
        	case R.id.pause:
                if (audioService != null) {
                	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			startService(pauseIntent);
                }
        		break;
        	case R.id.prev:
                // When the service plays this playlist the step goes to the service; otherwise
                // only the local cursor moves and the list is redrawn.
                if(isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        	case R.id.next:
        		if(isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from OFF when there is no playlist.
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
				break;
        	case R.id.stop:
                if (audioService != null) {
                	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(stopIntent);
                }
        		break;
        	default:
        		break;
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		// showDialog creates each dialog once and caches it until removeDialog; onPrepareDialog
		// runs before every showing. Id 3 is the progress dialog, and id 2 shows the results.
		switch(id) {
		case 3: {
			// Progress while the track info is being fetched
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup, but only if one is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			}
			break;
		case 2: {
			// Track info results
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a later state save from recording the dialog as
						// open.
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
			}
			break;
    	default:
    		dialog = super.onCreateDialog(id);
			break;
    	}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Fills the dialog only while it is meant to be showing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section, made of heading, divider line and text, is shown only when its field
			// is non-empty and hidden entirely otherwise; the same pattern repeats below.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descrHeading = trackInfoView.findViewById(R.id.description_heading);
			View descrLine = trackInfoView.findViewById(R.id.description_line);
			TextView descrView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descrHeading != null) {
					descrHeading.setVisibility(View.VISIBLE);
				}
				if (descrLine != null) {
					descrLine.setVisibility(View.VISIBLE);
				}
				if (descrView != null) {
					descrView.setText(trackInfoDescription);
					descrView.setVisibility(View.VISIBLE);
			        // Scroll restoration runs only when a description is shown. It is posted so it
			        // happens after layout, when the content height is known.
			        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null) {
			        	final ScrollView finalScrollView = scrollView;
			        	scrollView.post(new Runnable() {
			        	    @Override
			        	    public void run() {
			        	    	finalScrollView.scrollTo(0, trackInfoScrollY);
			        	    }
			        	});
			        }
				}
			} else {
				if (descrHeading != null) {
					descrHeading.setVisibility(View.GONE);
				}
				if (descrLine != null) {
					descrLine.setVisibility(View.GONE);
				}
				if (descrView != null) {
					descrView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A null item means the fetch was cancelled. The dialog is removed through a post so
			// that does not happen inside onPrepareDialog, and a toast reports that no track info
			// could be got.
			final AudioItem item = pendingTrackItem;
			if (item == null) { // Cancelled
		    	if (handler != null) {
		    		handler.post(new Runnable() {
	
		    			@Override
		    			public void run() {
		    				removeDialog(3);
		    				Toast.makeText(Radio100529.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		    			}
		    		});
		    	}
		    	return;
			}
	    	// Live streams are looked up only if the URL is not the one that last failed;
	    	// otherwise empty info is shown at once.
	    	if (item.type.isLiveStream()) {
	    		if (isNewBadUrl(item.uri)) {
	    			// Kept so the pending item is saved if the activity is recreated during the
	    			// lookup.
	    			pendingTrackItem = item;
	    	    	StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
	    				
	    				@Override
	    				public void onResult(TrackInfo2 info) {
	    					showTrackInfo(item, info);
	    				}

	    				@Override
	    				public void onError(String url, int code) {
	    					// Only error codes -3 and -1 mark the URL as bad; other errors can be
	    					// retried.
	    					if (code == -3 || code == -1) {
	    						lastBadUrl = url;
	    					}
	    				}
	    			};
	    	        StreamInfoTask task = new StreamInfoTask(listener);
	    	        trackInfoTask = task;
	    	        task.execute(item.uri);
	    	    } else {
	    	    	TrackInfo2 info = TrackInfo2.empty();
	    			showTrackInfo(item, info);
	    	    }
	    	} else {
	    		// Other items are read from a bundled asset or from a remote URL, both reporting
	    		// through the same callback.
	    		pendingTrackItem = item;
		    	TrackInfoCallback listener = new TrackInfoCallback() {
		    			
					@Override
					public void onTrackInfo(TrackInfo info) {
						// Clears the lookup state before swapping the progress dialog for the
						// result dialog. A null info leaves artist, album and year empty.
						trackInfoTask = null;
						pendingTrackItem = null;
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
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						// Asset paths are prefixed with the playlist folder, or the default folder
						// when there is no playlist. For example, "intro.mp3" becomes
						// "Radio100529/radio_playlist_29/intro.mp3".
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio100529/radio_playlist_29";
						if (folder != null && !"".equals(folder)) {
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						task.execute(afd);
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is dropped and a posted toast
						// shows the description (or the title) followed by the not-available text,
						// then removes the progress dialog.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
				    	if (handler != null) {
				    		handler.post(new Runnable() {
	
				    			@Override
				    			public void run() {
				    				String noInfo = "";
				    				if (item.description != null && !item.description.isEmpty()) {
				    					noInfo = item.description;
				    				} else {
				    					noInfo = item.title;
				    				}
	
									noInfo += System.getProperty("line.separator");
									noInfo += getString(R.string.track_info_not_available);
				    				
				    				showToast(noInfo);
									removeDialog(3);
				    			}
				    		});
				    	}
					}
				} else {
	    	    	// Any other item is looked up from its URI.
	    	    	RemoteInfoTask task = new RemoteInfoTask(listener);
	    	        trackInfoTask = task;
	        		task.execute(item.uri);
				}
	    	}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 leaves the controls background unchanged; the text colour is applied
		// either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
            ViewGroup toolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

    // -1 means: take the foreground color from the toolbar theme
    private void applyThemeColors(int foregroundColor) {
        // With no toolbar theme style, themeColor keeps its previous value.
        if (foregroundColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                themeColor = foregroundColor;
            }
        } else {
            themeColor = foregroundColor;
        }
        // The accent starts equal to the foreground and is replaced by the toolbar theme's accent
        // when a style is found.
        themeAccentColor = themeColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
        	// SRC_IN repaints the icon's opaque pixels in the theme colour while keeping its
        	// shape.
        	playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
        	titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
        	timeText.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
        	stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updatePlaybackUi() {
    	// Runs only when the service plays this playlist.
    	if (audioService != null && isPlaybackActive()) {
	      	if (audioService.hasTrack()) {
		    	// The title is reloaded only when the cached view was cleared, as after onStop or
		    	// playTrack.
		    	if (trackTitleView == null) {
		    		setTrackTitle(audioService.getNowPlayingText());
		    	}
			    int pos = audioService.getPosition();
			    setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
			    if (audioService.isPlaying() && currentTimeView != null) {
			        // Removes pending updates before posting, so repeated calls keep a single
			        // once-a-second chain.
			        currentTimeView.removeCallbacks(progressUpdater);
			        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			    }
	      	} else {
			    setCurrentTimeText("0:00");
	      	}
	      	// Buttons follow the service's playing state even when it has no track.
	      	updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
    
    //.....................................................................
    // Start ListView scroll to position functionality
    //.....................................................................

	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter with this activity as click and long-press listener;
		// later calls swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter ad = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100529);
			recyclerView.setAdapter(ad);
		} else {
        	PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
        	if (ad != null) {
        		ad.setPlaylist(playlist);
        	}
		}
    	restoreScrollPosition();
		
		// Autoplay needs both a playlist and a connected service; without them the view is only
		// refreshed.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrackIndex >= 0) {
			boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			// Same rule as onServiceConnected: start only on a stopped service, or a paused one
			// playing another playlist. The requested index is consumed either way.
			if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoPlayOnStart) {
			boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// First-track autoplay is cleared once either autoplay branch has run.
		autoPlayOnStart = false;
	}
	
    //.....................................................................
    // End ListView scroll to position functionality
    //.....................................................................

    private void startRefreshSpinner() {
        // Records the request first. If the refresh item exists, its action view is expanded as
        // the spinner and the request is marked done; otherwise onCreateOptionsMenu starts the
        // spinner later.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshSpinner() {
        // Also cancels any spinner request still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
