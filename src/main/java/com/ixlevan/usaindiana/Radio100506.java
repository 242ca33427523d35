/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService. Playlist loading, expanding and saving run in Radio100506_PlaylistManager, which
 * the activity starts with intents and hears back from through local broadcasts. AudioService
 * broadcasts drive the play/pause buttons, the title text and the time text. The track context
 * menu handles track info, sharing, ringtone setting and caching, with permission and
 * write-settings detours kept in pending fields. Bundle extras and two preference files carry
 * state across recreation and restarts.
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
import android.graphics.Color;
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
 * Serves as its own click listener for the control buttons and as both listeners of the
 * PlaylistAdapter, which is constructed with this activity in those roles in refreshPlaylistView.
 */
public class Radio100506 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNames. Sharing uses it when no
	 * track text can be built.
	 */
	int stationId = -1;

	private static boolean defaultEnabled = true;

	/**
	 * Last text put in the title line, kept even when the view is missing so onSaveInstanceState
	 * can store it. The Stopped handling compares it to the no_track string.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most members check it for null, because
	 * nothing can be sent to the player before binding completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between connection and unbind. bindRequested covers the gap from
	 * bindService to onServiceConnected, so onStart and playTrack never bind twice. onStop resets
	 * both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Filled by cacheConnection. Menu actions fall back to starting AudioCacheService with an
	 * intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Obtained in onCreate. The three receivers are registered with it in onStart and unregistered
	 * in onStop, so each registration has a matching removal.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Layout of the details dialog, inflated once in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Vertical scroll of the details dialog. It is saved and restored through the bundle and reset
	 * to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * URL of the last live stream whose lookup failed with code -3 or -1; isNewHtml returns false
	 * for it. The field is volatile because it is written from the stream lookup's onError
	 * callback, which posts its own UI work to mainHandler.
	 */
	volatile String lastBadHtml;
	private ServiceHolder cacheLoader;
	/**
	 * True when the playlist resources must be expanded by the manager service. It drives loading
	 * in onCreate, saving in onStop and reloading in onRestart, and it is kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification. onServiceConnected or
	 * refreshPlaylistView consumes it once to start track 0.
	 */
	private boolean autoPlayFirst;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cached refresh menu item. It is null until the options menu exists, or when the refresh item
	 * was removed, and showRefreshAction then records the request instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * progressWhenReady remembers a progress request made before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept
	 * at all. Both survive recreation through the bundle.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the details dialog should show track info. It is cleared by the dialog's OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Ringtone request held across the permission dialog, the system permission prompt or the
	 * write-settings screen. -1 in either field means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast is reused so quick successive messages replace each other instead of queuing.
	 */
	private Toast toast = null;

	private int iconColor = -536870913;

	private int accentColor = -536870913;

	/**
	 * Written to audioService.playerType and put into player intents whenever this activity hands
	 * its playlist to the service.
	 */
	private static final int PLAYER_TYPE = 3;

	// Request codes for the storage permission, one per kind of sound.
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Records the pending request and asks the user to allow system settings writes. OK opens the
	 * system screen for this package; the answer returns in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which then re-enters setAsSound.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					// Negative or any other button drops the pending request, so a later
					// onActivityResult has nothing to resume.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once, then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * type is REQUEST_SET_RINGTONE, _NOTIFICATION_SOUND or _ALARM_SOUND and also serves as the
	 * permission request code, so onRequestPermissionsResult can map the grant back to a sound
	 * type. With storage permission already granted, the sound is set at once and the pending
	 * fields are cleared.
	 */
	private void setAsSound(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, an explanation dialog comes first. Its OK
			// requests the permission with pendingRingtoneType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100506.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// No rationale needed, so the system prompt is shown directly. The request code is
				// type, for example 2 for a notification sound.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Maps the request code to a RingtoneManager type. For example,
			// REQUEST_SET_ALARM_SOUND (3) becomes TYPE_ALARM. Any other value sets nothing but
			// still clears the pending fields.
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to expand the playlist resources into a full playlist. The result
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver, and refresh
	 * progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100506.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio100506_PlaylistManager.class);
		// The expander uses the same key and settings as the resource-built playlist in onCreate,
		// so the expanded result counts as the same playlist when compared with isSamePlaylist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio100506/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Hands the playlist to the manager through its static setter before the service is
		// started with the intent.
		Radio100506_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100506_track_files);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100506_track_titles);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100506_track_descriptions);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100506_track_types);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100506_playlist.json");
		// Asks the manager to write the expanded playlist to Radio100506_playlist.json right away,
		// the same file that LOAD and SAVE use.
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	private static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Brings the title, time and buttons in line with the service. It does nothing until the
	 * service is bound and holds this activity's playlist. It is called after connecting, on
	 * start, after a playlist load and on the Playing state.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// A null trackTitleView acts as a "title needs refreshing" mark. playTrack and
				// onStop clear it, and setTrackTitle finds the view again.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				// The service reports -1 when no position is known, which shows as 0:00.
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single progressUpdater pending, however
						// often this runs.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private int displayRotation = -1;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. The lookup
	 * callbacks use it to touch dialogs and fields.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Enable flags for the track context menu. Each is checked both when the menu is built and
	 * when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the controls, wires the buttons and list, and restores bundle state. It then picks
	 * the playlist source. If the manager is idle, an expandable playlist is loaded through the
	 * service and a plain one is built from resources at once. If the manager is busy, only the
	 * flags are restored, and progress is shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100506_activity_title);

		ViewStub musicFrame = (ViewStub) findViewById(R.id.music_controls);
		if (musicFrame != null) {
			musicFrame.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
			musicFrame.setInflatedId(View.NO_ID);
			View controlsView = musicFrame.inflate();
			if (controlsView == null) {
				musicFrame.setVisibility(View.GONE);
			}
		}

		// Each button found routes its clicks to onClick. A layout without the button simply skips
		// it.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; it feeds the station-name fallback used when sharing.
		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}

		boolean restoredShowingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrack means a track-info lookup was running when the state was saved.
			restoredShowingTrackInfo = pendingTrack != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean notification = false;
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			notification = startingIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 happens only on a fresh launch. A rotation (saved state present) or
		// a notification tap leaves playback alone.
		autoPlayFirst = savedInstanceState == null && !notification;
		if (!Radio100506_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio100506_track_types, R.array.Radio100506_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu; onCreateOptionsMenu removes it when this
				// stays false.
				needRefreshAction = true;
				// While track info is shown or being fetched, force an update (max age 0);
				// otherwise accept a playlist up to one day old.
				final long maxAgeMillis =
					(!showingTrackInfo && !restoredShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0);
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with no round trip to the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio100506/radio_playlist_6";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio100506_track_files,
					R.array.Radio100506_track_titles,
					R.array.Radio100506_track_descriptions,
					R.array.Radio100506_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already working, so its broadcast will deliver the playlist. The
			// expandable flags are computed only on a fresh start, since a restore brought them
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100506_track_types, R.array.Radio100506_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows progress only while expanding. A plain load needs no indicator.
			if (Radio100506_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 equals Color.WHITE, so icon and text colours start from the toolbar theme's primary
		// colour until onToolbarSwatchReady supplies a colour.
		applyToolbarColor(-1);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result =  super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Copies the service's position and playback state onto newPlaylist, then gives newPlaylist to
	 * the service. It returns without handing anything over when the service holds a different
	 * playlist.
	 */
	private void setPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// Callers assign the field playlist before calling, so this branch runs when the
				// service holds another instance of the same playlist. The current index is then
				// carried over.
				if (! oldPlaylist.isEqualTo(playlist)) {
					if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = oldPlaylist.getCurrentIndex();
					AudioItem currentItem = null;
					// When the old index is unset or no longer points at the playing item, the
					// item is looked up in the new list, first as an item and then by URI. For
					// example, an item playing at index 4 that sits at index 2 in the new list
					// sets index 2.
					if (currentTrack == -1 ||
						! AudioItem.areSame(oldPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// -1 or an out-of-range index leaves the new list's own index untouched.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, so the first playlist is always
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * The shuffle mode comes from the local playlist first, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Shared preference file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPreferences() {
		SharedPreferences result = getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its enum name with a
	 * synchronous commit. The options menu passes a null message, so only the indicator button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences();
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

	/**
	 * Updates both the local playlist and the service's playlist, which may be one object, so
	 * shuffle takes effect whichever one is playing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist autoPlaylist = null;
		if (audioService != null) {
			autoPlaylist = audioService.getPlaylist();
		}
		if (autoPlaylist != null) {
			autoPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences();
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

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is cached when kept,
	 * and a progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Context-menu group ids select the action, and the item id carries the track position. They
	 * must stay distinct because onContextItemSelected switches on the group.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = Menu.FIRST;
	private static final int NOTIFICATION_MENU_GROUP_ID = Menu.FIRST + 1;
	private static final int ALARM_MENU_GROUP_ID = Menu.FIRST + 2;
	private static final int SHARE_MENU_GROUP_ID = Menu.FIRST + 3;

	private static final int TRACK_INFO_MENU_GROUP_ID = Menu.FIRST + 5;

	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = Menu.FIRST + 10;
	private static final int DOWNLOAD_MENU_GROUP_ID = Menu.FIRST + 11;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = Menu.FIRST + 12;
	private static final int PLAY_MENU_GROUP_ID = Menu.FIRST + 13;
	private static final int RESUME_MENU_GROUP_ID = Menu.FIRST + 14;
	private static final int PAUSE_MENU_GROUP_ID = Menu.FIRST + 15;
	private static final int STOP_MENU_GROUP_ID = Menu.FIRST + 16;
	private static final int CLEAR_CACHE_MENU_GROUP_ID = Menu.FIRST + 17;
	private static final int DELETE_MENU_GROUP_ID = Menu.FIRST + 18;

	/**
	 * Hands the current playlist to the manager and asks it to write Radio100506_playlist.json.
	 * The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100506.PlaylistManager.action.SAVE",
			null, this, Radio100506_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100506_playlist.json");
		Radio100506_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Playlist shown in the list. onServiceConnected can swap in the service's own instance of the
	 * same playlist, so index changes are then shared with the player.
	 */
	private Playlist playlist;
	private boolean textBlinkVisible = false;

	/**
	 * Gets the service from the binder, syncs the UI and resumes blinking when paused. It then
	 * reconciles playlists: it adopts the service's list when it is the same playlist, or gives
	 * ours to a service holding none. Last it decides on one-time auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The references below are null-checked, so a reference that yields no service only
			// skips the reconciliation.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Adopting the service's instance keeps the list's highlight and the player on one
				// shared index and state.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// Auto-play may only take over a stopped player, or one paused on a different
				// playlist. A station paused here is left paused.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A requested track wins over track 0. Both requests are cleared even when
				// auto-play is refused, so it is tried once per launch.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Points the cache service at its working file and starts merging this station's own
			// cache file into it.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoaderForMerge("Radio100506_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/*
	 * Play the track on the UI thread.
	 */
	private void playTrack(int trackIndex) {
		// The index is set first, so the list and the service agree on the track even when the
		// adapter has no item for it.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

		// Does nothing before the service is bound or when the index has no item. Otherwise the
		// track index is sent to the service in a play intent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Forces syncPlayerUi to reread the now-playing text for the new track.
			trackTitleView = null;
			// With no binding yet, binding with the play intent delivers the connection, and
			// onServiceConnected syncs the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Checks storage, the playlist and the index, then rejects live streams and, on devices
	 * without telephony, ringtones. Valid tracks go to SetRingtoneService with the item, folder
	 * and RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its display label for error messages. Any other value
	 * throws IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getSoundTypeName(int type) {
		int result = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				result = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(result);
	}

	/**
	 * Blinks the time text while paused. It is started on the Paused state and stopped, with the
	 * text made visible again, on preparing, playing, stopped and onStop.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// The flag starts false, so the first tick hides the text and the next shows it.
				timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = ! textBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, through the seek bar when
	 * one exists and otherwise through the time view. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
					@Override
					public void run() {
						if (audioService != null) {
							if (seekBar != null) {
								int seekPosition = audioService.getPosition();
								if (seekPosition != -1) {
									seekBar.setProgress(seekPosition);
									setTimeText(TimeFormatter.format(seekPosition));
								} else {
									seekBar.setProgress(seekPosition);
									setTimeText("0:00");
								}
								if (audioService.isPlaying()) {
									seekBar.postDelayed(progressUpdater, 1000);
								}
							} else {
								int seekPosition = audioService.getPosition();
								if (seekPosition != -1) {
									setTimeText(TimeFormatter.format(seekPosition));
								} else {
									setTimeText("0:00");
								}
								if (audioService.isPlaying()) {
									timeCurrentView.postDelayed(progressUpdater, 1000);
								}
							}
						}
					}
				};

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is reread on every start, so changes made elsewhere apply on
		// return.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding is requested once per start. The START intent carries PLAYER_TYPE, and the
		// connection callback does the rest.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null. onStop unregisters and nulls them, so
		// start/stop cycles never double-register.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filterRingtone = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
			filterRingtone.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
			filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Has effect only when the service is already bound from an earlier start.
		syncPlayerUi();
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists,
	 * progressWhenReady is set instead so onCreateOptionsMenu can do it later.
	 */
	private void showRefreshAction() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the remembered request too, so a menu built afterwards does not show stale
		// progress.
		progressWhenReady = false;
	}

	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only fully mounted storage counts; read-only media returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	// Returns false only on devices without a phone radio.
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * Before Android 6.0 (API 23) settings writes need no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * False without a cache service or with an empty name; otherwise the cache path is checked on
	 * disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Request codes are the REQUEST_SET_* values set by setAsSound. A grant sets the pending
	 * track, while a denial or empty result sets nothing. The pending fields are cleared in every
	 * case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode is not consulted; canWriteSettings is checked directly. On success
		// setAsSound resumes the request, which can still stop for the storage permission.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setAsSound(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps statusText even when the view is not found, so it can be saved and shown later.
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

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Builds the share text for a track. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)", and a remote item also gets its URI appended after a space. With no
	 * title the URI alone is used, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		String trackName = (item != null ? item.title : null);
		if (item != null && trackName != null && trackName.length() > 0) {
			String trackArtist = item.artist;
			String trackAlbum = item.album;
			String trackYear = item.year;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				trackName +=  " (";
			}
			if (hasArtist) {
				trackName += trackArtist;
				if (hasAlbum) {
					trackName += ", ";
					trackName += trackAlbum;
				}
				if (hasYear) {
					trackName += ", ";
					trackName += trackYear;
				}
			} else if (hasAlbum) {
				trackName += trackAlbum;
				if (hasYear) {
					trackName += ", ";
					trackName += trackYear;
				}
			} else if (hasYear) {
				trackName += trackYear;
			}
			if (hasArtist || hasAlbum || hasYear) {
				trackName += ")";
			}
			result = trackName;
			if (item.isRemote()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		} else {
			String trackFilename = (item != null ? item.uri : null);
			if (trackFilename != null && trackFilename.length() > 0) {
				result = item.uri;
			}
		}
		String message = getString(R.string.listening_to, result);
		return message;
	}

	/**
	 * Pause shows only when enabled is true and the service holds this playlist; otherwise play
	 * shows. The stop button is not touched.
	 */
	private void updatePlayPauseButtons(boolean enabled) {
		boolean isPlaying = enabled && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state; false before
	 * binding or without a playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServiceList)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition has a value after any
		// interruption.
		saveListPosition();
		configChanging = false;
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It also
	 * cancels the cache sync, unbinds, removes the receivers and stops the blink and progress
	 * updates. View references are dropped so they are found again on return.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && ! Radio100506_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is read live only while the details
	 * dialog is showing; otherwise the stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Cancels a running track-info lookup so its callback does not act on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's last status. EXPANDED triggers a new expansion, SAVED a load accepting a file up
	 * to 86,400,000 ms (one day) old, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio100506_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);	// Update after one day
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Track whose info was requested. It is set before showDialog(TRACK_INFO_GETTING_INFO), read
	 * in onPrepareDialog and saved as a parcelable.
	 */
	AudioItem pendingTrack;

	/**
	 * Running info lookup, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask pendingTask;

	/*
	 * Name of the analytics event for this activity.
	 */
	private static String getEventName() {
		// Yields "radio_event".
		String className = "Radio".toLowerCase();
		String result = className + "_event";
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Radio100506_activity_title);
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Radio";
		return result;
	}

	// Set while the activity is being recreated for a configuration change.
	private boolean configChanging;

	/**
	 * Asks the manager to read Radio100506_playlist.json if it is younger than maxAgeMillis. It
	 * answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100506.PlaylistManager.action.LOAD",
			null, this, Radio100506_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100506_playlist.json");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, so 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// This is Activity.getPreferences(int), a file per activity, not the no-argument
			// helper that opens "com.ixlevan.usaindiana.AudioActivity". The list position and the
			// shuffle and repeat modes therefore live in different files.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored next to the list
						// position.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, 0 when none was saved. It runs each time refreshPlaylistView
	 * gives the adapter a playlist.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; they must differ from each other.
	 */
	private static final int TRACK_INFO_GETTING_INFO = 3;

	private static final int TRACK_INFO_DETAILS = 2;

	/**
	 * Texts of the details dialog, filled by the lookup callbacks and saved in the bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Called from the live-stream lookup callback and from the asset failure path. It clears the
	 * pending lookup and posts the UI work to the main thread, where the progress dialog is
	 * removed and the details dialog is filled and shown.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_GETTING_INFO);
					String shoutcastInfo = "";
					// The != test compares references, so only the exact TrackInfo2.empty()
					// instance falls back to the plain title.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						// The song title, when present, goes under the track title after a blank
						// line.
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? track.title + newline + newline + trackInfo.getSongTitle() : track.title);
						// online != 0 selects the online label, and four listener and bitrate
						// lines follow, each separated by the platform line separator.
						shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(Radio100506.TRACK_INFO_DETAILS);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * False for null and for the URL whose lookup last failed, so that stream is not looked up
	 * again.
	 */
	private boolean isNewHtml(String html) {
		boolean result = html != null && ! html.equals(lastBadHtml);
		return result;
	}

	/**
	 * The managed-dialog framework calls this once per id until removeDialog. The details dialog
	 * keeps its inflated view, and its OK and cancel both clear showingTrackInfo. Cancelling the
	 * progress dialog cancels the lookup and drops the pending track.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case TRACK_INFO_DETAILS:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
					});
				AlertDialog alertDialog = builder.create();
				result = alertDialog;
				break;
			case TRACK_INFO_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_GETTING_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Runs on every showDialog. For details it fills each section and hides any empty one. For the
	 * progress dialog it starts the lookup for pendingTrack, so pendingTrack must be set first.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DETAILS:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section, heading, divider line and text, is shown together when its
					// text is non-empty and hidden together otherwise. The same pattern repeats
					// for album, year, stream info and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Deferred with post so the saved scroll is applied after the new
								// description text has been processed.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_GETTING_INFO:
				final AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams go through StreamInfoTask unless their URL failed before, in
					// which case the details show only the title. Other tracks use AssetInfoTask
					// for assets and RemoteInfoTask for anything else.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrack = item;
							StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
								public void onResult(TrackInfo2 trackInfo) {
									trackInfo = (trackInfo != null ? trackInfo : TrackInfo2.empty());
									showTrackInfo(item, trackInfo);
								}
								public void onError(String url, int code) {
									// Only codes -3 and -1 mark the URL as bad; other errors leave
									// it open to another try.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
									pendingTask = null;
									pendingTrack = null;
									if (mainHandler != null) {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(TRACK_INFO_GETTING_INFO);
											}
										});
									}
								}
							};
							StreamInfoTask infoTask = new StreamInfoTask(listener);
							pendingTask = infoTask;
							infoTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrack = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo info) {
								// A null result gives a null title, which the details dialog shows
								// as track_has_no_title, and empty artist, album and year.
								final String title = info != null ? info.title : null;
								final String artist = info != null ? info.artist : "";
								final String album = info != null ? info.album : "";
								final String year = info != null ? info.year : "";
								pendingTask = null;
								pendingTrack = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_GETTING_INFO);
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DETAILS);
										}
									});
								}
							}
							public void onError() {
								pendingTask = null;
								pendingTrack = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_GETTING_INFO);
										}
									});
								}
							}

						};
						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							pendingTask = infoTask;
							try {
								String trackFilename = item.uri;
								// Asset paths are relative to the playlist folder. For example,
								// "song.mp3" becomes "Radio100506/radio_playlist_6/song.mp3" when
								// the playlist is missing and the fallback folder applies.
								String audioFolder = playlist != null ? playlist.folder : "Radio100506/radio_playlist_6";
								if (audioFolder != null && ! "".equals(audioFolder)) {
									trackFilename = audioFolder + "/" + trackFilename;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(trackFilename);
								infoTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_GETTING_INFO);
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask infoTask = new RemoteInfoTask(listener);
							pendingTask = infoTask;
							infoTask.execute(item.uri);
						}
					}
				} else {
					// Reached when the progress dialog is prepared with no pending track; it
					// closes the dialog and tells the user.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_GETTING_INFO);
								Toast.makeText(Radio100506.this, R.string.unable_to_get_track_info,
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


	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply shuffle, reset repeat to OFF and refresh the list. LOADED also writes the
	 * file back and resyncs the player UI. NOT_LOADED falls back to expansion, and an expansion
	 * error hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True only when the service is bound and holds no playlist or the same one. The
				// new instance is then forced onto the service, and audioService is known to be
				// non-null there.
				boolean playlistChanged = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistChanged = true;
					}
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the mode in use is carried over to the new
				// playlist.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio100506_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistState(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					syncPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistChanged = true;
					}
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio100506_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistState(playlist);
					refreshPlaylistView();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			} else if ("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.ixlevan.usaindiana.Radio100506.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Creates the adapter on first use, or swaps in the new playlist, then restores the scroll. If
	 * the service is bound, a pending auto-play runs here too. autoPlayFirst is cleared only after
	 * an auto-play branch has been taken.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio100506);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! playlistsMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores broadcasts unless the service holds this playlist. State changes update buttons,
	 * blinking, time and title and then redraw the rows. Position, now-playing text and error
	 * broadcasts update the time or title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			
			String action = intent.getAction();
			if (! isCurrentPlaylistPlaying()) {
				// Ignore audio service broadcasts from other playlists.
				return;
			}
			if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {

							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}
					case Playing: {
							syncPlayerUi();

						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
					{
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title, unless it already shows the no_track
						// text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				// Rows are redrawn after every state change so their play state indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position comes from the broadcast extra, 0 when absent, and is formatted by
					// TimeFormatter.
					int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the player is stopped and the title is not no_track, new now-playing
					// text is blanked, so a stopped player shows an empty title.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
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
	 * Play sends the current index, or 0 without a playlist, while pause and stop send their
	 * actions. Prev and next go through the service when it holds this playlist and otherwise only
	 * move the local index. The shuffle button toggles, and the repeat button cycles OFF to
	 * ONE_TRACK to ALL_TRACKS and back.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
						playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE);
						startService(playIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent playIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(playIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(playIntent);
					}
					break;

				default:
					if (id == R.id.prev) {
						if (isCurrentPlaylistPlaying()) {
							Intent playIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
							startService(playIntent);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else if (id == R.id.next) {
						if (isCurrentPlaylistPlaying()) {
							Intent playIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
							startService(playIntent);
						} else {
							if (playlist != null) {
								playlist.advance(Playlist.AdvanceReason.MANUAL);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else if (id == R.id.indicator_shuffle) {
						if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
							setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						} else {
							setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					} else if (id == R.id.indicator_repeat) {
						Playlist.RepeatMode repeatMode = (playlist != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
					break;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
		// A white toolbar colour leaves the controls background as it is; the accent is applied
		// either way.
		if (newToolbarColor != Color.WHITE) {
			toolbarColor = newToolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(newAccentColor);

	}

	/**
	 * White, as passed from onCreate, takes the icon colour from the toolbar theme's primary
	 * colour; any other value is used directly. The accent is then derived from the theme, and
	 * play, pause, stop and both text lines are tinted.
	 */
	private void applyToolbarColor(int newColor) {
		if (newColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int newBrightness = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				iconColor = newBrightness;
			}
		} else {
			iconColor = newColor;
		}
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textTitle = (TextView) findViewById(R.id.track_title);
		if (textTitle != null) {
			textTitle.setTextColor(iconColor);
		}

		TextView textDuration = (TextView) findViewById(R.id.time_current);
		if (textDuration != null) {
			textDuration.setTextColor(iconColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The item id is the track position and the group id is the action, as set up in
		// onCreateTrackMenu. Groups not listed fall through to super.
		final int folderPosition = item.getItemId();
		// RecyclerView.NO_POSITION (-1) as the item id goes straight to super.
		if (folderPosition != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case RINGTONE_MENU_GROUP_ID:
					if (ringtoneMenuEnabled) {
						// The write-settings grant is checked first; setAsSound then deals with
						// the storage permission.
						if (canWriteSettings()) {
							setAsSound(REQUEST_SET_RINGTONE, folderPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, folderPosition);
						}
					}
					break;

				case NOTIFICATION_MENU_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(REQUEST_SET_NOTIFICATION_SOUND, folderPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, folderPosition);
						}
					}
					break;

				case ALARM_MENU_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(REQUEST_SET_ALARM_SOUND, folderPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, folderPosition);
						}
					}
					break;

				case SHARE_MENU_GROUP_ID:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						String message = "";
						if (playlist != null) {
							AudioItem track = playlist.getItem(folderPosition);
							if (track != null) {
								message = describeTrack(track);
								// When no track text could be built, the share falls back to the
								// station name.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case TRACK_INFO_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem track = playlist.getItem(folderPosition);
						if (track != null) {
							// pendingTrack must be set before showDialog, since onPrepareDialog
							// reads it to start the lookup.
							pendingTrack = track;
							showDialog(TRACK_INFO_GETTING_INFO);
						}
					}
					break;

				case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem playingItem = playlist.getItem(folderPosition);
						// Builds a PendingIntent that plays the track in AudioService once the
						// download completes. It carries the index, player type, playlist id,
						// manager prefix and title, plus a second PendingIntent that reloads the
						// playlist file. Two fresh IdGenerator ids keep the two PendingIntents
						// from matching and replacing each other.
						if (playingItem != null && playingItem.isDownloadable() && ! playingItem.type.isLiveStream()) {
							int pendingIntentId = IdGenerator.next();
							Playlist localPlaylist = playlist;
							String audioTitle = playingItem.title;

							Intent autoPlayIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY",
								null, this, AudioService.class);
							autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", folderPosition);
							autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (localPlaylist != null) {
								autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID",
									localPlaylist.id);
							}

							autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100506_PlaylistManager.getPackagePrefix());
							if (audioTitle != null && ! audioTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", audioTitle);
							}

							Intent playlistIntent = Radio100506_PlaylistManager.createLoadIntent(this, "Radio100506_playlist.json");
							autoPlayIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, autoPlayIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service downloads directly; otherwise a DOWNLOAD
								// intent carries the same autoplay PendingIntent.
								if (cacheService != null) {
									cacheService.downloadFile(playingItem.uri, false, true,
										pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", playingItem.uri);
									downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case DOWNLOAD_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(folderPosition);
						// Plain download without autoplay, through the bound service or a DOWNLOAD
						// intent. Live streams and non-downloadable items are skipped.
						if (downloadItem != null && downloadItem.isDownloadable() && ! downloadItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.downloadFileDefault(downloadItem.uri);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_MENU_GROUP_ID:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem cancelItem = playlist.getItem(folderPosition);
						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;

				case PLAY_MENU_GROUP_ID:
				case RESUME_MENU_GROUP_ID:
					playTrack(folderPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds.
						if (samePlaylist && playlist.isCurrentIndex(folderPosition)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case STOP_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(folderPosition)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case CLEAR_CACHE_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						// The current track's player is released before its cache size is zeroed.
						// Any other track just has its cache size set to 0, which needs the bound
						// cache service.
						if (samePlaylist && playlist.isCurrentIndex(folderPosition)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null) {
								cacheService.setCacheSize(playlist.getUri(folderPosition), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setCacheSize(playlist.getUri(folderPosition), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case DELETE_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem current = playlist.getItem(folderPosition);
						if (current != null) {
							// Deletion goes through the bound service or, without one, a DELETE
							// intent.
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", current.uri);

								startService(deleteIntent);
							} else {
								cacheService.deleteCacheFile(current.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/*
	 * Build the context menu for a track.
	 *
	 * @param menu the context menu to build.
	 * @param position the position in the playlist of the selected track.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle item selection.
	 * Called on the UI thread.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

			case R.id.share:
				String message = "";
				// Sharing prefers the service's now-playing text, unless it is no_track, and
				// appends the URI of a remote item. Otherwise the local current track is
				// described, and the station name is used last.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					message = describeTrack(track);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(playIntent);

				}
				result = true;
				break;

			case R.id.refresh:
				// Saves the scroll before expanding, so the refreshed list returns to the same
				// row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;


			// The shuffle items leave result false, so they are also passed to super.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/*
	 * Brings the cache state of the playlist's tracks in line with the files on disk
	 * and with the player's current state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100506 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = CachePrefs.isStorageAvailable();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked before each track, so cancel(true) from onStop ends
					// the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (activity.cacheService.isCacheItemAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned. A downloaded unpinned entry is pinned
								// when its file exists and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCacheItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheItemFlag(uri, true);
									} else {
										activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when auto-download is on. Items
								// marked PLAYING or STREAMING that are not the player's current
								// track are set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.downloadFileDefault(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentTrack)) {
									activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the entry is
							// left as it is.
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setCacheItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the pin and file checks run, with no play state
					// updates.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.isCacheItemAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCacheItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheItemFlag(uri, true);
									} else {
										activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
