/*
 * Removes the radio's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100528$18 implements Runnable {
	final Radio100528 radio;
	
	Radio100528$18(Radio100528 radio) {
		
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
