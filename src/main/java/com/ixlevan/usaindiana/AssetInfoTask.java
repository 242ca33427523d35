/*
 * Reads the tags of an asset and hands them to a callback. It is executed with one
 * AssetFileDescriptor: doInBackground points a MediaMetadataRetriever at the descriptor's byte
 * range and reads tags through the inherited readTags. The retriever is always released and the
 * descriptor always closed. A failure gives null, which onPostExecute passes on unchanged.
 */
package com.ixlevan.usaindiana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor (which it closes).
 */
final class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into the app
            // package rather than at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result reaches the callback too, so callbacks must handle it.
        callback.onTrackInfo((TrackInfo) result);
    }
}
