/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) with the
 * unable_to_get_track_info message.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100531$18 implements Runnable {
    final Radio100531 activity;

    Radio100531$18(Radio100531 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
