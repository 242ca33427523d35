/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; the 1 passed to
 * makeText equals Toast.LENGTH_LONG.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100511$18 implements Runnable {
   final Radio100511 outer;

   Radio100511$18(Radio100511 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
