/*
 * Runs StreamInfoTask against live local servers and checks, in order, what it hands to its
 * listener. Each lookup goes through lookUp, which appends every callback argument to the shared
 * calls list. The success test connects two listeners to a StreamServer first, so the parsed
 * counts are known. The failure test points the task at a 404, at a page that is not a status line
 * and at a closed port.
 */
package com.ixlevan.usaindiana;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    /** What the task called back, in order. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * get() returns once the background work ends, but the callbacks still wait on the main
     * looper, so idle() runs them before the caller reads calls.
     */
    private void lookUp(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LookupListener() {
            @Override
            public void onResult(TrackInfo2 info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                // An error adds two entries, the URL and then the code, ahead of any result entry.
                calls.add(url);
                calls.add(code);
            }
        });
        // Stations pass the URL in a String[].
        task.execute(new String[]{url});
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Connects as a player on the stream path and holds the connection, so the server counts a
     * listener until the socket closes.
     */
    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        OutputStream out = socket.getOutputStream();
        out.write("GET /stream HTTP/1.0\r\nIcy-MetaData: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = socket.getInputStream();
        // Waiting for the first reply bytes makes sure the server has already added this client to
        // its listeners, which it does before answering.
        in.read(new byte[4096]);
        return socket;
    }

    @Test
    public void readsTheStatusOfTheStreamsServer() throws Exception {
        // Both sockets come from the loopback address: 2 current listeners, 1 unique, peak 2. The
        // first song has a comma in it, so the title must be everything after the sixth field.
        try (StreamServer server = new StreamServer(0, "/stream", 5, "Artist, One - Song", "Artist - Two");
             Socket first = listen(server.getPort());
             Socket second = listen(server.getPort())) {
            lookUp("http://localhost:" + server.getPort() + "/stream");
        }
        assertEquals(1, calls.size());
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals(1, info.online);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(2, info.peakListeners);
        assertEquals(5, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, One - Song", info.getSongTitle());
    }

    @Test
    public void reportsTheErrorThenTheEmptyStatus() throws Exception {
        // A server with no 7.html answers 404; another answers it with a page that is not a status line.
        HttpServer noPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpServer otherPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherPage.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Binding port 0 and closing it at once leaves a port nothing listens on, so the third
        // lookup cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String notFound = "http://localhost:" + noPage.getAddress().getPort() + "/stream";
        String notStatus = "http://localhost:" + otherPage.getAddress().getPort() + "/;stream.mp3";
        String closed = "http://localhost:" + closedPort + "/stream";
        // The servers stop in finally, so their ports are freed even when a lookup throws.
        noPage.start();
        otherPage.start();
        try {
            lookUp(notFound);
            lookUp(notStatus);
            lookUp(closed);
        } finally {
            noPage.stop(0);
            otherPage.stop(0);
        }
        // Three lookups each give URL, code and info, 9 entries. assertSame checks each info is
        // the very instance TrackInfo2.empty() returns.
        TrackInfo2 empty = TrackInfo2.empty();
        assertEquals(9, calls.size());
        assertEquals(notFound, calls.get(0));
        assertEquals(-3, calls.get(1));
        assertSame(empty, calls.get(2));
        assertEquals(notStatus, calls.get(3));
        assertEquals(-1, calls.get(4));
        assertSame(empty, calls.get(5));
        assertEquals(closed, calls.get(6));
        assertEquals(-2, calls.get(7));
        assertSame(empty, calls.get(8));
    }
}
