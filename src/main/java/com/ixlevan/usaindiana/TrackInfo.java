/*
 * Holds one file's four tags as final strings set by the constructor; TrackInfoTask.readTags
 * builds one only when some tag is non-empty.
 */
package com.ixlevan.usaindiana;

/**
 * A file's tags, read by AssetInfoTask and RemoteInfoTask; a tag the file lacks is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
