/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100533$18 implements Runnable {

    final Radio100533 owner;

    Radio100533$18(final Radio100533 owner) {
        this.owner = owner;
    } //end constructor(Radio100533)

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
} //endclass Radio100533$18
