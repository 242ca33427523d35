/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100534$18 implements Runnable {
	
	final Radio100534 outer;
	
	Radio100534$18(Radio100534 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
    	Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
