/*
 * Handles the case with no lookup result: it removes dialog 3, stops the timer and the wait, shows
 * only the item's title and description, and opens dialog 2.
 */
package com.ixlevan.usaindiana;

final
class Radio100525$17 implements Runnable {
	final Radio100525 radio;
	final AudioItem item;

	Radio100525$17(Radio100525 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimer();
		radio.stopWaitingForTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.safeRestoreTrackInfo();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
