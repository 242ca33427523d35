/*
 * Closes dialog 3 and shows a long toast (duration 1) saying track info couldn't be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100522$18 implements Runnable {
    final Radio100522 radio;

    Radio100522$18(Radio100522 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
