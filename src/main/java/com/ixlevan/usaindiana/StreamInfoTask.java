/*
 * Fetches a stream server's status page off the main thread and hands the result to a
 * LookupListener. doInBackground returns either a TrackInfo2 or a boxed error code, and
 * onPostExecute tells the two apart by type on the main thread. The url field is written in the
 * background and read later in onPostExecute, which the task framework runs afterwards. Each
 * instance runs once, for one URL.
 */
package com.ixlevan.usaindiana;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast-style server, executed with the stream's URL: the
 * page /7.html on the stream's host and port holds one line,
 * "current listeners,online,peak,max,unique listeners,bitrate,song title".
 * On success the listener gets onResult(status); on failure onError(url as given, code), then
 * onResult(TrackInfo2.empty()), so the station always gets its answer.
 */
final class StreamInfoTask extends TrackInfoTask {
    /** Status page answered 200 but is not a status line. */
    private static final int ERROR_NOT_STATUS = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_IO = -2;
    /** No status page: another HTTP status than 200, or a URL that is not http(s). */
    private static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT = 10000;
    /** Enough for a status line; a server that streams instead is not read further. */
    private static final int MAX_PAGE = 8192;

    interface LookupListener {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }

    private final LookupListener listener;
    private String url;

    StreamInfoTask(LookupListener listener) {
        this.listener = listener;
    }

    /** Returns the TrackInfo2 read, or the Integer error code. */
    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            if (!stream.getProtocol().startsWith("http") || stream.getHost().length() == 0) {
                return ERROR_NO_PAGE;
            }
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Shoutcast servers send the stream itself, not the page, to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The response code is read before the body, so a 404 or 500 returns before anything
            // else is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_NO_PAGE;
            }
            TrackInfo2 info = parse(read(connection.getInputStream()));
            // The int code is boxed to an Integer, which onPostExecute casts back.
            return info != null ? info : (Object) ERROR_NOT_STATUS;
        } catch (MalformedURLException e) {
            return ERROR_NO_PAGE;
        } catch (IOException e) {
            // A timeout after TIMEOUT milliseconds also lands here, since SocketTimeoutException
            // is an IOException.
            return ERROR_IO;
        } finally {
            if (connection != null) {
                // Disconnecting in finally closes the connection on every return path, including
                // the error codes.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        byte[] page = new byte[MAX_PAGE];
        int length = 0;
        int count;
        // Reads until the buffer is full or the stream ends. The loop never asks for more than the
        // space left, so a server that keeps sending stops being read at MAX_PAGE bytes.
        while (length < page.length && (count = in.read(page, length, page.length - length)) != -1) {
            length += count;
        }
        // Only the bytes actually read are decoded.
        return new String(page, 0, length, "UTF-8");
    }

    /** The status in a 7.html page, or null when the page holds no status line. */
    private static TrackInfo2 parse(String page) {
        // The song title is the rest of the line, so it may hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line. For example,
        // "<body>3,1,10,100,5,128,Artist - Song, Live</body>" loses its tags and splits into six
        // numbers plus "Artist - Song, Live".
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Any non-integer among the first six fields, such as an empty one, rejects the
                // whole page rather than leaving a partial status.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            listener.onResult((TrackInfo2) result);
        } else {
            // On failure the listener gets both calls, the error first, so a caller that only
            // watches onResult still sees the empty status.
            listener.onError(url, (Integer) result);
            listener.onResult(TrackInfo2.empty());
        }
    }
}
