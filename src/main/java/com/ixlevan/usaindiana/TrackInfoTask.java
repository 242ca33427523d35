/*
 * Gives its subclasses an AsyncTask shape that takes and returns Object, plus static helpers for
 * reading tags with MediaMetadataRetriever. readTags only reads, so the caller sets the
 * retriever's source first and hands it to release afterwards.
 */
package com.ixlevan.usaindiana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: StreamInfoTask, AssetInfoTask and RemoteInfoTask. Each takes its
 * source as the one parameter of execute() and calls its listener back on the main thread; a
 * station keeps the running one to cancel it, and a cancelled task calls nothing back.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    /** The tags of the retriever's source, or null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag never returns null, so the joined string is empty only when all four tags are empty
        // or whitespace.
        if ((title + artist + album + year).length() == 0) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failing release is only printed, so release can be called from a finally block
            // without hiding the lookup's result.
            e.printStackTrace();
        }
    }
}
