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

public class Radio100521 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;

    int defaultSourceId;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private ServiceHolder pendingLoader;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL equal to this value skips the metadata fetch. It is kept across recreation
     * under LastBad7Html.
     */
    volatile String lastBadHtml;
    private Radio100521.CacheRefreshTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Prevents a second bindService call while one is already pending.
     */
    private boolean bindRequested;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a spinner request made before the refresh menu item existed.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private String statusText;
    private PlayerType streamType;
    /**
     * -1 means no ringtone request is pending. Code and argument are always set and cleared
     * together.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * Each request is consumed once, by the service connection or by updateList, whichever runs
     * while both playlist and service exist.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack;
    private int toolbarColor;
    private int textColor;
    private int accentColor;
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareIcon;
    private boolean titleVisible;
    private final Handler handler;
    private int rotation;
    private Toast toast;

    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTask;
    private Runnable progressUpdater;

    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    public Radio100521() {
        defaultSourceId = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        // These are ARGB ints: 0xdf alpha over white, about 87% opaque. They apply until
        // applyToolbarTint resolves the theme.
        textColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        showRingtoneMenu = false;
        showNotificationMenu = false;
        showAlarmMenu = false;
        showShareMenu = true;
        showShareIcon = true;
        titleVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // On connect the UI is synced first, then the playlists are reconciled. If the service
        // already has a non-empty playlist matching ours, its instance is adopted. If it has none
        // or an empty one, ours is handed over. Any pending auto-play runs only after that, so
        // playTrack sees the final list.
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The checks below treat a null result as a service that is no longer available.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                serviceBound = true;
                syncPlayerUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if (playlist != null && audioService != null) {
                    Playlist a1 = audioService.getPlaylist();
                    if (a1 != null && a1.size() != 0) {
                        // Adopt the service's copy of this playlist
                        if (playlist.isSamePlaylist(a1)) {
                            // After this both sides hold the same Playlist object, so the index
                            // and state changes the service makes are what the rows show.
                            playlist = a1;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter a2 = (PlaylistAdapter) recyclerView.getAdapter();
                            if (a2 != null)
                                a2.setPlaylist(a1);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A specific track from the launch intent takes precedence over starting at
                    // track 0. Both requests are cleared, so a later rebind in onStart does not
                    // start playback again.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared. audioService keeps its last reference, which is why
                // other code checks that reference and not serviceBound.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.startLoaderForMerge("Radio100521_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The loader reference is dropped with the connection so nothing holds on to it
                // after the cache service goes away.
                pendingLoader = null;
            }
        };
        // Each tick flips the time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
        // view's space, so the controls do not shift while paused.
        blinkTask = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    TextView obj1 = timeCurrentView;
                    int i = 4;
                    // When the flag is true this tick shows the view, and the flag flips every
                    // tick.
                    if (titleVisible)
                        i = 0;
                    obj1.setVisibility(i);
                    titleVisible = !titleVisible;
                }
            }
        });
        // It reposts itself every second only while playing. Once playback stops the chain ends,
        // and syncPlayerUi starts a new one. A position of -1 means unknown and shows "0:00", and
        // the ProgressBar clamps -1 to 0.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        int i = audioService.getPosition();
                        if (i != -1)
                            setTimeText(TimeFormatter.format(i));
                        else
                            setTimeText("0:00");
                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds share text: the title, then the non-empty album, artist and year in parentheses, then
     * the URL. Title "Morning Show" with album "Live" and artist "Host" gives "Morning Show (Live,
     * Host)". With no title only the URL is used. The result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem audioitem) {
        String obj = "";
        if (audioitem != null) {
            String s = audioitem.title;
            if (s != null && s.length() > 0) {
                String s2 = audioitem.album;
                String s3 = audioitem.artist;
                String s4 = audioitem.year;
                boolean flag = s2 != null && s2.length() > 0;
                boolean flag1 = s3 != null && s3.length() > 0;
                boolean flag2 = s4 != null && s4.length() > 0;
                if (flag || flag1 || flag2) {
                    String obj1 = s + " (";
                    if (flag) {
                        obj1 = obj1 + s2;
                        if (flag1)
                            obj1 = obj1 + ", " + s3;
                        if (flag2)
                            obj1 = obj1 + ", " + s4;
                    } else if (flag1) {
                        obj1 = obj1 + s3;
                        if (flag2)
                            obj1 = obj1 + ", " + s4;
                    } else if (flag2) {
                        obj1 = obj1 + s4;
                    }
                    s = obj1 + ")";
                }
                if (audioitem.isRemote()) {
                    String s5 = s;
                    if (s5.length() > 0)
                        s5 = s5 + " ";
                    obj = s5 + audioitem.uri;
                } else {
                    obj = s;
                }
            } else {
                String s1 = audioitem.uri;
                if (s1 != null && s1.length() > 0)
                    obj = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, obj);
    }

    /**
     * i is the context-menu group (1 ringtone, 2 notification, 3 alarm) and j is the playlist
     * index. Both are stored first so the permission callbacks can finish the request later. Every
     * exit path resets them to -1, which means no request is pending.
     */
    private void setRingtoneWithPermission(int i, int j) {
        pendingRequestCode = i;
        pendingRequestArg = j;
        // A non-zero result is anything other than PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. The request code passed
                        // on is the menu group, which onRequestPermissionsResult switches on.
                        switch (k) {
                        case -1:
                            ActivityCompat.requestPermissions(Radio100521.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;
                        case -2:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // Group 3 maps to type 4 because ringtoneTypeName accepts only 1, 2 and 4 and throws for
        // 3.
        switch (i) {
        case 1:
            setRingtone(j, 1);
            break;
        case 2:
            setRingtone(j, 2);
            break;
        case 3:
            setRingtone(j, 4);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * l is the maximum age in milliseconds: 0 while a track-info dialog is being restored, 24
     * hours otherwise.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.LOAD", null, this, com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Task state is cleared before posting, so a cancel on the progress dialog finds no running
     * task. The dialog calls run through handler, which was created with the activity. Artist,
     * album and year are always blanked, so only title, stream statistics and description appear.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String s;
                    // The empty singleton is compared by identity. It yields a dialog with the
                    // item title and description only.
                    if (info != null && info != TrackInfo2.empty()) {
                        String s2 = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and stream song "Track A" give
                        // "Morning Show", a blank line, then "Track A".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + s2 + s2 + info.getSongTitle() : item.title;
                        s = new StringBuilder()
                                .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(s2)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(s2)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                                .append(s2)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                                .append(s2)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }

            });
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * flag means the service reports playing. Pause is shown only when playing this playlist, and
     * play otherwise. 8 is GONE, so only one button is visible.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = true;
        int i = 8;
        boolean flag2;
        if (flag && isPlayingThisPlaylist())
            flag2 = flag1;
        else
            flag2 = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(flag2 ? 8 : 0);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            ImageButton imagebutton = pauseButton;
            if (!flag2)
                flag1 = false;
            if (flag1)
                i = 0;
            imagebutton.setVisibility(i);
        }
    }

    /**
     * False with no cache service or with a null or empty path.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml. A null lastBadHtml lets every non-null URL
     * through.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used on API 23+ when WRITE_SETTINGS has not been granted. Confirming opens the system screen
     * for this package. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRequestCode = i;
        pendingRequestArg = j;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlevan.usaindiana"));
                    Radio100521.this.startActivityForResult(intent, 50);
                    return;
                case -2:
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }

        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlist4 = audioService.getPlaylist();
            if (playlist4 != null) {
                Playlist.prepare();
                // When the service's list is not the current local object but matches the new one,
                // the current track carries over. The service's index is kept if it still points
                // at the item being played. Otherwise the playing item is looked up in the new
                // list, first by item and then by URL.
                if (!playlist4.isEqualTo((Object) playlist)) {
                    if (!playlist4.isSamePlaylist(newPlaylist))
                        return;
                    int k = playlist4.getCurrentIndex();
                    // Example: the service's index is 3, but the playing item sits at row 5 of the
                    // new list. The lookup gives 5, and that row becomes current.
                    if (k == -1 || !AudioItem.areSame(playlist4.getItem(k), audioService.getCurrentItem())) {
                        AudioItem audioitem2 = audioService.getCurrentItem();
                        if (audioitem2 != null) {
                            k = newPlaylist.indexOf(audioitem2);
                            if (k == -1)
                                k = newPlaylist.indexOf(audioitem2.uri);
                        } else {
                            k = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a playing item that is missing from the new list
                    // leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(k))
                        newPlaylist.setCurrentIndex(k);
                }
                // The playback state is copied whenever the service had a list, so row state icons
                // match what is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the new list, even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both the local and service playlists get the mode, since they may be different objects. The
     * mode is persisted under PLAYLIST_MODE with a synchronous commit. Menu callers pass a null
     * message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
        Playlist playlist1 = null;
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        if (playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The repeat mode goes to the service through its setter and is persisted under REPEAT_MODE.
     * The toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing. 0 is
     * LENGTH_SHORT.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The tint is applied to play, pause, stop, title and time. accentColor equals textColor
     * unless the toolbar theme attribute resolves.
     */
    private void applyToolbarTint(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (j != 0)
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
        } else {
            textColor = i;
        }
        accentColor = textColor;
        i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (i != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, i), textColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(textColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(textColor);
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * j is a ringtone type, 1, 2 or 4. The checks run in a fixed order: external storage,
     * playlist, item, not a live stream, then telephony for type 1 only. The first failure shows a
     * long toast and stops. The actual change is left to SetRingtoneService.
     */
    private void setRingtone(int i, int j) {
        AudioItem audioitem;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(j)), 1).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        audioitem = null;
        if (playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        if (audioitem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (audioitem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(j)), 1).show();
            return;
        }
        // Only the phone ringtone needs telephony. Notification and alarm sounds are allowed on
        // devices without a phone radio.
        if (!isPhoneAvailable() && j == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        Intent intent = new Intent(this, com.ixlevan.usaindiana.SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * The playlist's current index is set first. The item is then read from the adapter at the
     * same position, so both must hold the same list. Without an adapter or a bound service only
     * the index changes.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached view makes syncPlayerUi set the title again for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The bind reuses the play intent. Flag 1 is BIND_AUTO_CREATE.
                bindService(intent, playbackConnection, 1);
                return;
            }
            syncPlayerUi();
        }
    }

    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * The types match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4). Any other value, 3 included, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int i) {
        int j;
        switch (i) {
        case 3: // '\003'
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1: // '\001'
            j = R.string.ringtone;
            break;

        case 2: // '\002'
            j = R.string.notification_sound;
            break;

        case 4: // '\004'
            j = R.string.alarm_sound;
            break;
        }
        return getString(j);
    }

    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The intent carries resource ids rather than the arrays themselves. The spinner shown here is
     * hidden by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio100521/radio_playlist_21";
        expander.source = (Playlist.PlaylistSource.AUTOMATIC);
        expander.shuffleMode = (getPlaylistMode());
        expander.repeatMode = (Playlist.RepeatMode.OFF);
        expander.ownerClassName = (this.getClass().getName());
        Radio100521_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100521_track_files);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100521_track_titles);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100521_track_descriptions);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100521_track_types);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * The adapter is created on the first call and re-pointed on later calls, and the saved scroll
     * position is restored each time. A pending auto-play starts only if the service is stopped,
     * or is paused on a different playlist. autoPlayTrack is cleared whether or not it started.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100521);
            recyclerView.setAdapter(playlistadapter);
        } else
        {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter1 != null)
                playlistadapter1.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (autoPlayOnStart) {
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            } else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * This file is named explicitly, unlike getPreferences(0), which is keyed to this activity
     * class and holds only list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaindiana.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null) {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void restoreScroll() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * A -1 result, when no row is fully visible, is stored as 0 so that restoreScroll gets a valid
     * position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Visibility is forced back on so the blink can never leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private boolean isPlayingThisPlaylist() {
        boolean flag;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        String s = Environment.getExternalStorageState();
        boolean flag = "mounted".equals(s);
        return flag;
    }

    /**
     * Before the menu exists the request is remembered in progressWhenReady and replayed from
     * onCreateOptionsMenu.
     */
    private void showRefresh() {
        boolean flag = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        progressWhenReady = flag;
    }

    private void hideRefresh() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Runs only while the service plays this playlist. The title is written only when
     * trackTitleView is null, after playTrack or onStop cleared it. Otherwise broadcasts keep the
     * title current.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaindiana.Radio100521.PlaylistManager.action.SAVE", null, this, com.ixlevan.usaindiana.Radio100521_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaindiana.PlaylistManager.extra.FILENAME", "Radio100521_playlist.json");
        Radio100521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        } else {
            playTrack(i);
            analyticsEvent();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Group ids select the action and item ids carry the row index. onContextItemSelected decodes
     * both.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100521_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. If the grant is now held,
     * the stored request goes back through setRingtoneWithPermission, which may still ask for
     * storage permission next.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == 50)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts at the playlist's current index, or 0 when there is none. Prev and next move
     * only the local index when the service is on another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j;
                if (playlist != null)
                    j = playlist.getCurrentIndex();
                else
                    j = 0;
                playIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", j);
                playIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter bp1 = recyclerView.getAdapter();
                if (bp1 != null) {
                    bp1.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter bp = recyclerView.getAdapter();
                if (bp != null) {
                    bp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Item ids carry a playlist index and group ids select the action, as set in
     * onCreateTrackMenu. An item id of -1 has no track behind it and goes to the base class.
     * Handled groups return true even when their menu flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        switch (groupId) {
        case 1:
            if (showRingtoneMenu) {
                // On API 23+ the WRITE_SETTINGS grant is checked before storage permission, so a
                // request may pass through two prompts in a row.
                if (canWriteSettings())
                    setRingtoneWithPermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;

        case 2:
            if (showNotificationMenu) {
                if (canWriteSettings())
                    setRingtoneWithPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;

        case 3:
            if (showAlarmMenu) {
                if (canWriteSettings())
                    setRingtoneWithPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;

        case 4:
            if (showShareMenu) {
                Intent intent3 = null;
                if (playlist != null) {
                    AudioItem audioitem4 = playlist.getItem(itemId);
                    if (audioitem4 != null) {
                        String s2 = describeItem(audioitem4);
                        // describeItem never returns an empty string, so the station-name text is
                        // used only if that changes.
                        if (s2.length() == 0)
                            s2 = getString(R.string.listening_to, StationNames.getName(this, defaultSourceId));
                        intent3 = new Intent("android.intent.action.SEND");
                        intent3.setType("text/plain");
                        intent3.putExtra("android.intent.extra.TEXT", s2);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent3 != null)
                    startActivity(intent3);
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audioitem5 = playlist.getItem(itemId);
                if (audioitem5 != null) {
                    pendingTrackItem = audioitem5;
                    showDialog(3);
                }
            }
            break;

        case 11: // '\013'
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator. Two
                    // PendingIntents with equal intents and the same code would resolve to one
                    // shared instance, and the second extras would be lost.
                    int i1 = IdGenerator.next();
                    Playlist playlist1 = playlist;
                    String s = audioitem.title;
                    Intent audioIntent = new Intent("com.ixlevan.usaindiana.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", itemId);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
                    if (playlist1 != null)
                        audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", playlist1.id);
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_MANAGER_PREFIX", Radio100521_PlaylistManager.getActionPrefix());
                    if (s != null && !s.isEmpty())
                        audioIntent.putExtra("com.ixlevan.usaindiana.extra.TITLE", s);
                    Intent intent4 = Radio100521_PlaylistManager.createLoadIntent(this, "Radio100521_playlist.json");
                    // The playlist load intent travels with the play intent, so it can be used to
                    // reload this list from its saved file.
                    audioIntent.putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent4, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, i1, audioIntent, 0);
                    if (pendingintent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioitem.uri, false, true, pendingintent);
                        } else {
                            Intent intent2 = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                            intent2.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioitem.uri);
                            intent2.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", true);
                            intent2.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent2);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
            }
            break;

        case 12: // '\f'
            if (playlist != null) {
                AudioItem audioitem2 = playlist.getItem(itemId);
                if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    if (audioCacheService == null) {
                        Intent intent1 = new Intent("com.ixlevan.usaindiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                        intent1.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioitem2.uri);
                        intent1.putExtra("com.ixlevan.usaindiana.extra.AUTOPLAY", false);
                        startService(intent1);
                    } else {
                        audioCacheService.downloadFileDefault(audioitem2.uri);
                    }
            }
            break;

        case 13: // '\r'
            if (playlist != null && audioCacheService != null) {
                AudioItem audioitem3 = playlist.getItem(itemId);
                if (audioitem3 != null)
                    audioCacheService.cancelDownload(audioitem3.uri);
            }
            break;

        case 14: // '\016'
        case 15: // '\017'
            playTrack(itemId);
            analyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case 16: // '\020'
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track. Otherwise they would control some other playback.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // '\021'
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18: // '\022'
            if (audioService == null || playlist == null)
                break;
            // The list is redrawn only if a cache size was actually reset. With no cache service
            // and a row that is not current, nothing changes.
            boolean flag = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.releasePlayer();
                if (audioCacheService != null)
                    audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                flag = true;
            } else
            if (audioCacheService != null) {
                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                flag = true;
            }
            if (flag) {
                RecyclerView.Adapter bp = recyclerView.getAdapter();
                if (bp != null)
                    bp.notifyDataSetChanged();
            }
            break;

        case 19: // '\023'
            if (playlist != null) {
                AudioItem audioitem1 = playlist.getItem(itemId);
                if (audioitem1 != null)
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlevan.usaindiana.AudioCache.action.DELETE", null, getApplicationContext(), com.ixlevan.usaindiana.AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaindiana.extra.FROM_URI", audioitem1.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheFile(audioitem1.uri);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * The playlist source is chosen here. If the manager is idle and the resource check fails, the
     * list is built directly from the resource arrays and there is no refresh action. If the check
     * passes, the saved JSON is loaded. If the manager is already busy, no second job is started.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100521_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the root id from their own layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultSourceId == -1)
            defaultSourceId = StationNames.getStationId(this);
        // True when the track-info dialog was open, or a fetch was in progress, at the time state
        // was saved. In that case the load below asks for a max age of 0.
        boolean flag = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            flag = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean flag1 = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            flag1 = intent.getBooleanExtra("fromNotification", false);
        }
        boolean flag2;
        // Auto-play is armed only on a fresh launch that did not come from the notification. A
        // rotation or a tap on the notification must not restart playback.
        if (bundle == null && !flag1)
            flag2 = true;
        else
            flag2 = false;
        autoPlayOnStart = flag2;
        if (!Radio100521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100521_track_types, R.array.Radio100521_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio100521/radio_playlist_21";
                Playlist.PlaylistExpander expander = playlistExpander.withResources(this,
                                R.array.Radio100521_track_files,
                                R.array.Radio100521_track_titles,
                                R.array.Radio100521_track_descriptions,
                                R.array.Radio100521_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateList();
            } else {
                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !flag)
                    l = 86400000L;
                else
                    l = 0L;
                loadPlaylist(l);
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100521_track_types, R.array.Radio100521_track_files);
                // On a fresh start the refresh action follows the resource check. After recreation
                // the values restored from the bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Radio100521_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        applyToolbarTint(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 is the indeterminate progress shown while info is
     * fetched. Both clear showingTrackInfo when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
        default:
            dialog = super.onCreateDialog(i);
            break;

        case 2: // '\002'
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3: // '\003'
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    // removeDialog drops the cached instance, so the next showDialog(3) builds a
                    // new one and onPrepareDialog starts a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;
        }
        return dialog;
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS. The refresh item exists only when the list is expandable. A
     * spinner requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback cannot post dialog work to a destroyed activity.
     * Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A return of false lets the base class handle the item too, which is the case for the shuffle
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        switch (menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            flag = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so the list can return to the same row when the
            // expanded list arrives.
            saveListState();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            flag = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            }
            break;

        case R.id.repeat_mode_off:
            flag = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            }
            break;

        case R.id.repeat_mode_single:
            flag = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            }
            break;

        case R.id.share: {
            String s = "";
            // Sharing prefers the service's current title and URL, skipping the no_track
            // placeholder. It falls back to the local current item, then to the station name.
            if (audioService != null && audioService.hasTrack()) {
                String s3 = audioService.getNowPlayingText();
                if (s3 != null && s3.length() > 0 && !s3.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s3);
                AudioItem audioitem1 = audioService.getCurrentItem();
                if (audioitem1 != null && audioitem1.isRemote()) {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = describeItem(playlist.getCurrentItem());
            }
            if (s.length() == 0)
                s = getString(R.string.listening_to, StationNames.getName(this, defaultSourceId));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent);
            flag = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata fetch for
     * pendingTrackItem, whose callback then shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview2 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview2 != null) {
                    String s;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        s = trackInfoTitle;
                    else
                        s = getString(R.string.track_has_no_title);
                    textview2.setText(s);
                }
                View view3 = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or set to GONE together, so
                // an empty field leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(0);
                    }
                } else {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }

                view3 = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null) {
                        textview1.setText(trackInfoAlbum);
                        textview1.setVisibility(0);
                    }
                } else {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }

                view3 = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null) {
                        textview1.setText(trackInfoYear);
                        textview1.setVisibility(0);
                    }
                } else {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }

                view3 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null) {
                        textview1.setText(trackInfoShoutcast);
                        textview1.setVisibility(0);
                    }
                } else {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }

                view3 = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null) {
                        textview1.setText(trackInfoDescription);
                        textview1.setVisibility(0);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the ScrollView has no laid-out content yet,
                        // and an immediate scrollTo would be clamped to 0.
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }
            }
            return;
        }
        if (i == 3) {
            AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml skips the network fetch and shows the
                    // empty info straight away.
                    if (hasNewHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        Radio100521$15 radio100521_15 = new Radio100521$15(this, audioitem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(radio100521_15);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = audioitem;
                Radio100521$16 radio100521_16 = new Radio100521$16(this, audioitem);
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(radio100521_16);
                    trackInfoTask = assetInfoTask;
                    try {
                        String s = audioitem.uri;
                        String s2 = playlist != null ? playlist.folder : "Radio100521/radio_playlist_21";
                        // Assets are opened relative to the playlist folder. Folder "tracks" with
                        // url "a.mp3" gives "tracks/a.mp3". A null or empty folder uses the url
                        // unchanged.
                        String s3 = s2 != null && !"".equals(s2) ? s2 + "/" + s : s;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s3)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        // On failure the pending state is cleared so a later request can start
                        // again.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Radio100521$17(this, audioitem));
                        return;
                    }
                }
                RemoteInfoTask fileInfoTask = new RemoteInfoTask(radio100521_16);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Radio100521$18(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group stored by setRingtoneWithPermission. An empty result
     * array, which Android delivers when the request is interrupted, counts as a denial. Pending
     * values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        switch (i) {
        case 1:
            if (ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestArg, 1);
            break;
        case 2:
            if (ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestArg, 2);
            break;
        case 3:
            if (ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestArg, 4);
            break;
        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only expandable lists react. EXPANDED triggers a new expansion. SAVED reloads the saved file
     * with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The dialog's scroll offset is read live and written
     * only while the dialog is showing. Otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The service is bound at most once per start, with bindRequested covering the gap before
     * onServiceConnected. Each receiver is registered only if absent, and onStop removes it again,
     * so restarts do not double-register.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaindiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.ixlevan.usaindiana.broadcast.STATE_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.TRACK_CHANGED");
            intentfilter2.addAction("com.ixlevan.usaindiana.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter2);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.ixlevan.usaindiana.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter3);
        }
        // Refreshes the controls when the service connection from an earlier start is still live.
        syncPlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Cached view
     * references are dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100521_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset together with the binding so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * An i of -1 means no background colour is available. j goes to applyToolbarTint, where -1
     * means derive the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.ixlevan.usaindiana.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.ixlevan.usaindiana.SetRingtoneService.ERROR".equals(s);
            }
        }
    }


    /**
     * Receives load, expand, save and error broadcasts from Radio100521_PlaylistManager. It is
     * registered in onStart and removed in onStop, so results that arrive while the activity is
     * stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Computed before the local playlist is replaced. It is true when the service is
                // bound and holds either no playlist or one that matches the old local list. If
                // the service is playing some other playlist, this is false and the service is
                // left alone.
                boolean flag = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                // The manager hands over the loaded list through a static slot rather than the
                // broadcast. A null slot leaves the current list, adapter and service untouched.
                Playlist playlist2 = Radio100521_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    // A loaded list always starts with repeat OFF and takes the shuffle mode from
                    // getPlaylistMode. Neither mode is taken from the saved file.
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    // Syncing runs before updateList, so the service's current index and playback
                    // state are already copied into the new list when the rows are bound.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // Nothing was saved yet, so the list is rebuilt from the resource arrays. Its result
            // arrives later as PLAYLIST_EXPANDED.
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean flag = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist playlist3 = Radio100521_PlaylistManager.getCurrentPlaylist();
                if (playlist3 != null) {
                    playlist = playlist3;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the slot is empty, so a failed handover cannot
                // leave it running.
                hideRefresh();
                return;
            }
            if (!"com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.ixlevan.usaindiana.Radio100521.PlaylistManager.broadcast.ERROR".equals(s)) {
                String s1 = intent.getStringExtra("com.ixlevan.usaindiana.PlaylistManager.extra.STATUS");
                if (s1 != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(s1);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                    default:
                        break;
                    }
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
     * Every broadcast is ignored unless the service is playing this playlist, so another station's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s2 = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ixlevan.usaindiana.broadcast.STATE_CHANGED".equals(s2)) {
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaindiana.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name. The STATE extra must be a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A title already showing the no_track placeholder is kept. Any other title is
                    // blanked on stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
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
                // The list is redrawn after every state change so row icons follow playback.
                RecyclerView.Adapter bp = recyclerView.getAdapter();
                if (bp != null)
                    bp.notifyDataSetChanged();
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.POSITION_CHANGED".equals(s2)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows "0:00".
                    int i = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                    return;
                }
                int i = intent.getIntExtra("com.ixlevan.usaindiana.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(i));
                return;
            }
            if ("com.ixlevan.usaindiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s2)) {
                String s = intent.getStringExtra("com.ixlevan.usaindiana.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives while
                // stopped is blanked, unless the title already shows the placeholder.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
                return;
            }
            if (!"com.ixlevan.usaindiana.broadcast.TRACK_CHANGED".equals(s2)
                    && "com.ixlevan.usaindiana.broadcast.ERROR".equals(s2)) {
                String s1 = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                if (s1 != null)
                    setTrackTitle(s1);
            }
        }

    }

    // Reconciles cache entries with files on disk and the current playback state
    final class CacheRefreshTask extends AsyncTask {

        Radio100521 activity;

        /**
         * activity must be set before execute(). The method returns true when any cache entry
         * changed, and onPostExecute redraws the list only then.
         */
        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist playlist0 = activity.playlist;
            boolean flag1 = false;
            if (playlist0 != null && activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Row states follow live playback only when the service is playing this
                    // playlist. Otherwise no current item is taken from the service.
                    boolean flag2 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem = flag2 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    for (int i = 0; i < j && !isCancelled(); i++) {
                        AudioItem audioitem2 = activity.playlist.getItem(i);
                        if (audioitem2 == null)
                            continue;
                        String s = audioitem2.uri;
                        boolean flag3 = audioitem2.isSameAs(audioitem);
                        if (activity.audioCacheService.isCacheItemAvailable(s)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                            // A kept entry loses its keep flag unless keeping is enabled and its
                            // file is still on disk. A downloaded entry that is not kept becomes
                            // kept under the same conditions, or returns to NONE.
                            if (cacheitem.pinned) {
                                if (!(keepCached && activity.cacheFileExists(cacheitem.fileName))) {
                                    activity.audioCacheService.setCacheItemFlag(s, false);
                                    flag1 = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setCacheItemFlag(s, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(s, CacheItem.CacheState.NONE);
                                flag1 = true;
                            }
                            CacheItem.CacheState byte5 = cacheitem.state;
                            // Queued entries are downloaded only when auto-download is on, and
                            // never for streams or items that cannot be downloaded.
                            if (autoDownload && byte5 == CacheItem.CacheState.QUEUED) {
                                if (audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                                    activity.audioCacheService.downloadFileDefault(audioitem2.uri);
                            } else if ((byte5 == CacheItem.CacheState.PLAYING || byte5 == CacheItem.CacheState.STREAMING) && (!flag2 || !flag3)) {
                                activity.audioCacheService.setCacheItemStatus(s, CacheItem.CacheState.STOPPED);
                                flag1 = true;
                            }
                        }
                        if (flag2 && flag3) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else {
                                // A current item that is neither playing nor paused keeps whatever
                                // state it had.
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setCacheItemStatus(s, newState);
                            flag1 = true;
                        }
                    }
                } else {
                    // Without a playback service only the keep and downloaded reconciliation runs.
                    int j = activity.playlist.size();
                    for (int i = 0; i < j && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem == null)
                            continue;
                        String s = audioitem.uri;
                        if (activity.audioCacheService.isCacheItemAvailable(s)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                            if (cacheitem.pinned) {
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    continue;
                                activity.audioCacheService.setCacheItemFlag(s, false);
                            } else {
                                if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (keepCached && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setCacheItemFlag(s, true);
                                else
                                    activity.audioCacheService.setCacheItemStatus(s, CacheItem.CacheState.NONE);
                            }
                            flag1 = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return flag1;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && boolean1 && activity.recyclerView != null) {
                RecyclerView.Adapter bp = activity.recyclerView.getAdapter();
                if (bp != null)
                    bp.notifyDataSetChanged();
            }
        }

    }

}
