/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100520$18 implements Runnable {
	
	final Radio100520 radio;

	Radio100520$18(Radio100520 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
	
}
