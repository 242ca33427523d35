/*
 * Reads the player type from the default shared preferences, STREAM when unset; a stored name
 * matching no constant makes valueOf throw.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
