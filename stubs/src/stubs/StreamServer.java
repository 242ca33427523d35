// A stand-in for the stations' Shoutcast-style stream servers: MP3 audio on the stream path, status on /7.html.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One server a port, on this machine. To each client of its stream path it streams, at playing
 * speed, a loop of silent MPEG-1 Layer III frames it holds; on /7.html it answers the line
 * "current listeners,online,peak,max,unique listeners,bitrate,song title", counted from the clients
 * it streams to, the bitrate of its frame header, and the song on air from the list it rotates.
 * <p>
 * From the project root, {@code java stubs/src/stubs/StreamServer.java} starts one for each
 * localhost stream URL in src/main/res/values/arrays.xml (or in the file given).
 */
public final class StreamServer implements Closeable {
    /** 128 kbps, 44.1 kHz, stereo, no CRC, no padding; a body of zeros is silence. */
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00};
    /** MPEG-1 Layer III bitrates in kbps, by the header's bitrate index. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** MPEG-1 sample rates by the header's index. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final long SONG_MILLIS = 180000;
    /** Audio sent at once to a new client, so its player can start. */
    private static final int BURST_SECONDS = 2;

    private final ServerSocket server;
    private final String streamPath;
    private final int maxListeners;
    private final String[] songs;
    private final int bitrate;
    private final int bytesPerSecond;
    /** About one second of frames, sent in a loop. */
    private final byte[] frames;
    private final long started = System.currentTimeMillis();
    /** The address of each client streamed to now, once per client. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private final Set<Socket> clients = new HashSet<>();
    private int peak;
    private final Thread accepter;

    /** Listens on localhost:port (0: any free port) and serves from a thread of its own. */
    public StreamServer(int port, String streamPath, int maxListeners, String... songs) throws IOException {
        this.streamPath = streamPath;
        this.maxListeners = maxListeners;
        this.songs = songs;
        bitrate = BITRATES[(HEADER[2] >> 4) & 0x0F];
        int sampleRate = SAMPLE_RATES[(HEADER[2] >> 2) & 0x03];
        int frameLength = 144000 * bitrate / sampleRate + ((HEADER[2] >> 1) & 0x01);
        bytesPerSecond = frameLength * sampleRate / SAMPLES_PER_FRAME;
        int count = sampleRate / SAMPLES_PER_FRAME;
        frames = new byte[count * frameLength];
        for (int i = 0; i < count; i++) {
            System.arraycopy(HEADER, 0, frames, i * frameLength, HEADER.length);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        accepter = new Thread(this::accept, "StreamServer:" + getPort());
        accepter.setDaemon(true);
        accepter.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        synchronized (this) {
            clients.add(client);
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line = request;
            // The request headers are read only to be skipped. An Icy-MetaData: 1 request
            // therefore gets no icy-metaint header and no metadata blocks in the audio. A
            // Shoutcast server, when asked this way, does send that header and puts the song title
            // into the stream at that interval.
            while (line != null && !line.isEmpty()) {
                line = in.readLine();
            }
            String[] parts = request != null ? request.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
            OutputStream out = client.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (path.equals(streamPath)) {
                stream(client.getInetAddress(), out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized String status() {
        String song = songs[(int) ((System.currentTimeMillis() - started) / SONG_MILLIS % songs.length)];
        // Online: its source, the frames, is always on air.
        return listeners.size() + ",1," + peak + "," + maxListeners + "," + new HashSet<>(listeners).size() + ","
                + bitrate + "," + song;
    }

    private void stream(InetAddress address, OutputStream out) throws IOException, InterruptedException {
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                out.write("HTTP/1.0 503 Server Full\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long start = System.currentTimeMillis();
            long sent = 0;
            while (true) {
                out.write(frames);
                out.flush();
                sent += frames.length;
                // After the burst, wait until what was sent has played.
                long wait = start + (sent - BURST_SECONDS * bytesPerSecond) * 1000 / bytesPerSecond
                        - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** Stops listening and drops its clients; the port is free when it returns. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            // The socket is let go only once the thread blocked in accept() has left it.
            accepter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String arrays = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0]
                : "src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("http://localhost:(\\d+)(/[^<\\s]*)").matcher(arrays);
        Set<Integer> ports = new HashSet<>();
        while (url.find()) {
            if (ports.add(Integer.parseInt(url.group(1)))) {
                new StreamServer(Integer.parseInt(url.group(1)), url.group(2), 32,
                        "Stand-in Artist - Morning Song", "Stand-in Artist - Noon Song",
                        "Stand-in Artist - Evening Song");
                System.out.println("Streaming on " + url.group());
            }
        }
        Thread.currentThread().join();
    }
}
