/*
 * Plays a radio station's playlist: rows in a RecyclerView, a bar of play, pause and stop
 * controls, and playback delegated to a bound AudioService. onCreate builds the playlist from
 * array resources, or asks Radio100515_PlaylistManager to load or expand it. The manager's reply
 * comes back as a local broadcast, and from there refreshPlaylistAdapter and syncServicePlaylist
 * take over. onStart binds the player and registers three broadcast receivers, and onStop saves,
 * unbinds and unregisters them. Per-row actions come from a context menu whose group ID selects
 * the action, and setting a ringtone passes through a write-settings step, a storage-permission
 * step and then SetRingtoneService. Track details go through a progress dialog whose
 * onPrepareDialog starts a lookup task, and the task's callback fills the trackInfo fields that
 * the info dialog reads.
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

public class Radio100515 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{


	/**
	 * Builds share text as "title (artist, album, year)", using only the parts that are present
	 * and separating them with commas. Remote items also get their uri. For example, title "Song",
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". With no title, only the uri is
	 * used. A null item leaves the text empty, but the result is still passed through the
	 * listening_to format.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}
				// Only titled items reach this point, so a remote item's uri follows the title and
				// its bracketed details after a single space.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else
			{
				// Untitled items skip the metadata altogether, and the uri stands in for the title
				// when it is non-empty.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private static boolean firstRun = true;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean isRetaining;

	/**
	 * These values have three roles that must stay equal: the context-menu group IDs added in
	 * onCreateTrackMenu, the runtime-permission request codes, and the value stored in
	 * pendingRequestCode while a permission is pending.
	 */
	protected static final int SET_RINGTONE = 1;
	protected static final int SET_NOTIFICATION = 2;
	protected static final int SET_ALARM = 3;

	/**
	 * Dialog IDs for showDialog and onCreateDialog. They share the numbers 2 and 3 with
	 * SET_NOTIFICATION and SET_ALARM, but dialog IDs and menu group IDs are separate spaces.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult tests for it, and it is
	 * kept apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Assigned in onCreate. playTrack, onClick and the receivers call getAdapter on it directly,
	 * so they depend on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled by onToolbarSwatchReady when it gets a real background colour, and painted onto the
	 * music_controls bar.
	 */
	private int toolbarColor;

	/**
	 * Stores the sound type and row in the pending fields before anything else, because the
	 * rationale dialog and onRequestPermissionsResult read them back later. If storage is already
	 * granted, the sound is set at once and the fields are cleared. Otherwise the permission is
	 * requested with the SET_* value as the request code, and onRequestPermissionsResult maps that
	 * code back to a RingtoneManager type.
	 */
	private void requestStorageThenSetSound(final int type, final int itemPosition)
	{
		// Save the relevant information.
		pendingRequestCode = type;
		pendingSoundTrack = itemPosition;

		// Ensure storage permission is granted, then actually set the sound.
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionGranted = ContextCompat.checkSelfPermission(this, permission);
		if (permissionGranted == PackageManager.PERMISSION_GRANTED)
		{
			// Maps the SET_* codes to RingtoneManager types. Any other value sets nothing, but the
			// pending fields are still cleared below.
			switch (type)
			{
				case SET_RINGTONE:
					setSoundFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION:
					setSoundFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM:
					setSoundFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset stored information.
			pendingRequestCode = -1;
			pendingSoundTrack = -1;
		}
		else
		{
			// True when the user has refused before without choosing not to be asked again, so an
			// explanation is shown before the system prompt.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// Don't request permission, just explain it first.
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// showConfirmDialog gives this one listener to both buttons, so `which`
						// tells them apart. OK requests the permission using pendingRequestCode as
						// the request code. Cancel and any other value drop the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// If user confirmed, ask for permission.
								android.support.v4.app.ActivityCompat.requestPermissions(
										Radio100515.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset stored information.
								pendingRequestCode = -1;
								pendingSoundTrack = -1;
								break;
						}
					}
				};
				// Back or a touch outside the dialog dismisses it without a button, so this
				// listener clears the pending request in the same way as Cancel.
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset stored information.
						pendingRequestCode = -1;
						pendingSoundTrack = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// Go ahead and ask immediately.
				android.support.v4.app.ActivityCompat.requestPermissions(
						Radio100515.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than the
	 * given age. Callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles the reply,
	 * which is either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.LOAD", null, this, Radio100515_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Finishes a live-stream lookup. It is reached from the StreamInfoTask result, or directly
	 * with TrackInfo2.empty() when no lookup is made. The task state is cleared at once, and the
	 * dialog work is posted to the main handler. The title gets the stream's song title after a
	 * blank line, and a block of status, listener, peak, maximum and bitrate lines goes into the
	 * shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Reset metadata task status since we're done.
		trackInfoTask = null;
		pendingItem = null;

		final Handler handler = mainHandler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the dialog to get rid of the progress box.
					removeDialog(GET_TRACK_INFO_DIALOG);


					// Compares by reference, so only the exact empty() instance, or null, takes
					// the fallback branch.
					if ((info != null) && (info != TrackInfo2.empty()))
					{
						String newLine = System.getProperty("line.separator");
						String infoTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							infoTitle += newLine + newLine + info.getSongTitle();
						}
						trackInfoTitle = infoTitle;

						// A non-zero `online` value picks the online status string, and zero picks
						// offline.
						String status = getString((info.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String shoutcast = status +
								newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata carries no artist, album or year. These are cleared so that
					// onPrepareDialog hides those sections instead of showing values from an
					// earlier track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog opens at the top. onSaveInstanceState overwrites this value
					// with the live scroll offset while the dialog is showing.
					trackInfoScrollY = 0;

					// Show the track information.
					showingTrackInfo = true;
					// onPrepareDialog reads every trackInfo field when this call is made, so all
					// of them have to be assigned before it.
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
	 * be different objects. The mode name is then committed synchronously to the shared
	 * preferences. A null or empty prompt skips the toast, which lets menu selections change the
	 * mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		final Playlist temp = (audioService != null) ? audioService.getPlaylist() : null;
		if (temp != null)
		{
			temp.shuffleMode = mode;
		}

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_PLAYLIST_MODE, mode.name());
				spe.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
		{
			showToast(prompt);
		}
	}
	/**
	 * Same pattern as setPlaylistMode, except that the service is updated through setRepeatMode
	 * and the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_REPEAT_MODE, mode.name());
				spe.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
		{
			showToast(prompt);
		}
	}

	/**
	 * One listener serves both buttons and must branch on `which`. Dismissing without a button
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause is visible and play is hidden only when `playing` is true and the service holds this
	 * activity's playlist. For example, while another playlist plays, play stays visible. View
	 * lookups are cached in the button fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean isPlayingThis = playing && isPlayingThisPlaylist();

		ImageButton play = playButton;
		if (play == null)
		{
			play = (ImageButton) findViewById(R.id.play);
		}
		if (play != null)
		{
			if (isPlayingThis)
			{
				play.setVisibility(View.GONE);
			}
			else
			{
				play.setVisibility(View.VISIBLE);
			}
		}
		playButton = play;

		ImageButton pause = pauseButton;
		if (pause == null)
		{
			pause = (ImageButton) findViewById(R.id.pause);
		}
		if (pause != null)
		{
			if (isPlayingThis)
			{
				pause.setVisibility(View.VISIBLE);
			}
			else
			{
				pause.setVisibility(View.GONE);
			}
		}
		pauseButton = pause;
	}

	/**
	 * Returns false for a null uri or for the uri stored in lastHtml. StreamInfoTask's error
	 * callback stores that uri for error codes -3 and -1, so a later request for it is answered
	 * without a lookup.
	 */
	private boolean isDifferentFromLastHtml(final String html)
	{
		return ((html != null) && !html.equals(lastHtml));
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * True while the track-info dialog is open. OK or cancel clears it, and it is saved in the
	 * instance state so the dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Sources for the info dialog's sections. onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;

	/**
	 * The item whose details are being fetched. It is saved as a parcelable so the lookup can be
	 * tied to it again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the stream lookup's error callback writes it and the main thread reads it.
	 * It is saved under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * Records the pending request, then explains why write-settings access is needed. OK opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then checks
	 * canWriteSettings again and continues with the storage step using the stored type and row.
	 * Cancel, dismissal or any other button clears the pending fields.
	 */
	private void requestWriteSettingsThenSetSound(final int type, final int itemPosition)
	{
		// Save the relevant information.
		pendingRequestCode = type;
		pendingSoundTrack = itemPosition;

		// Ask for permission immediately.
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// If user confirmed, ask for permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri makes the settings screen open on this app's own entry
						// instead of the full list.
						intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Reset stored information.
						pendingRequestCode = -1;
						pendingSoundTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Reset stored information.
				pendingRequestCode = -1;
				pendingSoundTrack = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * The last text given to setTrackTitle. It is saved across recreation, and the stopped-state
	 * logic compares it with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private ServiceHolder cacheHolder;
	private Playlist playlist;
	/**
	 * -1 means no sound request is waiting. The two fields are always set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundTrack = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholders until applyThemeColors replaces them with colours from the theme or the toolbar
	 * swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int derivedColor = 0xdfffffff;
	/**
	 * Stays -1 until onCreate sets stationId. StationNames.getName uses it for
	 * share text.
	 */
	int stationId = -1;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set when bindService is
	 * called, so onStart does not bind twice while a connection is still pending. onStop resets
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Each flag both adds and handles its context-menu entry. The three sound flags start false,
	 * so their entries appear only after one of them is set to true.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * True when the playlist comes through the playlist manager. It decides whether onStop saves
	 * the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Consumed by onServiceConnected or refreshPlaylistAdapter, whichever first has both a service
	 * and a playlist. Track 0 plays only if the player is idle or paused on another playlist.
	 */
	private boolean autoPlayPending;

	/**
	 * progressStartPending remembers a refresh spinner requested before the menu item existed.
	 * refreshActionNeeded decides whether the refresh item stays in the menu at all.
	 */
	private boolean progressStartPending;
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * Created with the activity on the main thread, so task callbacks can post dialog changes back
	 * to the UI thread through it.
	 */
	private final Handler mainHandler = new Handler();

	private View unusedView;

	private SeekBar seekBar;
	private TextView timeText;
	private boolean blinkVisible = false;

	private TextView titleText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Reuses one Toast object, so a quick series of prompts replaces the visible text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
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


	/**
	 * Static helper that isParentReachable uses to decide whether up-navigation has a parent to go
	 * to.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();


	/**
	 * Each tick applies the current blinkVisible value and then flips it. The flag starts false,
	 * so the first tick hides the time. The blinking marks the paused state.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeText != null)
			{
				timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time back to VISIBLE so stopping mid-blink never leaves it hidden. Nothing
	 * happens while timeText has not been looked up.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (timeText != null))
		{
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again when it is missing, because onStop clears the cached reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTimeText(String text)
	{
		TextView time = timeText;
		if (time == null)
		{
			time = (TextView) findViewById(R.id.time_current);
		}
		if (time != null)
		{
			time.setText(text);
		}
		timeText = time;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state and the
	 * stopped-state checks still see the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		TextView text = titleText;
		if (text == null)
		{
			text = (TextView) findViewById(R.id.track_title);
		}
		if (text != null)
		{
			text.setText(title);
		}
		titleText = text;
	}

	/**
	 * A color of -1 means the theme decides: the toolbar theme's primary colour becomes
	 * themeColor. If that attribute is absent, the previous themeColor is kept. derivedColor is
	 * the toolbar theme's accent computed from themeColor. themeColor tints play, pause and stop
	 * with SRC_IN and colours the title and time text.
	 */
	private void applyThemeColors(int color)
	{
		int theme;

		if (color == -1)
		{
			theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context toolbar = ThemeUtils.getThemedContext(this, theme);
				color = ThemeUtils.getPrimaryColor(toolbar);
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}

		// Calculate the derived color.
		derivedColor = themeColor;
		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context toolbar = ThemeUtils.getThemedContext(this, theme);
			derivedColor = ThemeUtils.getAccentColor(toolbar, themeColor);
		}

		// Apply colors to the play, pause and stop buttons, the title and the time.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(themeColor);
		}

		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Polls the service once a second for its position and reposts itself only while the service
	 * is playing, so the loop ends by itself on pause or stop. It posts through the seek bar when
	 * there is one, otherwise through the time text. onStop removes it from both, and syncPlayerUi
	 * removes it before posting again so two loops never run at once.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			final AudioService player = audioService;
			if (player != null)
			{
				if (seekBar != null)
				{
					final int position = player.getPosition();
					// -1 means the player has no position, so the time is reset to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						final String timeText = formatTime(position);
						setTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Update every second so we don't consume too much battery.
					if (player.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					final int position = player.getPosition();
					if (position != -1)
					{
						final String timeText = formatTime(position);
						setTimeText(timeText);

					}
					else
					{
						setTimeText("0:00");
					}

					if (player.isPlaying())
					{
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a phone
	 * for ringtones. Each failure shows a long toast and nothing more. On success it hands the
	 * item, its folder and the RingtoneManager type to SetRingtoneService, which reports back
	 * through broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setSoundFromItem(final int position, final int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// We can't set the ringtone for a live streaming item.
					if (item.type.isLiveStream())
					{
						final String warning =
								getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
					}
					// We can't set the ringtone with no phone available.
					else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Queue an intent to actually set the sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String warning =
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for warnings. Every caller passes one of
	 * the three types handled here, and any other value throws.
	 */
	private String soundTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Selects the row, then starts the service with the PLAY action, the row index and player type
	 * 3 once the adapter returns an item and a service is present. Setting titleText to null makes
	 * syncPlayerUi read the title from the service again. If the service is not yet bound, the
	 * method binds and returns, and onServiceConnected performs the UI sync.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
			startService(intent);

			titleText = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	/**
	 * Stores the service from the binder's reference and syncs the UI, blinking if this playlist
	 * is paused. It then reconciles playlists. An empty player is given ours. If the player holds
	 * the same playlist, the activity adopts the player's copy so the current index and state
	 * carry over. Any other playlist on the player is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			syncPlayerUi();

			final AudioService player = audioService;
			if ((player != null) && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState playbackState = player.getPlaybackState();
				if (playbackState == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist theirPlaylist = audioService.getPlaylist();
				if ((theirPlaylist == null) || (theirPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					final boolean samePlaylist = playlist.isSamePlaylist(theirPlaylist);
					if (samePlaylist)
					{
						playlist = theirPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The player is on the same playlist as this activity, so
						// keep the adapter in sync with it.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(theirPlaylist);
						}
					}
				}

				// Autoplay is allowed when the player is stopped, or paused on another playlist.
				// For example, paused on this same playlist gives false, so a recreated activity
				// does not restart the track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					// A requested row wins over the generic autoplay. Both requests are cleared
					// whether or not playback started.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset, and audioService keeps its last reference.
			serviceBound = false;
		}
	};


	/**
	 * On connection, sets the cache service's current file to audio_cache.dat and starts loading
	 * Radio100515_cache.dat for a merge. A disconnect clears cacheBound and the holder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startLoaderForMerge("Radio100515_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Hands a freshly loaded playlist to the service without losing its place. If the player's
	 * playlist differs from ours and is not the same playlist as the new one, the player is left
	 * untouched. Otherwise the player's current track is looked up in the new list, by index when
	 * that still points at the playing item, else by item and then by uri. The playback state is
	 * copied over as well.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist theirPlaylist = audioService.getPlaylist();
			if (theirPlaylist != null)
			{
				Playlist.prepare();
				if (!theirPlaylist.isEqualTo(playlist))
				{
					if (!theirPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the player's current track in the new playlist.
					int index = theirPlaylist.getCurrentIndex();
					// The player's index is trusted only when it still names the item the player
					// reports as current. Otherwise the new list is searched, first by item and
					// then by uri, and -1 if neither matches.
					if ((index == -1) || !AudioItem.areSame(theirPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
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
	 * True only with a bound cache service, a non-empty name, and a file at the path that the
	 * service builds for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * The group ID is the action and the item ID is the row, which is how onContextItemSelected
	 * decodes a choice. Group 6 is track info, groups 1 to 3 match the SET_* codes, and group 4 is
	 * share. Ringtone also needs a phone. An invalid row gives an empty menu.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		final Playlist myPlaylist = playlist;
		if ((myPlaylist != null) && myPlaylist.isValidIndex(position))
		{
			AudioItem item = myPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100515_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Class names from an array resource, used by the base activity when resolving the parent
	 * screen.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings round trip is handled here. resultCode is ignored, and
	 * canWriteSettings is checked again because that is what decides access. If access is granted
	 * and a request is pending, the storage step follows and may prompt again. If access is still
	 * denied, the request is dropped. Every result is then passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingSoundTrack != -1))
				{
					requestStorageThenSetSound(pendingRequestCode, pendingSoundTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSoundTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * play gives the service this playlist and starts it at the current row, or row 0 without a
	 * playlist. pause and stop go straight to the service. prev and next drive the service when it
	 * holds our playlist. Otherwise they only move the local cursor and redraw the rows without
	 * starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		final int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
			if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist the
			// cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the row position, because onCreateTrackMenu passes the position as
		// itemId. The group ID picks the action. An item ID of -1 is not a row, so it goes to the
		// base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 need write-settings access first on Android 6 and later, and storage
			// permission second. A flag set to false ignores the choice but still reports it as
			// handled.
			case SET_RINGTONE:
				if (allowRingtone)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsThenSetSound(SET_RINGTONE, position);
					}
				}
				break;

			case SET_NOTIFICATION:
				if (allowNotification)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(SET_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsThenSetSound(SET_NOTIFICATION, position);
					}
				}
				break;

			case SET_ALARM:
				if (allowAlarm)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(SET_ALARM, position);
					}
					else
					{
						requestWriteSettingsThenSetSound(SET_ALARM, position);
					}
				}
				break;

			// Shares the row's description. If that text is empty, the station name chosen by
			// stationId is used instead.
			case 4:
				if (allowShare)
				{
					Intent intent = null;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String postText = describeNowPlaying(audioItem);
							if (postText.length() == 0)
							{
								postText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, postText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Opens the progress dialog. Preparing that dialog in onPrepareDialog is what starts
			// the lookup for pendingItem.
			case 6:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Download, then play. The PLAY intent carries the row, the player type, the playlist
			// ID, the manager prefix, the title and a pending LOAD intent, so playback can resume
			// with the playlist after the download. Fresh request codes from IdGenerator keep each
			// PendingIntent from matching an earlier one. Live streams are skipped.
			case 11:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream())
						{
							// Request manual caching and prepare to ask
							// for playback when finished.
							final int requestCode = IdGenerator.next();

							final Playlist myPlaylist = playlist;

							final String itemTitle = audioItem.title;
							final Intent playIntent = new Intent(
									"com.ixlevan.usaindiana.audio.action.PLAY",
									null,
									this,
									AudioService.class
							);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
							if (myPlaylist != null)
							{
								playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", myPlaylist.id);
							}
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX",
									Radio100515_PlaylistManager.getActionPrefix());
							if ((itemTitle != null)
									&& !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", itemTitle);
							}

							final Intent loadIntent = Radio100515_PlaylistManager.createLoadIntent(
									this,
									PLAYLIST_FILENAME
							);
							playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							final PendingIntent playService = PendingIntent.getService(
									this,
									requestCode,
									playIntent,
									0
							);
							if (playService != null)
							{
								// Queue up the track to download it.
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.uri, false, true, playService);
								}
								else
								{
									Intent cacheIntent = new Intent(
											"com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", playService);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
				}
				break;

			// Download only. autoplay is false and no play intent is attached.
			case 12:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream())
						{
							final AudioCacheService player = cacheService;
							if (player == null)
							{
								// Queue an intent for the audio cache service.
								Intent cacheIntent = new Intent(
										"com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
							{
								player.downloadFileDefault(audioItem.uri);
							}
						}
					}
				}
				break;

			// Cancelling needs a bound cache service. Without one, the choice is still consumed
			// and nothing happens.
			case 13:
				if (playlist != null)
				{
					final AudioCacheService player = cacheService;
					if (player != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							player.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop, the next group, act only when the player holds this playlist and the
			// row is its current track.
			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						final Playlist ourPlaylist = playlist;
						final Playlist theirPlaylist = audioService.getPlaylist();
						boolean samePlaylist = ourPlaylist.isSamePlaylist(theirPlaylist);
						samePlaylist = samePlaylist && ourPlaylist.isCurrentIndex(position);
						if (samePlaylist)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						final Playlist ourPlaylist = playlist;
						final Playlist theirPlaylist = audioService.getPlaylist();
						boolean samePlaylist = ourPlaylist.isSamePlaylist(theirPlaylist);
						samePlaylist = samePlaylist && ourPlaylist.isCurrentIndex(position);
						if (samePlaylist)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						}
					}
				}
				break;

			// Clears the row's cached data. For the playing track, the player is released first
			// and then the cache size is set to 0. For other rows, the cache is reset only with a
			// bound cache service. The rows are redrawn if anything changed.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean updateAdapter = false;
					final Playlist ourPlaylist = playlist;

					if (ourPlaylist.isSamePlaylist(audioService.getPlaylist()) && ourPlaylist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (cacheService != null)
						{
							cacheService.setCacheSize(ourPlaylist.getUri(position), 0);
						}
						updateAdapter = true;
					}
					else if (cacheService != null)
					{
						cacheService.setCacheSize(ourPlaylist.getUri(position), 0);
						updateAdapter = true;
					}

					if (updateAdapter)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, through the bound service or through a queued DELETE
			// intent.
			case 19:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							// Queue an intent for the audio cache service.
							Intent cacheIntent = new Intent(
									"com.ixlevan.usaindiana.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							cacheIntent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * When showShareAction is set, share is pinned as an always-visible icon. Otherwise it is
	 * removed. The refresh item stays only when refreshActionNeeded is true, and a spinner
	 * requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Fills the content ad area after the base class has run its own delayed loading.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// Call the base class method.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup with interruption and drops the references, so its callback no
	 * longer has a pending item or task.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The Playlist object passes through the manager's static setCurrentPlaylist, and the intent
	 * carries only the file name. It has to be set before startService so the service finds it.
	 */
	private void savePlaylist()
	{
		// Save the current playlist.
		Intent intent = new Intent("com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.SAVE", null, this, Radio100515_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio100515_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the branches that set handled stop the item here. Anything left false goes on to
		// super.onOptionsItemSelected.
		boolean handled = false;
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position, then rebuilds the playlist from resources through the
			// manager and shows the refresh spinner until the manager answers.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The share text is chosen in this order. First comes the service's track title,
			// unless it equals no_track, plus the uri when sharable. Next is the current playlist
			// item. Last is the station name picked by stationId.
			case R.id.share:
				// Get information about the current track and share it.
				String postText = "";

				final AudioService service = audioService;
				if ((service != null) && audioService.hasTrack())
				{
					final String trackTitle = service.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0))
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							postText = getString(R.string.listening_to, trackTitle);
						}
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (postText.length() > 0)
						{
							postText += " ";
						}
						postText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Get the description of the current playlist item.
					AudioItem audioItem = playlist.getCurrentItem();
					postText = describeNowPlaying(audioItem);
				}

				if (postText.length() == 0)
				{
					postText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, postText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the visible row, playback state and current track each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		isRetaining = false;
	}

	/**
	 * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both of its exits clear showingTrackInfo. The progress dialog's
	 * cancel stops the lookup and removes the dialog, but only while a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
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

	/**
	 * Each time the info dialog is shown, every section (heading, divider line, text) for artist,
	 * album, year, shoutcast and description is shown only when its string is non-empty. The title
	 * falls back to track_has_no_title. Preparing the progress dialog starts a fresh lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// The same show-or-hide block repeats for each section below. Each view is
				// null-checked, so a layout without a given view still works.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// Non-live items use a TrackInfoCallback. A null info keeps the item's own title, and
			// artist, album and year become empty strings. The callback clears the task state,
			// then posts the dialog swap to the main handler.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live items use StreamInfoTask, but only when the uri differs from lastHtml.
				// Otherwise the dialog opens with TrackInfo2.empty(), so only the playlist's own
				// title and description show.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingItem = item;
						// onResult goes to showTrackInfo. onError with code -3 or -1 records the
						// uri in lastHtml, so isDifferentFromLastHtml refuses that uri next time.
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LookupListener()
						{
							@Override
							public void onResult(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								if ((code == -3) || (code == -1))
								{
									lastHtml = url;
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						final String title = (info != null) ? info.title : null;
						final String artist = (info != null) ? info.artist : "";
						final String album = (info != null) ? info.album : "";
						final String year = (info != null) ? info.year : "";
						trackInfoTask = null;
						pendingItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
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
				};

				// Assets are opened from the playlist's folder, or from AUTO_PLAYLIST_KEY when
				// there is no playlist. For example, folder "music" and uri "a.mp3" give
				// "music/a.mp3", and a null or empty folder uses "a.mp3" alone.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : AUTO_PLAYLIST_KEY;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Show what the playlist itself knows about the track.
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
					return;
				}

				// Remote items are looked up by uri in the background, and the same callback fills
				// the dialog.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, the progress box is removed right after it is prepared, and an
			// error toast is shown.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG);
						Toast.makeText(Radio100515.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the SET_* value passed to requestPermissions. An empty grantResults
	 * counts as a refusal. The pending fields are cleared after every result, including codes
	 * handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset stored information.
		pendingRequestCode = -1;
		pendingSoundTrack = -1;
	}

	/**
	 * Back from the stopped state, the manager's stored status decides the next step. EXPANDED
	 * expands the playlist again from resources. SAVED reloads the saved file if it is no older
	 * than 24 hours (86400000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio100515_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it is older than a day.
				startPlaylistLoad(86400000L);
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
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state under keys that onCreate reads back. The scroll offset is read
	 * from the live view and written only while the dialog is showing, and onCreate defaults it to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * A background of -1 leaves the controls bar as it is. foregroundColor goes to
	 * applyThemeColors, where -1 means the theme's primary colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shared preference file for shuffle and repeat modes. List position and track state go
	 * through getPreferences, which is private to this activity, instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: the activity's playlist, then the service, then SEQUENTIAL. `mode`
	 * starts as null, so this branch is always taken.
	 */
	private Playlist.ShuffleMode getPlaylistModeOrDefault()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			// Use the playlist or player to get the mode, or the default.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or the top when none is stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			final int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * Callers check the playback state separately.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// We're playing this playlist if the player's playlist is the same as ours.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean hasSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasSettings = Settings.System.canWrite(this);
		}

		return hasSettings;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as available.
	 */
	private boolean isPhoneAvailable()
	{
		boolean available = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				available = false;
			}
		}

		return available;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view as the progress display. Without the item, the
	 * request is kept in progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			// Show it once the menu item is available.
			progressStartPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a menu built later will not start a
	 * stale spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * Does nothing unless the service holds our playlist. The title is read from the service only
	 * when titleText is null, which is the case after playTrack, after onStop or at first use. The
	 * progress loop is removed before it is posted again, so a repeat call does not start a second
	 * loop.
	 */
	private void syncPlayerUi()
	{
		// Update the text based on the current player state, if the service is
		// bound and the current playlist is the same as ours.
		final AudioService player = audioService;
		if ((player != null) && isPlayingThisPlaylist())
		{
			if (player.hasTrack())
			{
				if (titleText == null)
				{
					setTrackTitle(player.getNowPlayingText());
				}

				// Update time position and start the progress timer if
				// the player is playing.
				int position = player.getPosition();
				if (position != -1)
				{
					final String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
				else
				{
					setTimeText("0:00");
				}

				if (player.isPlaying())
				{
					if (timeText != null)
					{
						timeText.removeCallbacks(progressUpdater);
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			final boolean isPlaying = player.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Lowercases the type name and appends "_event", giving "radio_event".
	 */
	private static String analyticsEventName()
	{
		String s = "Radio";
		String action = s.toLowerCase() + "_event";
		return action;
	}


	/**
	 * Stores an empty playlist shell with the key, source, current shuffle mode and repeat OFF,
	 * and sends only the array resource IDs in the intent. The manager fills the shell, saves it
	 * to PLAYLIST_FILENAME as the extra requests, and broadcasts PLAYLIST_EXPANDED. The spinner
	 * shown here stays until that broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		final Context applicationContext = getApplicationContext();
		intent = new Intent("com.ixlevan.usaindiana.Radio100515.PlaylistManager.action.EXPAND", null, applicationContext, Radio100515_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = AUTO_PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeOrDefault();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Store the playlist so we only pass the resource IDs in the intent.
		Playlist empty = expander.build();
		Radio100515_PlaylistManager.setCurrentPlaylist(empty);

		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", AUTO_FILES_RES_ID);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", AUTO_TITLES_RES_ID);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", AUTO_DESCRIPTIONS_RES_ID);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", AUTO_TRACK_TYPES_RES_ID);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist afterwards, then restores the
	 * scroll position. A pending autoplay is then resolved with the same idle-or-other-playlist
	 * rule as onServiceConnected. Without a service, the request waits for the connection.
	 */
	private void refreshPlaylistAdapter()
	{
		final int layout = R.layout.audio_list_row_radio100515;

		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// Set up the player adapter.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, layout)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Trigger a pending autoplay now that the playlist is ready.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, the method returns without touching the flag.
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1). The playback
	 * state name and the current track are stored along with it when there is a playlist.
	 */
	private void saveListState()
	{
		// Save the current list position.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", index);
					if (playlist != null)
					{
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * Storage names for the playlist. AUTO_PLAYLIST_KEY also serves as the asset folder when no
	 * playlist exists. The four array resources are passed together to build the automatic
	 * playlist.
	 */
	private final String PLAYLIST_FILENAME = "Radio100515_playlist.json";
	private final String AUTO_PLAYLIST_KEY = "Radio100515/radio_playlist_15";
	private final int AUTO_FILES_RES_ID = R.array.Radio100515_track_files;
	private final int AUTO_TITLES_RES_ID = R.array.Radio100515_track_titles;
	private final int AUTO_DESCRIPTIONS_RES_ID = R.array.Radio100515_track_descriptions;
	private final int AUTO_TRACK_TYPES_RES_ID = R.array.Radio100515_track_types;

	/**
	 * Keys inside the getPrefs file, holding enum names written by setRepeatMode and
	 * setPlaylistMode.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * The order of setup matters. Views and the RecyclerView come first, because
	 * refreshPlaylistAdapter, which may run below, needs the recycler. Saved state is restored
	 * before the playlist source is chosen, because the track-info flags decide the load age.
	 * Theme colours come last, once the controls bar exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100515_activity_title);

		// Show the controls bar.
		ViewStub showResource = (ViewStub) findViewById(R.id.music_controls);
		if (showResource != null)
		{
			showResource.setLayoutResource(R.layout.radio_controls);
			showResource.setInflatedId(ViewStub.NO_ID);
			if (showResource.inflate() == null)
			{
				showResource.setVisibility(View.GONE);
			}
		}

		// Play, pause and stop functionality.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only when it is still -1, so a value set earlier is kept.
		if (stationId == -1)
		{
			stationId = StationNames.getStationId(this);
		}

		boolean doAutoPlay = false;
		boolean trackInfoPending;

		// If we have a saved instance state, restore the saved information.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent thisIntent = getIntent();
		boolean fromNotification;
		if (thisIntent != null)
		{
			// A notification launch suppresses generic autoplay. doAutoPlay stays false, so a
			// recreated activity does not autoplay either.
			autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = thisIntent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Autoplay is pending for a fresh launch that didn't come from a notification.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification) ? true : doAutoPlay;

		// Look for an existing playlist manager.
		final boolean managerActive = Radio100515_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerActive)
		{
			playlistExpandable = Playlist.isExpandable(this, AUTO_TRACK_TYPES_RES_ID, AUTO_FILES_RES_ID);
			if (playlistExpandable)
			{
				// Load the saved playlist; force a reload if track info is being shown.
				refreshActionNeeded = true;
				startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built synchronously from the four arrays
				// and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = AUTO_PLAYLIST_KEY;
				Playlist.PlaylistExpander expander2 = expander.withResources(
						this,
						AUTO_FILES_RES_ID,
						AUTO_TITLES_RES_ID,
						AUTO_DESCRIPTIONS_RES_ID,
						AUTO_TRACK_TYPES_RES_ID
				);
				expander2.source = Playlist.PlaylistSource.AUTOMATIC;
				expander2.shuffleMode = getPlaylistModeOrDefault();
				expander2.repeatMode = Playlist.RepeatMode.OFF;
				expander2.ownerClassName = getClass().getName();

				playlist = expander2.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh launch, expandability is worked out here. After recreation, the saved
				// flags are kept instead.
				refreshActionNeeded = playlistExpandable =
						Playlist.isExpandable(this, AUTO_TRACK_TYPES_RES_ID, AUTO_FILES_RES_ID);
			}

			if (Radio100515_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume control to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme-based colours until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Refreshes the player type preference, then binds with the START action and player type 3
	 * unless a binding exists or is pending. Each receiver is registered only while its field is
	 * null, and onStop unregisters it and sets it to null, so registrations stay paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent(
					"com.ixlevan.usaindiana.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Create an intent filter for player status changes.
			IntentFilter playerFilter = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Register with the local broadcast manager.
				broadcastManager.registerReceiver(audioReceiver, playerFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Create an intent filter for ringtone service status changes.
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				// Register with the local broadcast manager.
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Create an intent filter for playlist management status changes.
			IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				// Register with the local broadcast manager.
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		syncPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds, unregisters all three receivers and stops blinking and
	 * progress polling. The cached title and seek bar are cleared so the next start looks them up
	 * again, and the spinner is hidden.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Don't save if it's already being saved.
			if (!Radio100515_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove the audio receiver.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Remove the ringtone receiver.
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove the playlist receiver.
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeText != null)
		{
			timeText.setVisibility(View.VISIBLE);
			timeText.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Receives SetRingtoneService's success and error broadcasts, and neither is handled beyond
	 * matching the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the current
	 * shuffle mode, sync the service and refresh the adapter. LOADED also saves the playlist,
	 * syncs the UI and blinks if this playlist is paused. EXPANDED hides the spinner. NOT_LOADED
	 * falls back to expansion. An ERROR whose status is ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Read before `playlist` is replaced, so the new playlist inherits the old shuffle
			// mode.
			final Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
			if ("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Determine if the player is on the same playlist as the activity.
				final boolean same = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Assign the playlist from the playlist manager if there is one.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio100515_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					final AudioService player = audioService;
					if ((player != null) && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState playbackState = player.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Determine if the player is on the same playlist as the activity.
				final boolean same = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Assign the playlist from the playlist manager if there is one.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio100515_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist has been saved.
			}
			else if ("com.ixlevan.usaindiana.Radio100515.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Drops every player broadcast unless the service holds our playlist. STATE_CHANGED drives the
	 * buttons, blinking and progress, then redraws the rows so their state icons follow.
	 * POSITION_CHANGED updates the time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
	 * the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react to the player while it plays our playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows pause early and clears the progress display, so a new track
					// starts from 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// The title is cleared unless it already holds the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlayerUi();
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

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The seek position defaults to 0 when the extra is missing and is formatted the same
			// way as the polled position.
			if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				int position = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}

			if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the player is
				// stopped and the title is not no_track, which keeps the stopped title empty.
				if ((text != null) && (text.length() != 0))
				{
					// Keep the title blank while stopped.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// This condition holds only for ERROR. TRACK_CHANGED and any other action fall through
			// with no effect.
			if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaindiana.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads this activity's fields
		 * from a background thread.
		 */
		Radio100515 activity;

		/**
		 * Reconciles each row's cache record with the files on disk and the player. A pinned
		 * record whose file is missing, or whose cache is disabled, is unpinned. A downloaded
		 * record is pinned if its file exists, otherwise reset to NONE. Queued rows download when
		 * auto-download is on. Without a service, only the pinned and downloaded checks run. The
		 * result tells onPostExecute whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is not on this playlist, isCurrent is judged against
					// AudioItem.empty() rather than a real item.
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.isCacheItemAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// For example, a pinned row with caching disabled is unpinned
									// even when its file still exists.
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setCacheItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setCacheItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFileDefault(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!playingThis || !isCurrent))
								{
									activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused. A stopped player leaves its record as it is.
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setCacheItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isCacheItemAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned row whose file is still valid is skipped, and that does
								// not count as a change.
								if (cacheItem.pinned)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setCacheItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setCacheItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setCacheItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The rows are redrawn only when the task was not cancelled and at least one record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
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
