/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    //; fields
    final Radio100526 owner;

    //; methods
    TrackInfoFailureToast(Radio100526 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final Radio100526 o = this.owner;
        o.removeDialog(3);
        Toast.makeText(o, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
