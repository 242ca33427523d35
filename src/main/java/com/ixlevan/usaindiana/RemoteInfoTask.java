/*
 * Runs the tag lookup on a worker: the first parameter is the location, which is opened with a
 * MediaMetadataRetriever, read by readTags and handed to the callback on the main thread.
 */
package com.ixlevan.usaindiana;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset, executed with its http(s) URL or its path.
 */
final class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String location = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https go through the overload that takes request headers, here an empty
            // map; any other string is passed as a local path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
