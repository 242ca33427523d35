/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100501$18
  implements Runnable
{
  final Radio100501 radio;
  
  Radio100501$18(Radio100501 paramRadio100501)
  {
    radio = paramRadio100501;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
