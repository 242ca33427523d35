/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100506$18 implements Runnable
{
   final Radio100506 radio;

   Radio100506$18(Radio100506 radio)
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
