/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100510$18 implements Runnable {
    final Radio100510 radio;

    Radio100510$18(Radio100510 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
