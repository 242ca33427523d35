/*
 * Removes the dialog with id 3 and shows a toast with the unable_to_get_track_info message in its
 * place.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100508$18 implements Runnable
{
    final Radio100508 radio;
    
    Radio100508$18(Radio100508 radio)
    {
    	this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, com.ixlevan.usaindiana.R.string.unable_to_get_track_info, 1).show();
    }
}
