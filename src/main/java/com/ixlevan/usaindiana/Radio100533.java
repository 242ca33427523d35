/*
 * Drives a radio screen that lists a set of tracks and controls playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or, when expandable,
 * loaded and expanded by Radio100533_PlaylistManager. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, and AudioServiceReceiver turns service broadcasts into
 * button, seek bar and title updates. The service binding and all three receivers are set up in
 * onStart and torn down in onStop. Track info is fetched by background tasks started from
 * onPrepareDialog and shown in two managed dialogs. Context menu actions cover sharing, downloads,
 * and setting a track as a ringtone, notification or alarm sound after a chain of permission
 * requests.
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
 * Serves as the click listener for the control buttons and as the playlist adapter's row click and
 * track menu listener, so row taps arrive in onItemClick and row context menus are built by
 * onCreateTrackMenu.
 */
public class Radio100533 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Sound request (permission type and row index) that is waiting on the write-settings screen
	 * or a permission dialog. A value of -1 in both means nothing is pending. Both are reset when
	 * a request finishes, is cancelled or is denied, so a late result cannot act on a stale row.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	/**
	 * String resource for the station name, looked up once in onCreate. It is used for the
	 * fallback "listening to" share text when no track text can be built.
	 */
	int defaultTitleRes = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand. When
	 * true, onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for a fresh launch that did not come from a notification. It makes the first track
	 * play as soon as both the playlist and the service are available, and is cleared after that
	 * first attempt.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Row index from the AutoPlayTrack launch extra, or -1. It is consumed once by whichever of
	 * refreshPlaylistAdapter or onServiceConnected first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text put into the title view. It is kept even when the view is missing, saved across
	 * recreation, and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * The trackInfo fields hold what the track info dialog shows. They are filled by fillTrackInfo
	 * or ResultListener, read by onPrepareDialog and saved in onSaveInstanceState so the dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched while the loading dialog is up; it is cleared as soon as a
	 * result or failure arrives.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose info lookup failed with error code -3 or -1. Later
	 * requests for that same URI skip the network lookup and show the basic info directly.
	 */
	volatile String lastBadHtml;
	private static boolean sharedFlag = true;
	/**
	 * Shared across instances; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * serviceBound is true once onServiceConnected has run. serviceBinding is true from the bind
	 * call until onStop, which keeps onStart from binding twice while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private View trackInfoView;
	/**
	 * One toast is reused by showToast so that quick successive messages replace each other
	 * instead of queueing.
	 */
	private Toast toast = null;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private MenuItem refreshItem;
	/**
	 * The permission type constants serve as context menu group ids, as request codes for the
	 * storage permission, and as pendingPermissionType values. Ringtone and notification map to
	 * sound types 1 and 2 in setAsSound, and alarm maps to type 4.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOADING_DIALOG = 3;
	/**
	 * Toggled on each blinker tick so the time text alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so Runnables posted here run on the UI thread. The task callbacks
	 * use it to swap dialogs and touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Set by cacheConnection when a cache service connects. While it is null, the download and
	 * delete actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceHolder cacheBinding;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100533_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared checker for the "material" parent type.
		return checker.isReachable(this, "material");
	}

	/**
	 * Builds the two managed dialogs once per id; removeDialog discards one so the next showDialog
	 * calls this again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its text views and scroll view later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel stops onSaveInstanceState from marking
						// the dialog as open, so it is not filled again after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				});

			dialog = builder.create();
			break;

		case LOADING_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the loading dialog stops the lookup and clears trackInfoItem, so a late
			// result cannot pop up the info dialog. Removing the dialog makes the next request
			// build a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(LOADING_DIALOG);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section (artist, album, year, shoutcast, description) is shown only when its
			// text is non-empty, and its heading and divider line are hidden with it. The title
			// always shows, with the track_has_no_title text as its fallback.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the newly set description has
							// been laid out; scrolling right away could clamp to the old content
							// height. trackInfoScrollY is 0 for a new dialog and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
			break;

		case LOADING_DIALOG:
			// The item is copied to a final local so the error Runnable below can still use it
			// after the field is cleared.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				// Live streams go to StreamInfoTask unless their URI is the last one that failed.
				// In that case the dialog is filled from the item alone, using TrackInfo2.empty().
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						trackInfoItem = trackItem;
						StreamListener l = new StreamListener(trackItem);
						StreamInfoTask streamTask = new StreamInfoTask(l);
						infoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = trackItem;
					ResultListener l = new ResultListener(trackItem);
					// Bundled assets are opened through the asset manager. For example, folder
					// "Radio100533/radio_playlist_33" and URI "a.mp3" give
					// "Radio100533/radio_playlist_33/a.mp3", while an empty or null folder uses
					// the URI as is. Other items are fetched from their URI by RemoteInfoTask.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(l);
						infoTask = task;
						try {
							String path;
							String item_assetPath = trackItem.uri;
							String playlist_assetPath = playlist != null ? playlist.folder : "Radio100533/radio_playlist_33";
							if (playlist_assetPath == null || "".equals(playlist_assetPath)) {
								path = item_assetPath;
							} else {
								path = playlist_assetPath + '/' + item_assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(LOADING_DIALOG);
										fillTrackInfo(trackItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(l);
						infoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no item to fetch, the dialog is removed on a later turn of the message loop
				// rather than inside its own prepare call, and a toast reports that no track info
				// could be got.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(LOADING_DIALOG);
							Toast.makeText(Radio100533.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	private boolean isNewHtml(String url) {
		// True for any non-null URL other than the last one that failed. A null URL counts as
		// already failed.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Receives results from StreamInfoTask for one live stream item and shows them through
	 * showTrackInfo.
	 */
	private class StreamListener implements StreamInfoTask.LookupListener {
		private AudioItem item;

		public StreamListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo2 m3uInfo) {
			showTrackInfo(item, m3uInfo);
		}

		@Override
		public void onError(String url, int code) {
			// Only error codes -3 and -1 mark the URL as bad. Other errors leave lastBadHtml
			// unchanged, so the next request for that URL tries the lookup again.
			if (code == -3 || code == -1) {
				lastBadHtml = url;
			}
		}
	}

	/**
	 * Receives tag results from AssetInfoTask or RemoteInfoTask and posts the info dialog to the
	 * UI thread.
	 */
	private class ResultListener implements TrackInfoCallback {
		private AudioItem item;

		public ResultListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// A null result still opens the dialog: the title falls back to the item's title
			// below, and artist, album and year become empty strings so their sections are hidden.
			final String title = info != null ? info.title : null;
			final String artist = info != null ? info.artist : "";
			final String album = info != null ? info.album : "";
			final String year = info != null ? info.year : "";
			// The task and pending item are cleared before posting, so a loading dialog cancelled
			// in the meantime finds nothing left to cancel.
			infoTask = null;
			trackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(LOADING_DIALOG);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Shared finish step for live streams: it clears the pending lookup, then on the UI thread
	 * swaps the loading dialog for the info dialog with the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(LOADING_DIALOG);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream. Artist, album and year are always cleared here,
	 * so only the title, shoutcast and description sections can show.
	 */
	private void fillTrackInfo(AudioItem track, TrackInfo2 info) {
		String shoutcast;
		// The comparison is by reference, so only the exact object returned by TrackInfo2.empty()
		// counts as no metadata.
		if (info != null && info != TrackInfo2.empty()) {
			String sep = System.getProperty("line.separator");
			String value;

			// With station title "Jazz" and song title "Blue", the dialog title becomes "Jazz",
			// two line separators, then "Blue". With no song title it is just "Jazz".
			if (info.getSongTitle().length() > 0) {
				value = track.title + sep + sep + info.getSongTitle();
			} else {
				value = track.title;
			}
			trackInfoTitle = value;

			String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Five lines, joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, max listeners, and bitrate.
			shoutcast = status + sep
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
						+ getString(R.string.metadata_bitrate, info.bitrate)
			;
		} else {
			trackInfoTitle = track.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state still carries
		// the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Writes the mode to the local playlist, to the service's own playlist object and to the
	 * player preferences, so the choice holds whether or not the service is playing this list.
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist _playlist = audioService != null ? audioService.getPlaylist() : null;
		if (_playlist != null) {
			_playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Works like setShuffleMode for repeat mode, except the service is updated through its setter
	 * rather than through its playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private boolean hasPhoneService() {
		// A device with no TelephonyManager is treated as having phone service. Only a phone type
		// of NONE blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a runtime-checked special permission in API 23. Before that,
		// holding it in the manifest is enough, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The mode is taken from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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

	@Override
	public void onStart() {
		super.onStart();
		// The player type is refreshed before binding, so a preference changed while the activity
		// was stopped takes effect here.
		playerSource = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. The binding flag blocks a second bind
		// until onStop resets it, since onServiceConnected arrives asynchronously.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so each start-stop cycle registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Fills the controls right away when the service is already connected from before; on a
		// fresh start this does nothing until onServiceConnected.
		updateNowPlayingUi();
	}

	/**
	 * Handles the playlist manager's broadcasts. A finished load or expansion replaces the local
	 * playlist, a load that found nothing starts an expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is checked before playlist is replaced, so it compares the service with the
				// old local playlist. It is true when the service has no playlist or is already on
				// this list, and only then is the new object handed over.
				boolean newPlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.ShuffleMode shuffleMode;

				// Repeat is forced OFF on every load, while shuffle carries over from the previous
				// playlist through getPlaybackMode, which is called before the field is replaced.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				Playlist _playlist = Radio100533_PlaylistManager.getCurrentPlaylist();

				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistOnService(playlist);
					refreshPlaylistAdapter();
					// The freshly loaded playlist is saved back at once, through the manager's
					// SAVE action.
					savePlaylist();

					if (newPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					// A paused service gets the blinking time text back, because the receiver was
					// not listening when the pause happened.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
				// the reply comes back as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			} else
			if ("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a load, but without saving, because the expand request
				// already asks the manager to save after expanding.
				boolean newPlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				shuffleMode = getPlaybackMode();
				Playlist _playlist = Radio100533_PlaylistManager.getCurrentPlaylist();

				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistOnService(playlist);
					refreshPlaylistAdapter();

					if (newPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else
			if ("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			} else
			if ("com.ixlevan.usaindiana.Radio100533.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringValue = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
				if (stringValue != null) {
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant;
					// only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
					switch (status) {
					default:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Relays service broadcasts to the controls. Everything is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action)) {
				String stringValue = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringValue);
				switch (state) {
				case Stopped:
					// On stop, progress and buttons are reset and the title is blanked, unless the
					// title already shows the no-track text.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					// Preparing shows the pause button and zero progress before any position
					// broadcasts arrive.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the list, so the row state shown by the adapter
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is both the seek bar progress and the input to TimeFormatter
					// for the time text; without a seek bar only the text is updated.
					int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else
			if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text that arrives while the
				// service is stopped is blanked, unless the title already reads no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else
			if ("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.ixlevan.usaindiana.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist. maxPlaylistAge is passed through in
	 * milliseconds, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100533.PlaylistManager.action.LOAD", null, this, Radio100533_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100533_playlist.json");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * The service keeps its own playlist object. If it holds a different playlist (isSamePlaylist
	 * false), nothing is handed over and the method returns early. If it holds the same playlist
	 * with different contents, the current index is carried across by looking up the service's
	 * current item, first as an item and then by URI. An index that is not valid in the new
	 * playlist leaves that playlist's index alone. In every case where the service already had a
	 * playlist and no early return happened, its playback state is copied before the new playlist
	 * is set.
	 */
	private void setCurrentPlaylistOnService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds an equal playlist, no index needs carrying over,
				// and only the playback state is copied below.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item the
					// service reports as current. Otherwise that item is looked up in the new
					// playlist.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			// Every handover to the service in this activity sets player type 3, the same value
			// sent as the PLAYER_TYPE extra.
			audioService.playerType = 3;
		}
	}

	/**
	 * Registers an empty playlist built from the same key, shuffle mode and owner as the manager's
	 * current playlist, then sends the resource array ids so the manager fills it. The JSON file
	 * is written after expansion, and the refresh animation runs until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100533_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio100533/radio_playlist_33";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio100533_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100533_track_files);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100533_track_titles);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100533_track_descriptions);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100533_track_types);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100533_playlist.json");
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, so the list's
	 * layout state is kept. The saved scroll anchor is reapplied on every call.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100533));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Deal with request to play a specific track.
			if (autoPlayTrack >= 0) {
				// A requested track plays only when the service is stopped, or is paused on a
				// different playlist; it never interrupts this playlist or active playback. The
				// request is dropped either way.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (!isCurrent && audioService.isPaused())) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a row request, a fresh launch plays row 0 under the same
				// stopped-or-paused-elsewhere rule. When the service is not connected yet, both
				// flags stay set for onServiceConnected.
				if (!autoPlayOnStart) {
					return;
				}

				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (!isCurrent && audioService.isPaused())) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private void restoreScrollPosition() {
		// Reads the anchor from this activity's own preferences, where savePlaybackState writes
		// it; a missing value scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int anchor = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(anchor);
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Shared preferences file for the player modes, holding PLAYLIST_MODE and REPEAT_MODE as
		// enum names.
		return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Called from onPause and before a refresh. It stores the list anchor and, when a playlist
	 * exists, its playback state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the visible position of an item that's fully visible, or assume position 0.
			int anchor = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (anchor == RecyclerView.NO_POSITION) {
				anchor = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", anchor);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when no save or expansion is already running, so a stop in
		// the middle of a refresh does not save a half-built list.
		if (playlistExpandable && !Radio100533_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();
		if (timeCurrentView != null) {
			// Drops a pending progress tick posted on the time view; the view references are
			// nulled so they are looked up again next time.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, and a null reference leaves
			// audioService null, which every caller checks.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist _playlist = audioService.getPlaylist();
				// The service has no playlist yet, or an empty one.
				if (_playlist == null || _playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, its instance replaces the
					// local one and goes to the adapter, so both share the service's current index
					// and state.
					if (playlist.isSamePlaylist(_playlist)) {
						playlist = _playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(_playlist);
						}
					}
				}
				// Deal with request to play a specific track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Plays the requested row, or row 0 on a fresh launch, only when the service is
				// stopped or paused on another playlist. Both requests are cleared afterwards, so
				// a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (!autoPlayOnStart) {
						return;
					}

					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Syncs the controls with the service when it plays this playlist. The title is read only when
	 * the view reference was reset (after playTrack or onStop), and a one-second progress tick is
	 * rescheduled while playing.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps only one progress tick queued, however often
					// this runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The main gate for UI updates: true only when both objects exist and the service's
		// playlist counts as the same list as the local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			// On connect, the cache service is pointed at the shared cache file and asked to merge
			// in this screen's own cache file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoaderForMerge("Radio100533_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Looks up the time view lazily and keeps it, so calls made before the view exists do nothing.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the time view is known, and then forces it visible so a pause blink cannot
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and playing this playlist.
		// Playback of another playlist leaves the play button visible here.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on each BlinkTimer tick: it shows the time text when blinkVisible is true and
			// hides it otherwise, then flips the flag.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position once a second. It reposts itself
	 * only while the service is playing, so a pause or stop ends the chain; a position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		// Cleared here after being set by onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// A lookup still running is saved as its item, so onCreate can mark the restore as a
		// config change and the lookup can be restarted.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its own icon, or removed entirely when
		// sharing is off.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only for expandable playlists. A refresh requested before this
		// point (startProgressWhenReady) starts its animation now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's overload receives the inflater and menu with false as its last argument
		// and gives the result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static current playlist rather than in the
		// intent, so it must be set before the SAVE action runs.
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100533.PlaylistManager.action.SAVE", null, this, Radio100533_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100533_playlist.json");
		Radio100533_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyToolbarColor(int color) {
		// A color of -1 means the color comes from the toolbar theme attribute. If that attribute
		// is missing too, primaryColor keeps its previous value.
		if (color == -1) {
			int _toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (_toolbarThemeAttr != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, _toolbarThemeAttr));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		// The secondary color starts as the primary and becomes the theme's accent when the
		// toolbar theme exists. The play, pause and stop icons and the title and time texts are
		// all tinted with the primary.
		int _toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (_toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, _toolbarThemeAttr), primaryColor);
		}

		ImageView image;

		image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;

		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startRefreshAnimation() {
		boolean startWhenReady = true;

		// Without a refresh item the request is only remembered in startProgressWhenReady, and
		// onCreateOptionsMenu starts the animation later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}

		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid row, not a live
	 * stream, and phone service when type is 1 (ringtone). Only then does SetRingtoneService
	 * receive the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			String typeName = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String soundName = getSoundTypeName(type);
					String msg = getString(R.string.unable_to_set_live_stream, soundName);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}

				final boolean hasPhoneService = hasPhoneService();
				// Type 1 is the ringtone. Notification and alarm sounds are allowed without phone
				// service.
				if (!hasPhoneService && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
				setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtone);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before anything else, because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100533_activity_title);

		// The stub is swapped for the radio controls layout. With NO_ID set as the inflated id,
		// the inflated root keeps its own id, so later lookups of the buttons find them.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// A fixed-size list lets RecyclerView skip relayout of the list itself when adapter
		// contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = StationNames.getStationId(this);
		}

		Intent intent;
		// This local shadows the field. It is true when the info dialog was open or a lookup was
		// running at save time, and it makes the playlist load skip the age limit.
		boolean configChanging = false;
		if (savedInstanceState != null) {
			Bundle state = savedInstanceState;
			configChanging = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = configChanging;
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				configChanging = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		{
			intent = getIntent();
			if (intent != null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				fromNotification = intent.getBooleanExtra("fromNotification", false);
			}
		}

		// A restored activity or a notification launch must not restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, for example after rotation, no new
		// request is sent; the pending result arrives through the receiver registered in onStart.
		if (!Radio100533_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100533_track_types, R.array.Radio100533_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old, and a restore with
				// info dialog state passes 0 instead.
				long maxPlaylistAge = !showingTrackInfo && !configChanging ? 86400000L : 0L;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A non-expandable playlist is built right away from the four resource arrays,
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio100533/radio_playlist_33";

				Playlist.PlaylistExpander helper = expander.withResources(this,
						R.array.Radio100533_track_files,
						R.array.Radio100533_track_titles,
						R.array.Radio100533_track_descriptions,
						R.array.Radio100533_track_types);
				helper.source = Playlist.PlaylistSource.AUTOMATIC;
				helper.shuffleMode = getPlaybackMode();
				helper.repeatMode = Playlist.RepeatMode.OFF;
				helper.ownerClassName = getClass().getName();
				playlist = helper.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100533_track_types, R.array.Radio100533_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean isExpanding = Radio100533_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor use the theme color until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent;

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
			// Play hands this playlist to the service first, so pressing play after another
			// screen's playback switches the service over. It then sends the current index, or 0
			// when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int position = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
			intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		} else
		if (viewId == R.id.pause) {
			if (audioService != null) {
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		} else
		if (viewId == R.id.stop) {
			if (audioService != null) {
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		} else
		if (viewId == R.id.prev) {
			// While the service plays this list, previous and next go to the service. Otherwise
			// only the local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with
			// the new state.
			Playlist.ShuffleMode mode = getPlaybackMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else
		if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a
			// playlist it starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();

		switch (itemId) {
		default:
			break;

		case R.id.share:
			String msg = "";

			// The share text prefers the service's current track: its now playing text (unless it
			// is the no-track text), followed by the URI for remote items. Without a service
			// track, the playlist's current item is used, and the station name is the last
			// fallback.
			if (audioService != null && audioService.hasTrack()) {
			final String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, trackTitle);
			}

			AudioItem item2 = audioService.getCurrentItem();
			if (item2 != null && item2.isRemote()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item2.uri;
			}
		} else
		if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem track = playlist.getCurrentItem();
			msg = buildNowPlayingText(track);
		}

		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
		}

		Intent messageIntent = new Intent(Intent.ACTION_SEND);
		messageIntent.setType("text/plain");
		messageIntent.putExtra(Intent.EXTRA_TEXT, msg);

		startActivity(messageIntent);
		handled = true;
		break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;

		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			// The shuffle items report false, so the super class still gets the item after the
			// mode is set.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		handled = true;
		break;

		case R.id.refresh:
			// The scroll anchor is saved before the list is rebuilt, so refreshPlaylistAdapter can
			// restore it.
			savePlaybackState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Items left unhandled are passed to the super class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int groupId) {
		// The row position is used as the item id of every entry and the group id picks the
		// action; onContextItemSelected reads them back the same way.
		if (playlist == null || !playlist.isValidIndex(groupId)) {
			return;
		}

		AudioItem item = playlist.getItem(groupId);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Group 6 opens the track info dialog.
			menu.add(6, groupId, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone, notification and alarm entries use the permission type constants as group ids,
		// so those values travel unchanged through the permission flow.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(PERMISSION_TYPE_RINGTONE, groupId, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(PERMISSION_TYPE_NOTIFICATION, groupId, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(PERMISSION_TYPE_ALARM, groupId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, groupId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position; -1 marks an entry that did not come from
		// onCreateTrackMenu.
		final int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				// Info is requested by setting trackInfoItem and showing the loading dialog;
				// onPrepareDialog then starts the lookup.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					trackInfoItem = item;
					showDialog(LOADING_DIALOG);
				}
			}
			return true;
		}

		Intent intent = null;

		switch (groupId) {
		default:
			return super.onContextItemSelected(menuItem);

		case 1:
			if (ringtoneEnabled) {
			// When system settings can already be written, the storage permission is checked next.
			// Otherwise the write-settings screen comes first, and onActivityResult continues the
			// chain.
			if (canWriteSettings()) {
				requestStoragePermissionForSound(PERMISSION_TYPE_RINGTONE, position);
			} else {
				requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, position);
			}
			}
			break;

		case 2:
			if (notificationEnabled) {
			if (canWriteSettings()) {
				requestStoragePermissionForSound(PERMISSION_TYPE_NOTIFICATION, position);
			} else {
				requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, position);
			}
			}
			break;

		case 3:
			if (alarmEnabled) {
			if (canWriteSettings()) {
				requestStoragePermissionForSound(PERMISSION_TYPE_ALARM, position);
			} else {
				requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, position);
			}
			}
			break;

		case 4:
			if (shareEnabled) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					String msg = buildNowPlayingText(track);
					if (msg.length() == 0) {
						msg = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, msg);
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
			// Download the track and play it when done.
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Two separate request codes keep the play and load PendingIntents distinct,
					// since PendingIntents with equal intents and request codes would share one
					// identity.
					int requestCode = IdGenerator.next();
					Playlist _playlist = playlist;
					final String displayText = track.title;

					intent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
					intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);

					if (_playlist != null) {
						intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", _playlist.id);
					}

					intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100533_PlaylistManager.getActionPrefix());

					if (displayText != null && !displayText.isEmpty()) {
						intent.putExtra("com.ixlevan.usaindiana.extra.TITLE", displayText);
					}

					// The play intent carries a PendingIntent that reloads the saved playlist,
					// plus the playlist id and manager prefix, so the service can rebuild the list
					// before playing.
					Intent loadIntent = Radio100533_PlaylistManager.createLoadIntent(this, "Radio100533_playlist.json");
					intent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playIntent != null) {
						// A bound cache service downloads directly and fires playIntent when done.
						// Otherwise AudioCacheService is started with the same data as extras.
						if (cacheService != null) {
							cacheService.downloadFile(track.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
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
			// Download the track.
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
						intent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadFileDefault(track.uri);
					}
				}
			}
			break;

		case 13:
			// Stream the track.
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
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
			// Pause the track if it is the current one.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop the track if it is the current one.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			// When the row is the service's current track, the player is released before the cache
			// size is reset to 0. Otherwise only the cache size is reset, and only when the cache
			// service is bound. The list is redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.releasePlayer();
					if (cacheService != null) {
						cacheService.setCacheSize(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setCacheSize(playlist.getUri(position), 0);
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

		case 19:
			// Delete the downloaded file.
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (cacheService == null) {
						intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", track.uri);
						startService(intent);
					} else {
						cacheService.deleteCacheFile(track.uri);
					}
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names and throws for any other value; callers
	 * pass only these three.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

		case 1:
			resId = R.string.ringtone;
			break;

		case 2:
			resId = R.string.notification_sound;
			break;

		case 4:
			resId = R.string.alarm_sound;
			break;
		}

		return getString(resId);
	}

	/**
	 * False when the cache service is not bound or the name is empty, so callers treat those
	 * records as having no file.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache records with the files on disk and with the service's current track, on
	 * a background thread. host must be assigned before execute is called. A cached record whose
	 * file is gone, or any cached record while cacheEnabled is false, is marked uncached. A
	 * DOWNLOADED record becomes cached when cacheEnabled is true and the file exists; otherwise it
	 * goes back to NONE. PLAYING or STREAMING records on tracks other than the service's current
	 * one become STOPPED. The current track's record mirrors the service. The result tells
	 * onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio100533 host;

		@Override
		protected final Object doInBackground(Object... params) {
			// The host's fields are read from the background thread while the UI thread may
			// replace them, so the local playlist variable can differ from host.playlist.
			Playlist playlist = host.playlist;
			boolean changed = false;

			if (playlist != null && host.cacheService != null) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (host.audioService != null) {
					boolean pausedTrackIsCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another playlist, every track is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentTrack = pausedTrackIsCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = host.playlist.getItem(i);
						if (track != null) {
							String assetPath = track.uri;
							boolean trackIsCurrent = track.isSameAs(currentTrack);

							if (host.cacheService.isCacheItemAvailable(assetPath)) {
								CacheItem item = host.cacheService.getCacheItem(assetPath);
								if (item.pinned) {
									if (!(cacheEnabled && host.cachedFileExists(item.fileName))) {
										host.cacheService.setCacheItemFlag(assetPath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && host.cachedFileExists(item.fileName)) {
										host.cacheService.setCacheItemFlag(assetPath, true);
									} else {
										host.cacheService.setCacheItemStatus(assetPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState state = item.state;
								// QUEUED records start their downloads here only when
								// auto-download is on and the track can be downloaded and is not a
								// live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										host.cacheService.downloadFileDefault(track.uri);
									}
								} else
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!pausedTrackIsCurrent || !trackIsCurrent))
								{
									host.cacheService.setCacheItemStatus(assetPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (pausedTrackIsCurrent && trackIsCurrent) {
								CacheItem.CacheState state;
								if (host.audioService.isPlaying()) {
									state = host.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!host.audioService.isPaused()) {
										// A stopped service leaves the current track's record
										// unchanged.
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								host.cacheService.setCacheItemStatus(assetPath, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file and cache-flag reconciliation runs, and
					// playback states are left alone.
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = host.playlist.getItem(i);
						if (track != null) {
							String assetPath = track.uri;

							if (host.cacheService.isCacheItemAvailable(assetPath)) {
								CacheItem item = host.cacheService.getCacheItem(assetPath);
								if (item.pinned) {
									if (cacheEnabled && host.cachedFileExists(item.fileName)) {
										continue;
									}
									host.cacheService.setCacheItemFlag(assetPath, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && host.cachedFileExists(item.fileName)) {
										host.cacheService.setCacheItemFlag(assetPath, true);
									} else {
										host.cacheService.setCacheItemStatus(assetPath, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final boolean changed = ((Boolean)result).booleanValue();
			// A cancelled task skips the redraw, so a task cancelled in onStop does not touch the
			// list.
			if (isCancelled()) {
				return;
			}

			if (changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other tap plays that row.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues to the storage permission only if the
		// setting was granted and a request is pending; otherwise the pending request is dropped.
		if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionForSound(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Remembers the request and shows a rationale dialog; OK opens the system screen for this
	 * package with a known request code, while Cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener rationaleDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
					startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				rationaleDialogListener,
				cancelDialogListener);
	}

	/**
	 * When storage access is already granted, the sound is set immediately and the pending request
	 * is cleared. Otherwise permission is requested, after a rationale dialog when the system asks
	 * for one, with the permission type as request code.
	 */
	private void requestStoragePermissionForSound(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		int checkType = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkType != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				DialogInterface.OnClickListener rationaleDialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
								// Try again.
								ActivityCompat.requestPermissions(Radio100533.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
									rationaleDialogListener,
									cancelDialogListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionType);
			}
		} else {
			switch (pendingPermissionType) {
			case PERMISSION_TYPE_RINGTONE:
				setAsSound(pendingItemIndex, 1);
				break;

			case PERMISSION_TYPE_NOTIFICATION:
				setAsSound(pendingItemIndex, 2);
				break;

			case PERMISSION_TYPE_ALARM:
				setAsSound(pendingItemIndex, 4);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener onCancel)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the permission type, so each case maps to setAsSound's sound type:
		// 1, 2, or 4 for the alarm.
		switch (requestCode) {
		case PERMISSION_TYPE_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 1);
			}
			break;
		}

		case PERMISSION_TYPE_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 2);
			}
			break;
		}

		case PERMISSION_TYPE_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after any result, granted or not, including codes passed
		// to the super class.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, an expandable playlist that was expanded last time is expanded again,
		// and a saved one is reloaded with a one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio100533_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long oneDayMillisecs = 86400000L;
				loadPlaylist(oneDayMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls' background unchanged; the text color always goes
		// to applyToolbarColor, where -1 means the theme color.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The index is set before the service gets the playlist, so the play action starts at the
	 * chosen row. Nothing plays when the adapter has no item at that position or the service is
	 * not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the title view makes updateNowPlayingUi read the new track's text from the
			// service.
			trackTitleView = null;
			// When the connection was lost, the play intent is reused to bind again, and the UI is
			// refreshed in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Builds the text inside the listening_to string. A title with artist "Rock", year "1999" and
	 * no album gives "Title (Rock, 1999)". Remote items get their URI appended after a space, and
	 * an item without a title uses its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String msg = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				msg = item.title;
				String genre = item.artist;
				String year = item.year;
				String length = item.album;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasLength = length != null && length.length() > 0;
				if (hasGenre || hasYear || hasLength) {
					msg += " (";
					if (hasGenre) {
						msg += genre;
						if (hasYear) {
							msg += ", " + year;
						}
						if (hasLength) {
							msg += ", " + length;
						}
					} else
					if (hasYear) {
						msg += year;
						if (hasLength) {
							msg += ", " + length;
						}
					} else
					if (hasLength) {
						msg += length;
					}
					msg += ")";
				}
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					msg = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Gives "radio_event", the lower-cased type name with an "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		String event = "Radio";
		return event.toLowerCase() + "_event";
	}
}
