/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100513$18 implements Runnable  {
	final Radio100513 radio;
	Radio100513$18(final Radio100513 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
};
