/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100518$18 implements Runnable
{
    final Radio100518 radio;

    Radio100518$18(Radio100518 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
