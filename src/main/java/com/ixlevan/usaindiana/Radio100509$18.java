package com.ixlevan.usaindiana;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Radio100509 radio;

    TrackInfoErrorTask(Radio100509 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
