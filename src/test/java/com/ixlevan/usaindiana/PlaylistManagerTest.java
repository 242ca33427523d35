/*
 * Tests the playlist manager service by calling it directly, with no startService. setUp registers
 * a local receiver that records every result broadcast and builds the service. Each test then
 * passes intents to onStartCommand through start(), which runs the worker's loopers before the
 * main one so the queued broadcasts arrive. Playlists move through a static slot on the manager
 * (setCurrentPlaylist/getCurrentPlaylist), not through the intents. So setUp empties the slot,
 * expand() fills it with a seed before EXPAND, and the assertions read results back from it. The
 * tests chain EXPAND, SAVE and LOAD on the same private file and check the STATUS strings the
 * broadcasts carry.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Drives Radio100499's playlist manager with the intents its station sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes that the tests complete with a name, e.g. ACTION + "LOAD". Note that EXTRA lacks
     * the station segment the other two have, so each is spelled exactly as the manager expects.
     */
    private static final String ACTION = "com.ixlevan.usaindiana.Radio100499.PlaylistManager.action.";
    private static final String BROADCAST = "com.ixlevan.usaindiana.Radio100499.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.ixlevan.usaindiana.PlaylistManager.extra.";
    /**
     * Name of the file in the app's private files directory; the stale-file test opens it with
     * openFileInput and openFileOutput.
     */
    private static final String FILE = "Radio100499_playlist.json";

    /**
     * Broadcasts received since the last start() call, in delivery order; start() clears it, so
     * indexes 0 and 1 refer to that one call.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private Radio100499_PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers all five outcomes, so a test sees failures as well as successes instead of an
        // empty list.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // An intent matches a filter only if the filter holds every category on the intent, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but never started; each start() calls onStartCommand on this same
        // instance, so state such as a cancel carries over between calls within a test.
        manager = Robolectric.buildService(Radio100499_PlaylistManager.class).create().get();
        // The slot is static and so outlives the service instance; clearing it keeps one test's
        // playlist out of the next.
        Radio100499_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the manager as startService does, then waits for its worker and the broadcasts. */
    private Intent start(Intent intent) {
        broadcasts.clear();
        // Flags 0 and startId 1 are what a single plain startService would pass.
        manager.onStartCommand(intent, 0, 1);
        // Background loopers are idled first so the worker finishes and posts its broadcasts.
        // Idling the main looper afterwards delivers them; the reverse order would find nothing
        // queued yet.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last broadcast of this call, or null when none came, in which case a caller
        // that reads its action throws NullPointerException.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * maxAge is in milliseconds; 86400000 = 24 × 60 × 60 × 1000, one day.
     */
    private Intent load(long maxAge) {
        Intent load = new Intent(ACTION + "LOAD", null, context, Radio100499_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    /** The seed playlist a station hands over before EXPAND (Radio100499.expandPlaylist). */
    private static Playlist.PlaylistExpander seed() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.key = "Radio100499/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = "com.ixlevan.usaindiana.Radio100499";
        return builder;
    }

    /** The station's EXPAND request (Radio100499.expandPlaylist), with the seed playlist in the static slot. */
    private Intent expand() {
        // The EXPAND intent carries only resource ids, so the manager takes the playlist to fill
        // from the static slot.
        Radio100499_PlaylistManager.setCurrentPlaylist(seed().build());
        Intent expand = new Intent(ACTION + "EXPAND", null, context, Radio100499_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio100499_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio100499_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio100499_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio100499_track_types);
        return expand;
    }

    @Test
    public void expandsTheStationsTracksSavesThemAndLoadsThemBack() {
        Intent expand = expand();
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag one start produces two broadcasts, PLAYLIST_EXPANDED then PLAYLIST_SAVED,
        // which the asserts below check by index.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        start(expand);

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("com.ixlevan.usaindiana.Radio100499", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio100499_PlaylistManager.readStatus(manager));
        Playlist expanded = Radio100499_PlaylistManager.getCurrentPlaylist();
        // The Radio100499 resource arrays hold a single track, so the expansion yields one item.
        assertEquals(1, expanded.size());
        assertEquals("http://localhost:8499/stream", expanded.getItem(0).uri);
        assertEquals("Radio 100499 live", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).type.isLiveStream());
        // The folder comes from the seed's key.
        assertEquals("Radio100499/radio_playlist_0", expanded.folder);

        // The file was written just above, so it is well within the one-day limit and loads.
        Intent loaded = start(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.ixlevan.usaindiana.Radio100499", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist reloaded = Radio100499_PlaylistManager.getCurrentPlaylist();
        // The reloaded playlist is a new object read from the file, yet its item, folder and
        // source match the expanded one.
        assertNotSame(expanded, reloaded);
        assertEquals(1, reloaded.size());
        assertTrue(reloaded.getItem(0).isSameAs(expanded.getItem(0)));
        assertEquals(expanded.folder, reloaded.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, reloaded.source);
    }

    @Test
    public void loadRefusesMissingAndStaleFilesButMaxAgeZeroTakesAnyCopy() throws Exception {
        // The test starts with no saved file, so the first LOAD reports NOT_FOUND.
        Intent missing = start(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // The station saves its playlist on onStop: the playlist goes through the static slot.
        Radio100499_PlaylistManager.setCurrentPlaylist(seed().withResources(context, R.array.Radio100499_track_files,
                R.array.Radio100499_track_titles, R.array.Radio100499_track_descriptions,
                R.array.Radio100499_track_types).build());
        // SAVE writes whatever playlist is in the static slot to FILE.
        Intent save = new Intent(ACTION + "SAVE", null, context, Radio100499_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", start(save).getAction());

        // Two days old: past the station's one-day limit.
        JSONObject json = new JSONObject(new Scanner(context.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // Moves the saved timestamp back 2 × 86400000 = 172800000 ms, which is over the 86400000
        // ms limit LOAD is given below.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        Intent stale = start(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The helper's intent loads the same two-day-old file that was just refused as STALE, so
        // its age check accepts any copy.
        Intent anyAge = start(Radio100499_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", anyAge.getAction());
        assertEquals("http://localhost:8499/stream", Radio100499_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
    }

    @Test
    public void cancelStopsTheManagerAndALaterLoadReportsCancelled() {
        // CANCEL makes the service stop itself, but the test keeps using the same instance, which
        // remembers the cancel.
        start(new Intent(ACTION + "CANCEL", null, context, Radio100499_PlaylistManager.class));
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // Once cancelled, LOAD fails with an ERROR broadcast rather than reading the file.
        Intent cancelled = start(load(86400000L));
        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));

        // a later expand is reported cancelled once, and the status stays so
        start(expand());
        // start() cleared the list, so exactly one broadcast shows that EXPAND was refused once
        // and not expanded anyway.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio100499_PlaylistManager.readStatus(manager));
    }
}
