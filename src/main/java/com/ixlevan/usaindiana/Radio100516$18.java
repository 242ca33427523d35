/*
 * Handles a failed track-info lookup: it closes the progress dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100516$18 implements Runnable {
	final Radio100516 radio;

	Radio100516$18(Radio100516 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3 = progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
