/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100517$18 implements Runnable {
    final Radio100517 owner;

    Radio100517$18(Radio100517 radio100517) {
        owner = radio100517;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast
                .makeText(owner, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
