/*
 * Tests AudioCacheService against a local HTTP server that serves a fixed 100,000-byte track at
 * two paths, one labelled as audio and one as HTML. Commands reach one service instance through
 * send, which keeps a ServiceController across calls. Results are watched as local broadcasts
 * collected into broadcasts. runUntil pumps the main looper, and any services the cache service
 * starts, until the expected broadcast arrives. stop destroys the service and shuts the server
 * down after each test.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are prefixes of the action and extra names; send and the assertions append the last
     * word.
     */
    private static final String ACTION = "com.ixlevan.usaindiana.AudioCache.action.";
    private static final String EXTRA = "com.ixlevan.usaindiana.extra.";
    /**
     * Filled in startServer with a repeating byte pattern, so a truncated or shifted download
     * fails the byte-for-byte comparison.
     */
    private static final byte[] TRACK = new byte[100000];

    private HttpServer server;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private int startId;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg"));
        // Serves the same bytes as the track but labelled as an HTML page, which the service is
        // expected to refuse.
        server.createContext("/portal.mp3", exchange -> reply(exchange, "text/html; charset=utf-8"));
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";

        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED"})
            filter.addAction("com.ixlevan.usaindiana.AudioCache.broadcast." + b);
        // An intent matches only if the filter lists all of its categories, so broadcasts carrying
        // CATEGORY_DEFAULT need it added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    private static void reply(HttpExchange exchange, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The exact length is declared, so the response carries a Content-Length that matches the
        // body.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(TRACK); }
    }

    @After
    public void stop() {
        // controller stays null in a test that never called send.
        if (controller != null) controller.destroy();
        server.stop(0);
    }

    /** Sends an intent to the cache service the way the activities do, with startService. */
    private AudioCacheService send(String action, String... extras) {
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // extras alternates names and values, so it must have an even length; each name gets the
        // EXTRA prefix.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        // The service is created on the first send only. Later sends reuse it, each with the next
        // start id.
        if (controller == null) controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Runs the services the cache service starts (Robolectric only records them) and the main
     * looper, until the condition holds.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Thirty seconds of wall-clock time, since the download goes over a real socket.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Each recorded start gets a freshly built and created service with start id 1,
                // and nothing keeps that instance afterwards.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep gives the HTTP server and any background thread time to make progress
            // between checks.
            Thread.sleep(10);
        }
    }

    private Intent lastBroadcast(String name) {
        // Searches from the newest broadcast, so an action sent twice yields its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("." + name)) return broadcasts.get(i);
        return null;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> lastBroadcast("DOWNLOADED") != null);

        // The path is asked of the service by URL and compared with the one the DOWNLOADED
        // broadcast reported.
        String path = service.getCacheFilePath(url);
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download the user asked for is expected to stay pinned, and deleting it below unpins
        // it.
        assertTrue(item.pinned);
        // the activities look the file up by the item's file name
        assertEquals(path, service.getCacheFilePath(item.fileName));
        // The download's foreground state is expected to end once the file is written.
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again, the cached file is reported and no download notification is left up
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> lastBroadcast("ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", url);
        runUntil(() -> lastBroadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        // Deleting the file returns the item to READY rather than dropping it from the cache.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).pinned);
    }

    @Test
    public void refusesAPageInPlaceOfTheTrack() throws Exception {
        String portal = url.replace("track", "portal");
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", portal);
        runUntil(() -> lastBroadcast("ERROR") != null);

        // An HTML response is expected to end as ERROR with nothing written, so the cache
        // directory stays empty.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(portal).state);
        assertFalse(service.getCacheItem(portal).pinned);
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackIntoANewService() throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> lastBroadcast("DOWNLOADED") != null);
        String path = lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        runUntil(() -> lastBroadcast("SAVED") != null);
        controller.destroy();

        // a new process: nothing in memory, the map comes from the file
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        // A null controller makes send build a fresh service.
        controller = null;
        send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        // Waits for the static map to reappear rather than for a broadcast.
        runUntil(() -> AudioCacheService.getCacheMap("saved_cache.dat") != null);

        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
        assertTrue(loaded.isCached(url));
        // The reloaded map points at the same file path the download reported.
        assertEquals(path, loaded.getFilePath(url));
    }
}
