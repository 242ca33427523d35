/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast on
 * the screen.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100523$18 implements Runnable {
    final Radio100523 radio;

    Radio100523$18(Radio100523 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
