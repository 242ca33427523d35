/*
 * Closes dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100532$18 implements Runnable {
  final Radio100532 radio;

  Radio100532$18(Radio100532 this$0) {
    radio = this$0;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
