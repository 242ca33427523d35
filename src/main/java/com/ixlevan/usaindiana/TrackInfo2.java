/*
 * Holds one parsed status line as final fields, with the song title reached through getSongTitle.
 */
package com.ixlevan.usaindiana;

/**
 * A stream server's status, read by StreamInfoTask from its 7.html page. empty() stands for "no
 * status" and is one shared instance, so callers compare it by reference.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 1 while a source is on air, 0 otherwise. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the status line's field order, which differs from the order the fields
     * are declared in. StreamInfoTask passes the six numbers by position, so reordering the
     * parameters here would misassign every count.
     */
    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song on air; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
