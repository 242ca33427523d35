/*
 * Takes the looked-up details for one item, removes dialog 3, and cancels the track info timer. It
 * fills the activity's track info fields from the result, or blanks artist, album and year when
 * the result is null, while keeping the item's title and description, then shows dialog 2.
 */
package com.ixlevan.usaindiana;

// Listener for the TrackInfo case
final
class Radio100525$16 implements TrackInfoCallback {
	final Radio100525 radio;
	final AudioItem item;

	Radio100525$16(Radio100525 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	
    @Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.cancelTrackInfoTimer();
		if (trackInfo != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.safeRestoreTrackInfo();

		radio.showingTrackInfo = true;

		radio.stopWaitingForTrackInfo();
		radio.showDialog(2);
	}
}
