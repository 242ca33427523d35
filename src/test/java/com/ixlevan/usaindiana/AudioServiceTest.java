/*
 * Tests AudioService playing a three-item station playlist, with ShadowMediaPlayer standing in for
 * the device's player and the main looper's clock driving time. setUp registers each URL's
 * duration and preparation delay and binds one service. It also records every local broadcast into
 * events in arrival order, so each test can assert the exact sequence of state and change
 * broadcasts. send delivers a command and runs posted work without moving the clock, while idle
 * moves the clock so that preparation, playback and track ends happen.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService playing a station's playlist, with ShadowMediaPlayer as the device's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.ixlevan.usaindiana.audio.action.";
    private static final String STATION = "com.ixlevan.usaindiana.Radio100499";
    private static final String[] URLS = {
            "http://localhost/live", "http://localhost/a.mp3", "http://localhost/b.mp3" };
    /**
     * Every URL plays for 5000 ms after a 200 ms preparation, so a track ends DURATION after it
     * was prepared.
     */
    private static final int DURATION = 5000;
    private static final int PREPARATION = 200;

    private AudioService service;
    private Playlist playlist;
    /** The broadcasts received: state names, and the other actions' last word. */
    private final List<String> events = new ArrayList<String>();
    /**
     * Holds the now-playing text read at each Preparing broadcast, to check that the text is set
     * before preparation starts.
     */
    private final List<String> titlesWhenPreparing = new ArrayList<String>();
    private String errorMessage;
    private int startId;

    @Before
    public void setUp() {
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        }
        playlist = stationPlaylist();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.ixlevan.usaindiana.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra("com.ixlevan.usaindiana.extra.STATE");
                // The state extra is a PlaybackState name, so valueOf maps it back; the other
                // actions carry no state.
                if (state != null && AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                    titlesWhenPreparing.add(service.getNowPlayingText());
                }
                if (action.endsWith("ERROR")) {
                    errorMessage = intent.getStringExtra("com.ixlevan.usaindiana.extra.ERROR_MESSAGE");
                }
                // A state broadcast is recorded by the state's name, and any other by the last
                // segment of its action, such as "TRACK_CHANGED".
                events.add(state != null ? state : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
        // As a station does: bind with START, hand over its playlist, then start PLAY intents.
        service = Robolectric.buildService(AudioService.class, new Intent(ACTION + "START")).create().bind().get();
        service.playerType = 3;
        // With auto-play off, nothing plays until a test sends a PLAY intent.
        service.setAutoPlay(false);
        service.setPlaylist(playlist);
    }

    private static Playlist stationPlaylist() {
        // Builds a new playlist on every call, so two calls give equal but distinct objects; the
        // loaded-copy test relies on that.
        return new Playlist.PlaylistExpander(STATION, "Radio100499/radio_playlist_0")
                .expand(URLS, new String[] { "Live", "Track A", "Track B" }, new String[] { "", "", "" },
                        new String[] { "stream", "file", "file" })
                .build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, as for pause, stop, next and previous.
        if (trackIndex >= 0) {
            intent.putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        // idle(0) runs what the command posted without advancing the clock, so no preparation
        // completes inside send.
        idle(0);
    }

    private void idle(int millis) {
        // idleFor advances the looper clock by the given time and runs every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the given track until the player has prepared it, and forgets the broadcasts so far. */
    private void playPrepared(int index) {
        send(service.getPlayAction(), index);
        idle(PREPARATION);
        // Events are cleared after preparation, so the test's assertions see only what follows.
        events.clear();
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 1);
        // Before preparation completes, the track change and its text come first, then Preparing;
        // Playing needs the 200 ms idle that follows.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing"), events);
        assertEquals(Arrays.asList("Track A"), titlesWhenPreparing);
        idle(PREPARATION);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // After preparation, the current item is the playlist's own object, and the playlist also
        // records Playing.
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        // The foreground notification reopens the station, which then does not auto-play.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        idle(1000);
        events.clear();
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused", "POSITION_CHANGED"), events);
        int pausedAt = service.getPosition();
        // The clock moved 1000 ms while playing, so the paused position is at least that, with 500
        // ms of slack for posted work.
        assertTrue(pausedAt >= 1000 && pausedAt < 1500);
        // Pausing ends the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        send(service.getPlayAction(), 1);
        // Resuming sends Playing without TRACK_CHANGED or Preparing, because the track stays
        // prepared.
        assertEquals(Arrays.asList("Playing", "POSITION_CHANGED"), events);
        // It resumes where it paused, not from the start.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);

        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), events);
        assertFalse(service.hasTrack());
        // Stopping releases the track, so the position reads -1 and the notification is removed.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // Still bound, so the service stays.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        playPrepared(0);
        send(service.getNextAction(), -1);
        idle(PREPARATION);
        // Next goes through the full change sequence: track change, text and Preparing, then
        // Playing and a position update once the track is prepared.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing", "POSITION_CHANGED"), events);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The playlist's own index follows the service's current item.
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPreviousAction(), -1);
        idle(PREPARATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playPrepared(2);
        // With repeat off, the end of the last track stops playback and sets the playlist's index
        // to -1.
        idle(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playPrepared(2);
        // With all tracks repeating, the end wraps to item 0, which needs PREPARATION more before
        // it is Playing.
        idle(DURATION + PREPARATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playPrepared(2);
        idle(DURATION + PREPARATION);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // Repeating one track replays the same item yet still broadcasts a full track change.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing", "POSITION_CHANGED"), events);
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playPrepared(1);
        List<String> played = new ArrayList<String>();
        // The loop allows five steps but stops once the service has no track; each step runs one
        // track's duration plus the next track's preparation.
        for (int i = 0; i < 5 && service.hasTrack(); i++) {
            played.add(service.getCurrentItem().uri);
            idle(DURATION + PREPARATION);
        }
        assertEquals(3, played.size());
        // Three plays of three distinct URLs means each track played once, in shuffled order,
        // before playback stopped.
        assertEquals(new HashSet<String>(Arrays.asList(URLS)), new HashSet<String>(played));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aFailingDataSourceStopsWithAnError() {
        // The shadow player throws this exception when given this URL, so preparation fails at
        // once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        // The failure ends in Stopped before the ERROR broadcast, whose message must name the
        // failing URL.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Stopped", "ERROR"), events);
        assertTrue(errorMessage.contains(URLS[1]));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aLoadedCopyOfTheStationsPlaylistKeepsTheTrackPlaying() {
        playPrepared(1);
        Playlist loaded = stationPlaylist();
        // onPlaylistLoaded is static; the service swaps in the new object, which takes over the
        // current index and the playback state.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playbackState);
    }

    @Test
    public void downloadAndPlayWaitsForTheStationsPlaylistToLoad() {
        // With no playlist held, the PLAY intent must carry the playlist id and a PendingIntent
        // that loads the playlist.
        service.setPlaylist(null);
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("com.ixlevan.usaindiana.Radio100499.PlaylistManager.action.LOAD")
                .setClassName(context, STATION + "_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.ixlevan.usaindiana.extra.TRACK_INDEX", 2)
                .putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_ID", STATION)
                .putExtra("com.ixlevan.usaindiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, ++startId);
        idle(0);
        // The service fires the load intent, which Robolectric records as a started service, and
        // holds no track until the playlist arrives.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertFalse(service.hasTrack());

        // Delivering the loaded playlist makes the service play the track index it kept from the
        // PLAY intent.
        AudioService.onPlaylistLoaded(playlist);
        idle(PREPARATION);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
