/*
 * Runs every test once for each of 35 station classes. Before each test it makes an AppHost and
 * reads the station's first track address. It registers that address with AppHost.addStreams and
 * starts StreamServer on its port at "/stream"; afterwards the server is closed unless a test
 * already replaced it. Helpers resolve station-prefixed resources, open the station from the
 * launcher or as from a notification, and drive menus. After each UI action host.run lets the
 * service and its broadcasts settle, and host.deliveredActions records which service actions were
 * sent.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

/** Each job of a station's screen, run as its users run it: from the launcher, with the stand-in stream server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * "{0}" puts the station name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (String station : new String[] {"Radio100499", "Radio100500", "Radio100501", "Radio100503", "Radio100504",
                "Radio100505", "Radio100506", "Radio100507", "Radio100508", "Radio100509", "Radio100510", "Radio100511",
                "Radio100512", "Radio100513", "Radio100514", "Radio100515", "Radio100516", "Radio100517", "Radio100518",
                "Radio100519", "Radio100520", "Radio100521", "Radio100522", "Radio100523", "Radio100524", "Radio100525",
                "Radio100526", "Radio100527", "Radio100528", "Radio100529", "Radio100530", "Radio100531", "Radio100532",
                "Radio100533", "Radio100534"}) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final String station;
    private AppHost host;
    private String streamUrl;
    private StreamServer server;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void startStreamServer() throws Exception {
        host = new AppHost();
        streamUrl = host.app.getResources().getStringArray(res("array", "_track_files"))[0];
        AppHost.addStreams(streamUrl);
        // The path is fixed at "/stream", whatever path the station's address has.
        server = new StreamServer(Uri.parse(streamUrl).getPort(), "/stream", 100, "Stand-in Artist - Song");
    }

    @After
    public void stopStreamServer() throws Exception {
        // A test that closes the server itself sets it to null, so it is not closed a second time
        // here.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Example: station "Radio100499", suffix "_track_files", type "array" looks up
     * Radio100499_track_files; an unknown name gives 0.
     */
    private int res(String type, String suffix) {
        return host.app.getResources().getIdentifier(station + suffix, type, host.app.getPackageName());
    }

    private String string(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private Activity open() {
        return host.openFromLauncher(station).get();
    }

    /**
     * Names the station class by its package, and sets the "fromNotification" extra under which
     * the station starts stopped.
     */
    private Intent fromNotification() {
        return new Intent().setClassName(host.app, getClass().getPackage().getName() + "." + station)
                .putExtra("fromNotification", true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The visibilities the time text takes, now and over the next two seconds. */
    private static Set<Integer> timeVisibilities(Activity activity) {
        View time = activity.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>(Collections.singleton(time.getVisibility()));
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen.add(time.getVisibility());
        }
        return seen;
    }

    private static Menu menu(Activity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    private void selectMenuItem(Activity activity, int id) {
        // Passes the activity's own menu item, not a made-up one, so the item id and state match
        // what a user taps.
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        host.run();
    }

    private ContextMenu trackMenu(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The view fills a real ContextMenuBuilder, so the test sees the titles and group ids the
        // station builds.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private void selectTrackMenuItem(Activity activity, int group, int row) {
        // The item id carries the row and the group picks the action; 6 opens track info and 4
        // shares the track.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private Intent nextShare(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /** Job 1: the screen shows its title, its playlist and the controls, and a fresh launch plays the first track. */
    @Test
    public void opensWithItsPlaylistAndPlaysTheFirstTrack() {
        Activity activity = open();
        String trackTitle = host.app.getResources().getStringArray(res("array", "_track_titles"))[0];
        assertEquals(string(res("string", "_activity_title")), activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(trackTitle, ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(streamUrl, audio().getCurrentItem().uri);
        // While playing, pause and stop are shown and play is hidden.
        assertTrue(shown(activity, R.id.pause) && shown(activity, R.id.stop) && !shown(activity, R.id.play));
        assertEquals(trackTitle, text(activity, R.id.track_title));
    }

    /** Job 1: no auto-play when reopened from the player's notification, nor after a rotation. */
    @Test
    public void doesNotPlayFromTheNotificationOrAfterRotation() {
        Activity activity = host.open(fromNotification()).get();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        assertTrue(shown(activity, R.id.play));

        ActivityController<? extends Activity> controller = host.openFromLauncher(station);
        activity = controller.get();
        // Stopped before recreate, which is how a rotation is simulated; the recreated screen must
        // not start playing again.
        activity.findViewById(R.id.stop).performClick();
        host.run();
        controller.recreate();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
    }

    /** Job 2: play, pause and stop drive the service, and the controls and texts follow its broadcasts. */
    @Test
    public void playPauseAndStopDriveThePlayer() {
        ActivityController<? extends Activity> controller = host.openFromLauncher(station);
        Activity activity = controller.get();
        Set<Integer> steady = Collections.singleton(View.VISIBLE);
        assertEquals(steady, timeVisibilities(activity));
        // Pause tapped while a blink has the time hidden: the pause still shows it, blinking.
        activity.findViewById(R.id.time_current).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        Set<Integer> blinking = new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE));
        assertEquals(blinking, timeVisibilities(activity));
        // A stopped screen keeps no timers; back on screen, the time blinks again.
        controller.pause().stop();
        assertEquals(steady, timeVisibilities(activity));
        controller.restart().resume();
        host.run();
        assertEquals(blinking, timeVisibilities(activity));

        activity.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertTrue(shown(activity, R.id.pause));
        assertEquals(steady, timeVisibilities(activity));

        activity.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        assertTrue(shown(activity, R.id.play));
        // Stop resets the elapsed time to "0:00".
        assertEquals("0:00", text(activity, R.id.time_current));

        activity.findViewById(R.id.play).performClick();
        host.run();
        // The menu's stop item stops playback too, not only the button.
        selectMenuItem(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
    }

    /** Job 3: tapping a row plays that track. */
    @Test
    public void tappingARowPlaysItsTrack() {
        Activity activity = open();
        // Stops first, so that playing after the row tap can only come from the tap.
        activity.findViewById(R.id.stop).performClick();
        host.run();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(streamUrl, audio().getCurrentItem().uri);
    }

    /** Job 4: Share sends the title on air, or the station's name when nothing plays. */
    @Test
    public void shareSendsWhatIsOnAirOrTheStationsName() {
        // Opened as from the notification, so nothing plays and the share text names the station.
        Activity activity = host.open(fromNotification()).get();
        selectMenuItem(activity, R.id.share);
        assertEquals(string(R.string.listening_to, string(res("string", "_activity_title"))),
                nextShare(activity).getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.play).performClick();
        host.run();
        String trackTitle = host.app.getResources().getStringArray(res("array", "_track_titles"))[0];
        selectMenuItem(activity, R.id.share);
        // startsWith, since text may follow the title.
        assertTrue(nextShare(activity).getStringExtra(Intent.EXTRA_TEXT).startsWith(string(R.string.listening_to, trackTitle)));
    }

    /** Job 4: Refresh expands the playlist through the station's manager, with the refresh action shown meanwhile. */
    @Test
    public void refreshExpandsThePlaylistAgainAndSavesIt() {
        Activity activity = open();
        File saved = host.app.getFileStreamPath(station + "_playlist.json");
        // The first launch wrote the file; deleting it shows that refresh writes it again.
        assertTrue(saved.delete());
        // Cleared so only the actions sent by refresh are checked.
        host.deliveredActions.clear();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.refresh));
        // The refresh action view expands at once, before host.run, and collapses when the work is
        // done.
        assertTrue(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.deliveredActions.contains("com.ixlevan.usaindiana." + station + ".PlaylistManager.action.EXPAND"));
        assertTrue(saved.exists());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Job 4: the shuffle and repeat items set the modes the station keeps. */
    @Test
    public void shuffleAndRepeatItemsSetTheModes() {
        Activity activity = open();
        // The modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences prefs = host.app.getSharedPreferences("com.ixlevan.usaindiana.AudioActivity",
                Context.MODE_PRIVATE);
        selectMenuItem(activity, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // a refreshed playlist keeps the mode
        selectMenuItem(activity, R.id.refresh);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        selectMenuItem(activity, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        selectMenuItem(activity, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        selectMenuItem(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        selectMenuItem(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    /** Job 4: Go to current track says so when there is none. */
    @Test
    public void goToCurrentTrackSaysWhenThereIsNone() {
        Activity activity = host.open(fromNotification()).get();
        selectMenuItem(activity, R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Job 5: Track info shows the stream server's status under the track's title. */
    @Test
    public void trackInfoShowsTheStreamServersStatus() {
        Activity activity = open();
        String trackTitle = host.app.getResources().getStringArray(res("array", "_track_titles"))[0];
        // Row 0's menu: item 0 is track info, in group 6.
        ContextMenu menu = trackMenu(activity, 0);
        assertEquals(string(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        assertEquals(6, menu.getItem(0).getGroupId());
        selectTrackMenuItem(activity, 6, 0);
        // The dialog appears only after the server's status is fetched, so the test runs until it
        // exists.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = AppHost.texts(dialog.getWindow().getDecorView());
        // The title, a blank line, then the now-playing text the server reports.
        assertTrue(texts.toString(), texts.contains(trackTitle + "\n\nStand-in Artist - Song"));
        String status = string(R.string.metadata_status_online);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(status)
                && t.contains(string(R.string.metadata_bitrate, 128))));
    }

    /** Job 5: Track info shows a file's tags. */
    @Test
    public void trackInfoShowsAFilesTags() {
        Activity activity = open();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Turns the row into a file with a path, so its info comes from the retriever's registered
        // tags instead of the server.
        item.type = AudioItem.TrackType.DOWNLOADABLE_FILE;
        item.uri = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri), METADATA_KEY_TITLE, item.title);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri), METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri), METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri), METADATA_KEY_YEAR, "1999");
        selectTrackMenuItem(activity, 6, 0);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tag Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tag Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    /** Job 5: a stream whose server has no status page is not asked again. */
    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        server.close();
        server = null;
        // Replaces the server on the same port with one that counts every request and answers each
        // with 404.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(streamUrl).getPort()), 0);
        AtomicInteger asked = new AtomicInteger();
        noStatus.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            Activity activity = open();
            for (int i = 0; i < 2; i++) {
                selectTrackMenuItem(activity, 6, 0);
                // Waits until the dialog is showing, so dismiss acts on this round's dialog.
                host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().dismiss();
                host.run();
            }
            // Two dialog openings made one request, so the missing status page is remembered.
            assertEquals(1, asked.get());
        }
        finally {
            noStatus.stop(0);
        }
    }

    /** Job 5: Share track sends the track's title. */
    @Test
    public void shareTrackSendsItsTitle() {
        Activity activity = open();
        String trackTitle = host.app.getResources().getStringArray(res("array", "_track_titles"))[0];
        // Group 4 is share track, for row 0.
        selectTrackMenuItem(activity, 4, 0);
        assertTrue(nextShare(activity).getStringExtra(Intent.EXTRA_TEXT).contains(trackTitle));
    }

    /** Job 6: an expanded playlist is saved, and the next launch loads it instead of expanding again. */
    @Test
    public void theNextLaunchLoadsTheSavedPlaylist() {
        ActivityController<? extends Activity> first = host.openFromLauncher(station);
        assertTrue(host.app.getFileStreamPath(station + "_playlist.json").exists());
        // Ends the first screen fully, and host.run lets the saving finish before the next launch.
        first.pause().stop().destroy();
        host.run();
        host.deliveredActions.clear();
        Activity activity = open();
        // The second launch sends LOAD for the saved file and never EXPAND.
        assertTrue(host.deliveredActions.contains("com.ixlevan.usaindiana." + station + ".PlaylistManager.action.LOAD"));
        assertFalse(host.deliveredActions.contains("com.ixlevan.usaindiana." + station + ".PlaylistManager.action.EXPAND"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Job 7: Up goes back to the launcher. */
    @Test
    public void upGoesBackToTheLauncher() {
        Activity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(StationListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The rules the jobs rest on: a missing playlist, a bad row, and a track with no title. */
    @Test
    public void reportsAMissingPlaylistABadRowAndATrackWithoutTitle() throws Exception {
        Intent intent = new Intent().setClassName(host.app, getClass().getPackage().getName() + "." + station);
        // Built directly rather than from the launcher, and host.run is not called, so the screen
        // has no playlist yet.
        Activity waiting = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        selectTrackMenuItem(waiting, 4, 0);
        assertEquals(string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        Activity activity = open();
        // Row 5 does not exist in a one-track list, so sharing it reports an error.
        selectTrackMenuItem(activity, 4, 5);
        assertEquals(string(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // With the server closed the info dialog still opens, so it can show the title rule.
        server.close();
        server = null;
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).title = "";
        selectTrackMenuItem(activity, 6, 0);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(string(R.string.track_has_no_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
