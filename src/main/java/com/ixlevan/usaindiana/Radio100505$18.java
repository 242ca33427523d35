/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info text.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100505$18 implements Runnable
{
    final Radio100505 this$0;

    Radio100505$18(Radio100505 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
