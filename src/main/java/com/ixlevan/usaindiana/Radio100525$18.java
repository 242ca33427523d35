/*
 * Removes dialog 3 and shows a long toast on the activity saying track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final
class Radio100525$18 implements Runnable {
    final Radio100525 radio;

    Radio100525$18(final Radio100525 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, duration);
        toast.show();
	}
}
