/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched, with no
 * other state change.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100515$18 implements Runnable {

	final Radio100515 outer;
	
	Radio100515$18(Radio100515 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
}
