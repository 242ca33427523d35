/*
 * Runs a radio station screen that shows a playlist, drives the audio playback service and
 * reflects its state in play, pause and stop controls, a time display and a track list. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load a saved copy; that result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the playlist, syncs it into the service and redraws the list. onStart binds the audio
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service state reaches the UI only between those two calls. AudioServiceReceiver and the
 * update helpers act only while the service is playing this activity's own playlist, checked
 * through isPlaylistPlaying. Context menu items start track info lookups, sharing, downloads and
 * sound setting, and permission steps carry pendingRequestCode and pendingTrackIndex across the
 * asynchronous callbacks.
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

/**
 * Listens for clicks on its own control buttons, and for row clicks and row context menus from the
 * PlaylistAdapter that updateTrackList creates with this activity passed in as both listeners.
 */
public class Radio100520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	@Override
	protected void setContentView() {
		// The audio_main layout must supply the music_controls stub, the recycler list and the
		// contentAdLayout container that the rest of onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100520_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Passing -1 to setInflatedId leaves the id defined in radio_controls on the inflated
			// view instead of overriding it; if inflation yields nothing, the stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and cached, and the null checks let a controls layout that
		// lacks a button still work without a click listener for it.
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

		// trackList is used without a null check here and in several handlers, so the layout must
		// contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks an unresolved station id; it is resolved once and later used for the fallback
		// share text that names the station.
		if (appNameResId == -1) {
			appNameResId = StationNames.getStationId(this);
		}
		boolean trackInfoRequested = false;
		// trackInfoRequested becomes true when the track info dialog was open or a lookup was
		// still pending at save time; it is used below to pick the age limit for the saved
		// playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applies the saved now-playing text so the title line survives a rotation before
			// the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is -1 when absent; a non-negative index is consumed once, in
			// updateTrackList or onServiceConnected, whichever first has both a playlist and a
			// service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is armed only on a fresh launch that did not come from the
		// notification, so rotating the screen or tapping the notification never restarts
		// playback.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is still loading or expanding, no new request is sent; the running
		// job's broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Radio100520_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100520_track_types, R.array.Radio100520_track_files);
			// Expandable playlists go through the manager asynchronously; with track info showing
			// or requested, the age limit passed is 0 instead of one day.
			if (playlistExpandable) {
				needRefresh = true;
				// a saved playlist may be up to one day old
				loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with no broadcast involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio100520/radio_playlist_20";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio100520_track_files, R.array.Radio100520_track_titles, R.array.Radio100520_track_descriptions, R.array.Radio100520_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// In onCreate both playlist and audioService are still null, so getShuffleMode
				// falls through to SEQUENTIAL here.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		} else {
			// Only a fresh start recomputes these flags while the manager is busy; after a
			// rotation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100520_track_types, R.array.Radio100520_track_files);
				needRefresh = playlistExpandable;
			}
			// showRefreshProgress may only record the request, because the refresh menu item does
			// not exist yet this early; onCreateOptionsMenu then shows it.
			if (Radio100520_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor that no toolbar swatch is known yet, so colors are derived from
		// the toolbar theme attribute.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any track info lookup still running and drops the item it was for, so no later
		// callback reopens a dialog on this instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// When the user granted write-settings access on the system screen, the deferred sound
			// request resumes with the stored code and track index; otherwise the pending pair is
			// cleared so no later permission result acts on it.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A swatch of -1 means derive the color from the toolbar theme; if that theme attribute
	 * resolves to 0, themeColor keeps its previous value, which starts as the field default.
	 */
	private void applyThemeColor(int toolbarSwatchColor) {
		if (toolbarSwatchColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			themeColor = toolbarSwatchColor;
		}
		// The accent color starts as the primary color and is replaced only when a toolbar theme
		// resolves.
		themeAccentColor = themeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its pixels with the theme color.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor) {
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(toolbarTextSwatchColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		// Reachability of the parent screen is answered by the shared static ParentChecker for the
		// "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the type name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100520_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onStart() {
		// The player type preference is reread on each start so changes made elsewhere take
		// effect.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags keep a second bind from starting while one is pending or already
		// connected; onStop resets both after unbinding.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
			// The same player type value 3 is given to the service everywhere this activity hands
			// it a playlist or a play request.
			startIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers exactly one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Does nothing until the service is connected, since audioService is still null on the
		// first start.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100520_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChangeInProgress = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is written out only when no save or expansion is already running, since an
		// expansion started by refreshPlaylist saves on its own.
		if (playlistExpandable && !Radio100520_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Resetting both flags lets the next onStart bind again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = audioServiceBinding = false;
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

		// Stops blinking and the one-second progress ticks; the cached title and seek bar views
		// are dropped so they are looked up again on the next use.
		stopBlink();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		configChangeInProgress = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown as an action with an icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set; if a spinner was requested before
		// the menu existed, progressWhenReady is set and it is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		boolean result = false;

		switch (itemId) {
		// There is no current-track scrolling on this screen, so the item always answers with a
		// toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// Saving the scroll position first lets updateTrackList restore it once the expanded
			// playlist comes back.
			saveScrollPosition();
			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		// The shuffle cases leave result false, so the item is also passed on to the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only when a playlist exists; otherwise they go on to
		// the superclass.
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.share:
		{
			Intent intent;
			String shareSubject = "";
			AudioItem currentItem = null;
			// Share text prefers the service's now-playing text unless it is empty or the no_track
			// message, appending the item URI for remote items; example: text Song and remote item
			// u gives the listening_to text for Song, a space, then u.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareSubject = getString(R.string.listening_to, title);
				}
				currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareSubject.length() > 0) {
						shareSubject += " ";
					}
					shareSubject += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				currentItem = playlist.getCurrentItem();
				shareSubject = buildNowPlayingText(currentItem);
			}
			// Reached when the service branch added nothing or neither branch ran; the station
			// name resolved in onCreate fills in.
			if (shareSubject.length() == 0) {
				shareSubject = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
			startActivity(intent);
			result = true;
		}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			// The service is given this playlist before the play intent, so it plays this list at
			// its current index, or index 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn so the highlighted row follows.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and confirms the new state with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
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

	private boolean isPlaylistPlaying() {
		// True only when the service plays the same playlist as this activity; the receivers and
		// UI helpers use it to ignore playback of other playlists.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDifferentFromLastBadHtml(String id) {
		// A null id is never considered different; any other id is different unless it equals the
		// last stream URL whose lookup failed.
		return id != null && ! id.equals(lastBadHtml);
	}

	private boolean isCacheFilePresent(String filePath) {
		// Needs a bound cache service and a non-empty path, then checks the file at the location
		// the cache service maps that path to.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getCacheFilePath(filePath)).exists();
	}

	/**
	 * These static answers fix this screen's configuration: no song info, radio controls,
	 * now-playing text shown and no caching.
	 */
	private static boolean isSongInfoEnabled() {
		return false;
	}

	private static boolean usesRadioControls() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCaching() {
		return false;
	}

	private static Playlist.RepeatMode activityRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state in the background, returning whether any entry changed so onPostExecute can
	 * redraw the list; the activity field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Radio100520 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Both a playlist and a bound cache service are needed; without them nothing is
			// checked and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem;
					// Service states are only copied onto cache entries when the service plays
					// this same playlist.
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playlistMatches) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the empty item stands in as
						// current, and the checks below also require playlistMatches.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();

					// The loop ends early once the task is cancelled, for example by onStop.
					for (int i = 0; i < count && ! isCancelled(); i ++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							CacheItem cacheItem;
							boolean isCacheFilePresent;
							boolean exists;
							if (activity.audioCacheService.isCacheItemAvailable(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is missing loses its pin; with caching
								// disabled the file counts as missing, so every pin is cleared.
								if (cacheItem.pinned) {
									isCacheFilePresent = false;
									if (cachingEnabled) {
										isCacheFilePresent = activity.isCacheFilePresent(cacheItem.fileName);
									}
									exists = isCacheFilePresent;
									if (! exists) {
										// The cache file referenced by this cache item does not exist.
										activity.audioCacheService.setCacheItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									isCacheFilePresent = false;
									if (cachingEnabled) {
										isCacheFilePresent = activity.isCacheFilePresent(cacheItem.fileName);
									}
									exists = isCacheFilePresent;
									if (! exists) {
										// The cache file referenced by this cache item does not exist.
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setCacheItemFlag(uri, true);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream; entries marked
								// playing or streaming that are not the service's current item
								// become STOPPED.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.downloadFileDefault(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (! playlistMatches || ! isCurrentItem) {
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and keeps its status in any other state.
							if (playlistMatches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the file checks run, and no playback
					// states are touched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && ! isCancelled(); i ++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							CacheItem cacheItem;
							boolean isCacheFilePresent;
							boolean exists;
							if (activity.audioCacheService.isCacheItemAvailable(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									isCacheFilePresent = false;
									if (cachingEnabled) {
										isCacheFilePresent = activity.isCacheFilePresent(cacheItem.fileName);
									}
									exists = isCacheFilePresent;
									if (! exists) {
										// The cache file referenced by this cache item does not exist.
										activity.audioCacheService.setCacheItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									isCacheFilePresent = false;
									if (cachingEnabled) {
										isCacheFilePresent = activity.isCacheFilePresent(cacheItem.fileName);
									}
									exists = isCacheFilePresent;
									if (! exists) {
										// The cache file referenced by this cache item does not exist.
										activity.audioCacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setCacheItemFlag(uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and at least one cache
			// entry changed.
			if (! isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// 2: track info dialog, 3: progress dialog while getting track info
		if (id == 2) {
			// Runs only while showingTrackInfo is set and onCreateDialog has inflated
			// trackInfoView.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text is laid
						// out; trackInfoScrollY is the offset saved in onSaveInstanceState, or 0
						// for a new lookup.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrackInfoItem while the progress dialog spins;
			// with no item, the dialog removal and an error toast are posted instead.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio100520.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
			// Live streams are queried for stream statistics unless their URL is the one recorded
			// in lastBadHtml, in which case the info dialog opens at once with empty statistics.
			if (item.type.isLiveStream()) {
				if (isDifferentFromLastBadHtml(item.uri)) {
					pendingTrackInfoItem = item;
					StreamInfoTask.LookupListener callback = new StreamInfoTask.LookupListener() {
						@Override
						public void onResult(final TrackInfo2 info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// The empty marker is compared by identity, so only the
										// shared empty instance counts as no information.
										if (info != null && info != TrackInfo2.empty()) {
											String eol = System.getProperty("line.separator");
											// Example: item title Station and song title Tune give
											// Station, two line separators, then Tune; an empty
											// song title leaves just Station.
											trackInfoTitle = info.getSongTitle().length() > 0? item.title + eol + eol + info.getSongTitle(): item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											// Builds five lines: online or offline status, current
											// and unique listeners, peak listeners, maximum
											// listeners and bitrate.
											trackInfoShoutcast =
												getString(info.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline)	+ eol
												+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
												+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
												+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
												+ getString(R.string.metadata_bitrate, info.bitrate);
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
										}
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isDifferentFromLastBadHtml(item.uri);
									}
								});
							}
						}

						@Override
						public void onError(String url, int code) {
							// Error codes -3 and -1 record the URL in lastBadHtml, so later
							// requests for the same stream skip the lookup.
							if (code == -3 || code == -1) {
								lastBadHtml = url;
							}
						}
					};
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				} else {
					showTrackInfoDialog(item, TrackInfo2.empty());
				}
			} else {
				// Other items are read for artist, album and year; a null result leaves those
				// fields empty, and stream statistics are always empty here.
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
				// Assets are opened under the playlist folder, falling back to the playlist key
				// when there is no playlist; example: folder F and uri a.mp3 give F/a.mp3, and an
				// empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String assetName = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio100520/radio_playlist_20";
						if (folder != null && ! "".equals(folder)) {
							assetName = folder + "/" + assetName;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
						task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(item, TrackInfo2.empty());
								}
							});
						}
					}
				} else {
					// Remote items are looked up by URI in a RemoteInfoTask.
					RemoteInfoTask task = new RemoteInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and forgets the item; the dialog is
			// removed here only when a task was still running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK or cancel stops a later rotation from reopening the
					// dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
		// same codes the context menu groups use; any other code goes to the superclass.
		int type = -1;
		switch (requestCode) {
		case 1:
			type = RingtoneManager.TYPE_RINGTONE;
			break;
		case 2:
			type = RingtoneManager.TYPE_NOTIFICATION;
			break;
		case 3:
			type = RingtoneManager.TYPE_ALARM;
			break;
		}
		if (type != -1) {
			// The sound is set only when the first permission was granted; in every case the
			// pending pair is cleared afterwards.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, type);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private SharedPreferences getPlaybackPreferences() {
		// Holds the PLAYLIST_MODE and REPEAT_MODE values written by the two mode setters.
		return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", 0);
	}

	/**
	 * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL; result
	 * starts as null, so that branch always runs.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Updates both the local playlist and the service's playlist, which may be the same object,
	 * then stores the mode name with a synchronous commit and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPlaybackPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, the local playlist through its field, and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPlaybackPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCaching();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			boolean matchesPlaylist = isPlaylistPlaying();

			if (! matchesPlaylist) {
				return;
			}

			if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState constant name, since valueOf throws
				// for a missing or unknown name.
				String playbackStateAsString = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateAsString);
				switch (playbackState) {
				// Preparing shows the service's now-playing text, shows pause, stops blinking and
				// resets the progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Stopped resets progress and shows play; the title is cleared unless it is
					// the no_track message, which stays visible.
					resetProgress();
					updatePlayPauseVisibility(false);
					stopBlink();
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isSongInfoEnabled();
					usesRadioControls();
					// Playing refreshes the whole playback UI, which also restarts the one-second
					// progress ticks.
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					// Paused shows play and starts blinking the time display.
					startBlink();
					break;
				default:
					break;
				}
				// Redraws the list so each row reflects the new playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				// The position updates the seek bar when one is cached, and the time text in both
				// branches.
				if (seekBar != null) {
					position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					usesRadioControls();
					position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message; new text that arrives while the service
				// is stopped is blanked unless the title already shows no_track, for example Song
				// A then Song B while stopped gives an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
				// A playback error message replaces the title line.
				String errorText = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ignore
			} else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
				// ignore
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or still holds the same playlist as the old one.
				boolean keepPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is forced off while the shuffle mode is carried over from the playlist
				// being replaced.
				Playlist.RepeatMode repeatMode = activityRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio100520_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the list is rebuilt, so the auto-play checks in
					// updateTrackList compare against the service's new playlist.
					syncServicePlaylist(playlist);

					updateTrackList();

					// Writes the freshly loaded playlist back through the manager.
					savePlaylist();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSongInfoEnabled();
					usesRadioControls();
					updatePlaybackUi();

					// Restores blinking when the service is paused on this playlist.
					if ((audioService != null) && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}

					isCaching();
				}
			} else if ("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist triggers a fresh expansion from the resource
				// arrays.
				refreshPlaylist();
			} else if ("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here because the expand
				// request asked the manager to save.
				boolean keepPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = activityRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio100520_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCaching();
				}

				// Hidden whether or not a playlist arrived, so the spinner never stays up after an
				// expansion finishes.
				hideRefreshProgress();
			} else if ("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
// Do nothing
			} else if ("com.ixlevan.usaindiana.Radio100520.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the shared manager prefix; only ERROR_EXPANDING hides the
				// spinner, and other statuses are ignored.
				String statusInText = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
				if (statusInText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusInText);
					switch (playlistStatus) {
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
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track and state
	 * when both describe the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The caller has already stored newPlaylist in the playlist field; when the
				// service holds a different instance that is not the same playlist either, the
				// method returns and the service keeps its own playlist.
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept unless it is -1 or no longer points at the
					// service's current item; then the item is searched in the new playlist, first
					// as an item and then by URI, for example index 4 in the old list found at
					// index 2 in the new one.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid or -1 index leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the list rows show what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service that may come back null, which the later
			// checks allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			usesRadioControls();
			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; if the service already holds the same
				// playlist, its instance is adopted here and in the adapter so both share one
				// current index and state.
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCaching());
				} else if (playlist.isSamePlaylist(savedPlaylist)) {
					playlist = savedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCaching());
					isCaching();
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(savedPlaylist);
					}
				}
				isCaching();
				// Auto-play may start only when the service is stopped or is paused on some other
				// playlist, so playback the user left running is never interrupted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An index from the launch intent takes priority over the pending start at track
				// 0, and both requests are consumed whether or not playback started.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// Sets the shared cache file first, then merges in entries from this screen's own
			// cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoaderForMerge("Radio100520_cache.dat");
			isCaching();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
			isCaching();
		}
	};

	/**
	 * Blinks the time display while playback is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the time and each later tick
				// flips it, giving one on or off change per timer tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Used to update the progress seekbar and time display while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known, so the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself every second only while the service is playing,
					// so the ticks end on their own after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					usesRadioControls();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Holds the last stream URL whose statistics lookup failed with code -1 or -3; later lookups
	 * for that URL are skipped.
	 */
	volatile String lastBadHtml;
	private static boolean enabled = true;
	/**
	 * Last text put on the title line, even when the view was missing; it is saved across rotation
	 * and compared with the no_track message.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Offset and texts of the track info dialog, filled by the lookup callbacks and kept in the
	 * saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched, or null; a non-null value survives rotation so the
	 * lookup can be requested again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChangeInProgress;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the refresh item is removed from the menu or the menu has not been created yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * show it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the menu; it is true for expandable playlists.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	private ServiceHolder cacheSession;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Request code and track index carried across permission dialogs and the settings screen, with
	 * -1 meaning nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced by the stored preference in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private String buildNowPlayingText(AudioItem item) {
		// Example: title Song with artist A, no album and year 1999 gives Song (A, 1999), and a
		// remote item appends a space and its URI; with no title only the URI is used, and the
		// result is always wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void refreshPlaylist() {
		// Builds an empty shell playlist with the key and modes and hands it to the manager, then
		// asks it to expand the resource arrays into it and save to the JSON file; the spinner
		// stays up until the EXPANDED or ERROR broadcast.
		Context context = getApplicationContext();
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100520.PlaylistManager.action.EXPAND", null, context, Radio100520_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio100520/radio_playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio100520_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100520_track_files);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100520_track_titles);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100520_track_descriptions);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100520_track_types);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100520_playlist.json");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void setItemAsSound(int position, int type) {
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// a phone service for ringtones; only a passing item is sent to SetRingtoneService with
		// its folder and sound type.
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						int typeNameResId = R.string.unable_to_set_live_stream;
						String name = getString(typeNameResId, getSoundTypeName(type));
						Toast.makeText(this, name, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Reached only when external storage is not mounted, since every other branch above
		// returns.
		int typeNameResId = R.string.unable_to_set_no_external_storage;
		String name = getString(typeNameResId, getSoundTypeName(type));
		Toast.makeText(this, name, Toast.LENGTH_LONG).show();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the age
		// limit is passed through as is.
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100520.PlaylistManager.action.LOAD", null, this, Radio100520_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100520_playlist.json");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The manager saves the playlist it holds as current, so that must be set before the
		// service starts.
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100520.PlaylistManager.action.SAVE", null, this, Radio100520_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100520_playlist.json");
		Playlist toSave = playlist;
		Radio100520_PlaylistManager.setCurrentPlaylist(toSave);
		startService(intent);
	}

	int appNameResId = -1;
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Default colors until applyThemeColor resolves the toolbar theme.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Fixed menu switches: the ringtone, notification and alarm items are off and sharing is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Created during activity construction, so it posts onto the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index of a track within the playlist to play automatically once a connection to the AudioService has been
	 * successfully established and the playlist retrieved by this activity.
	 */
	private int autoPlayTrackIndex = -1;

	void setCurrentTimeText(String position) {
		// The time view is looked up lazily and cached, because onStop and the controls stub can
		// leave the field null.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	protected void updateTrackList() {
		// The adapter is created once and only has its playlist swapped afterwards, then the saved
		// list position is restored.
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100520));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play needs both a playlist and a service; until both exist the requests stay armed
		// for onServiceConnected to take over.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Force a switch to autoPlayTrack in service

				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play starts only when the service is stopped or paused on another playlist; an
				// explicit index also clears the pending start at track 0.
				boolean currentAndStopped =
					(audioService.isPaused() && ! matches);
				boolean loading = audioService.isStopped();
				if (loading || currentAndStopped) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (! autoPlayPending) {
				return;
			} else {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean currentAndStopped =
					(audioService.isPaused() && ! matches);
				boolean loading = audioService.isStopped();
				if (loading || currentAndStopped) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			// Reads the row saved by saveScrollPosition from the activity's private preferences,
			// defaulting to row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0; the playback state and
			// current index are stored alongside.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlink() {
		// Needs the time view so it can be left visible after blinking stops.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; without one only the time text is reset to 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Pause is shown only when playback is reported and the service plays this playlist; in
		// every other case play is shown.
		if (playing && isPlaylistPlaying()) {
			playing = true;
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist; the title is refreshed only when
		// trackTitleView is null, which playTrack arranges by clearing it.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing pending callbacks before posting keeps at most one progress chain
					// running.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view is missing, so the text is still saved
		// across rotation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(int type) {
		int typeNameResId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		default:
			// Callers pass only the ringtone, notification or alarm types; anything else throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameResId);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M no runtime write-settings permission exists, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Stores the request, then asks the user; OK opens the system write-settings screen for
		// this app with request code 50, which onActivityResult handles, and cancel or dismissal
		// clears the pending pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasPhoneService() {
		// A device counts as having phone service unless telephony reports PHONE_TYPE_NONE; a
		// missing telephony manager also counts as a phone.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission, a rationale dialog or a direct request follows, and the
		// grant arrives in onRequestPermissionsResult with the same code; with permission already
		// held, the code maps straight to the sound type.
		if (ContextCompat.checkSelfPermission(Radio100520.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio100520.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio100520.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					} }, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio100520.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// A single Toast is reused, so a new message replaces the one still showing instead of
		// queuing behind it.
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

	// Track list and context menu methods

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored and any other position starts playing that row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		// Moves the cursor, then plays only when the adapter has an item at that position and a
		// service is present; the service gets this playlist with auto-play off and a play intent
		// for the index.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem current = (adapter != null)? adapter.getItem(position): null;
		if (current != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			// When not bound yet, the play intent itself is used to bind, and onServiceConnected
			// then updates the UI.
			if (audioServiceBound) {
				updatePlaybackUi();
			} else {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each item's id is the row position and its group is the action, which
		// onContextItemSelected decodes; the track info item is added only when the row has an
		// item.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		boolean fromCurrentTrack = false;

		// An id of -1 means the item is not about a row, so the superclass handles it.
		int position = menuItem.getItemId();
		if (position == -1) {
			// This command does not apply to currently selected track. Let the superclass handle it.
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				// Storing the item before showDialog(3) matters, because onPrepareDialog starts
				// the lookup from pendingTrackInfoItem.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		case 1:
			// Sound items first make sure write-settings access exists, then go through the
			// storage permission flow with the group number as request code.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			// Shares the row's description built by buildNowPlayingText, falling back to the
			// station name when it is empty.
			if (shareMenuEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String shareSubject = buildNowPlayingText(item);
						if (shareSubject.length() == 0) {
							shareSubject = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			// download the track and play it when done
			if (playlist != null) {
				// Download then play: the play intent carries the row index, playlist id, manager
				// prefix, title and a pending load of the saved playlist, each pending intent
				// taking a fresh request code so different requests are not merged.
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					PendingIntent autoPlayIntent = null;
					Playlist currentPlaylist = playlist;
					String itemTitle = item.title;
					Intent autoPlayActionIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
					autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
					autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100520_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", itemTitle);
					}
					intent = Radio100520_PlaylistManager.createLoadIntent(this, "Radio100520_playlist.json");
					autoPlayActionIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), intent, 0));
					autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayActionIntent, 0);
					if (autoPlayIntent != null) {
						// Uses the bound cache service when there is one, otherwise starts the
						// cache service with a DOWNLOAD intent carrying the auto-play intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri, false, true, autoPlayIntent);
						} else {
							Context context = getApplicationContext();
							intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
							intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
							intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download the track without playing it
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
					// Download only: the cache service is started with auto-play off when it is
					// not bound.
					if (audioCacheService == null) {
						Context context = getApplicationContext();
						intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
						intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFileDefault(item.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// The current track's player is released before its cache size is reset to 0; for
				// any other row only the cache size is reset, and the list is redrawn when either
				// happened.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Stop whatever is playing the item.
					audioService.releasePlayer();
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(position), 0);
					}
					fromCurrentTrack = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheSize(playlist.getUri(position), 0);
					fromCurrentTrack = true;
				}
				if (fromCurrentTrack) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete the downloaded file
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Deleting a download goes through a DELETE intent when the cache service is
					// not bound.
					if (audioCacheService == null) {
						Context context = getApplicationContext();
						intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, context, AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCacheFile(item.uri);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the superclass, and every handled group returns true.
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view when it exists; otherwise only records the
		// request so onCreateOptionsMenu can show it.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshProgress() {
		// Also clears any recorded request, so a later menu creation shows no spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// The task and pending item are cleared before posting, so cancelling the progress dialog
		// in between finds no task to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Formats stream statistics the same way as the live-stream callback in onPrepareDialog;
		// artist, album and year are always left empty because stream info has none.
		if (info != null && info != TrackInfo2.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0? item.title + eol + eol + info.getSongTitle(): item.title;
			trackInfoShoutcast =
				getString(info.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline)	+ eol
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
				+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
}
