/*
 * Drops dialog 3 on the radio activity and shows the unable-to-get-track-info message as a long
 * toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio100500 radio;
    TrackInfoErrorToast(Radio100500 advising) {
        this.radio = advising;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
