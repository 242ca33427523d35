/*
 * Failure path: dismisses dialog 3 and tells the user with a long toast that track info could not
 * be obtained.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100504$18 implements Runnable { Radio100504$18(Radio100504 outer) {
        this.outer = outer;
    }
 final Radio100504 outer;
	@Override public final void run(){
		// close the lookup progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
