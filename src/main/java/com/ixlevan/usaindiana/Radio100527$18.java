/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

	final class Radio100527$18
	implements Runnable {

		final Radio100527 radio;
		
		Radio100527$18(Radio100527 radio) {
			this.radio = radio;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
			.show();
		}
	}
