package com.ixlevan.usaindiana;

import android.widget.Toast;

/**
 * Task to display error after failing to get track info.
 */
final class TrackInfoErrorTask implements Runnable {
	/**
	 * The radio that asked for the info.
	 */
	final Radio100529 radio;

	/**
	 * Constructor.
	 *
	 * @param radio  The radio that asked for the info.
	 */
	TrackInfoErrorTask(final Radio100529 radio) {
		this.radio = radio;
	}

	/*
	 * Closes the progress dialog and shows the error.
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed and a long toast is shown. The track info fields and
		// showingTrackInfo are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
