/*
 * Removes progress dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.ixlevan.usaindiana;

import android.widget.Toast;

final class Radio100521$18 implements Runnable
{
	final Radio100521 radio;
	Radio100521$18(final Radio100521 r)
	{
		this.radio = r;
	}
	
	final public void run()
	{
		// remove the progress dialog
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
