/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100519$18
  implements Runnable
{
  final Radio100519 radio;
  
  Radio100519$18(Radio100519 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
