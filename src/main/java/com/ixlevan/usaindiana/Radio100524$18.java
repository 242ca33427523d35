/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Radio100524 as context.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100524$18 implements Runnable {
	final Radio100524 radio;
    Radio100524$18(final Radio100524 radio) {
    	this.radio = radio;
    }


	@Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
