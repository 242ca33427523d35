package com.ixlevan.usaindiana;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
final class Radio100530$18
  implements Runnable
{
  final Radio100530 this$0;

  Radio100530$18(Radio100530 radio)
  {
    this.this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
