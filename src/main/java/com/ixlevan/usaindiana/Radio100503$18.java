/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100503$18
    implements Runnable
{

    final Radio100503 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio100503$18(Radio100503 radio100503)
    {
        owner = radio100503;
    }
}
