/*
 * Declares the single callback through which the tag lookups deliver their result.
 */
package com.ixlevan.usaindiana;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask, on the main thread: null when the file
 * has none or could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
