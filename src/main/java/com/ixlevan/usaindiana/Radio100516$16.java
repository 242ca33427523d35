/*
 * Fills the activity's track-info fields from the item and the looked-up info, then opens the
 * track info dialog. A null info blanks the artist, album and year, and the Shoutcast field is
 * always cleared. The list position is saved before updatePlaybackUi and restored after it, before
 * the dialog opens.
 */
package com.ixlevan.usaindiana;

final class Radio100516$16 implements TrackInfoCallback {
	final Radio100516 radio;
	final AudioItem item;

	Radio100516$16(Radio100516 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3 = progress dialog
		radio.removeDialog(3);

		radio.saveListPosition();
		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.date;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		radio.restoreListPosition();
		// 2 = track info dialog
		radio.showDialog(2);
	}
}
