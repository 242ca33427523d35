/*
 * Owns one MediaPlayer and the current Playlist, and moves through Stopped, Preparing, Playing and
 * Paused. Commands arrive as start intents in onStartCommand or as calls from bound stations. Each
 * track goes through playCurrent, which builds a fresh player and prepares it asynchronously;
 * onPrepared starts it and onCompletion advances the playlist. Every change goes through setState,
 * which mirrors the state into the playlist, broadcasts it and moves the service into or out of
 * the foreground. The static instance lets playlist managers hand loaded playlists over on the
 * main thread, and the service stops itself once it is stopped and unbound.
 */
package com.ixlevan.usaindiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a station's playlist: bound by the stations from onStart to onStop, started by the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS intents, and reporting to them through local broadcasts. While
 * it plays it is a foreground service whose notification reopens the station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means there is no player; Preparing covers the time between prepareAsync and
     * onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefixes for action, extra and broadcast names; receivers match the full strings.
     */
    private static final String ACTION = "com.ixlevan.usaindiana.audio.action.";
    private static final String EXTRA = "com.ixlevan.usaindiana.extra.";
    private static final String BROADCAST = "com.ixlevan.usaindiana.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One id, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. Read and written on the main thread. */
    private static AudioService instance;

    /** The player type the stations ask for; 3 is the only one. Sent with each state change. */
    public int playerType;

    private Playlist playlist;
    /**
     * Set by playCurrent and kept after a stop, so fail can still name the track.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * When true, setPlaylist on a stopped service starts playback.
     */
    private boolean autoPlay;
    /**
     * True from bind or rebind until unbind; a stopped service that is not bound stops itself.
     */
    private boolean bound;
    /** A download-and-play PLAY for another station's playlist waits for that playlist to load. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 means its current track, else the
     * first.
     */
    private int pendingIndex;

    /** A playlist manager loaded the given playlist from its file. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The managers call this on their worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs: a playlist arriving after the service is destroyed,
                // or a null one, is ignored.
                if (instance != null && playlist != null) {
                    instance.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist; it hands over the expanded playlist.
     * The station carries the index over to the expanded playlist and hands that to the service
     * itself, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Takes a loaded playlist when the service waits for it, holds none, or holds the same
     * station's playlist; in the last case the loaded copy takes over the item playing.
     */
    private void adoptPlaylist(Playlist loaded) {
        // A pending PLAY wins: the playlist it waited for replaces any current one and the saved
        // index plays.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        }
        else if (playlist == null || playlist.isSamePlaylist(loaded)) {
            // The item playing is mapped onto the loaded copy with indexOf; if nothing plays or it
            // is not found, the copy keeps its own current index.
            int index = hasTrack() ? loaded.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // The state is copied so the loaded playlist reports what the service is doing.
            loaded.playbackState = state;
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from Android O; on earlier versions this step is
        // skipped. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only if it still refers to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A stopped service ends once unbound; a playing or paused one keeps running.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes the next bind call onRebind, which keeps bound accurate.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches below.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The previous type is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // For another playlist, or none, PLAY is deferred until the matching playlist reaches
            // onPlaylistLoaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The station may be gone: its manager loads the saved playlist, then onPlaylistLoaded plays.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    if (loadIntent != null) {
                        // Asks the station's manager to load the playlist; without a load intent
                        // the request waits for any later load with that id.
                        loadIntent.send();
                    }
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled intent drops the wait, so no later load plays.
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing; during Preparing it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            // STOP keeps the playlist, so a later PLAY resumes from its current index.
            releasePlayer();
        }
        else if (playlist != null && getNextAction().equals(action)) {
            // NEXT and PREVIOUS need a playlist; without one no branch matches and nothing
            // happens.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            playCurrent();
        }
        // Not sticky: a killed service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at the given index: an invalid index means the current track,
     * else the first. The track that is paused resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: play(-1) with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The paused player resumes instead of restarting when the requested item is the one
        // paused; any other item gets a new player.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Prepares the playlist's current track and plays it when prepared; without one, stops. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // No current item, for example after advancing past the end, means stop.
        if (item == null) {
            releasePlayer();
            return;
        }
        if (player != null) {
            // The old player is released because each track gets a fresh MediaPlayer.
            player.release();
        }
        currentItem = item;
        // The uri is shown when the title is empty.
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set after nowPlayingText, so the foreground notification shows the new
        // title.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed as soon as setDataSource returns, since the player has
                // taken what it needs.
                fd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Asynchronous: onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // IOExceptions and runtime errors such as a bad state both end in fail.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist chooses the next track by its repeat and shuffle modes; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advancing may leave no current item, which playCurrent turns into a stop.
        playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    /** Stops and tells the stations the current track could not be played. */
    private void fail() {
        // Releasing first makes the Stopped broadcast come before the error broadcast.
        releasePlayer();
        // currentItem is set before any player exists, so it names the track that failed.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_could_not_open_resource, currentItem.uri)));
    }

    /** Stops playback and releases the player; the playlist stays. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Stopped is broadcast even if the service was already stopped.
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so the playlist's copy stays current.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // A position is sent only when a player exists to give one.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Calling startForeground again on each Preparing or Playing refreshes the
            // notification with the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(newState == PlaybackState.Stopped);
            if (newState == PlaybackState.Stopped && !bound) {
                // An unbound service ends here; a bound one waits for onUnbind.
                stopSelf();
            }
        }
    }

    /** Shows the track playing; tapping it reopens the station, which then does not auto-play. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(R.drawable.ic_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the station activity's class name.
            Intent station = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the
            // extras of the same pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, station, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list the DEFAULT category for these intents to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; with auto-play on, a stopped service starts its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && state == PlaybackState.Stopped) {
            // -1 picks the playlist's current track, else its first.
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped rather than stored.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is playing, preparing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The item playing, which may differ from the playlist's current item once a station moves it. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether the track playing comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        // Every type that is not an asset counts, including downloadable files.
        return hasTrack() && !currentItem.isAsset();
    }

    /** The title of the current track; a new track's title is set before Preparing is broadcast. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playing or paused position in ms, or -1 when unknown. */
    public int getPosition() {
        // Only Playing and Paused read the player; Preparing and Stopped give -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }
}
