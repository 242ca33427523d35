/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100514$18
  implements Runnable
{
  final Radio100514 radio;

  Radio100514$18(Radio100514 paramRadio100514)
  {
    this.radio = paramRadio100514;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
