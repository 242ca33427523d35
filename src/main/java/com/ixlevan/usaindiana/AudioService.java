package com.ixlevan.usaindiana;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a station's playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** A playlist manager loaded the given playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded a playlist; it hands over the playlist from before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
