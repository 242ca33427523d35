/*
 * Closes the progress dialog, fills the track-info fields from the item alone with artist, album,
 * year and Shoutcast left blank, refreshes the UI and shows the track info dialog. Unlike the info
 * callback, it restores the list position before the UI refresh.
 */
package com.ixlevan.usaindiana;

final class Radio100516$17 implements Runnable {
	final Radio100516 radio;
	final AudioItem item;

	Radio100516$17(Radio100516 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 = progress dialog
		radio.removeDialog(3);

		radio.saveListPosition();
		radio.restoreListPosition();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		// 2 = track info dialog
		radio.showDialog(2);
	}
}
