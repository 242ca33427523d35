/*
 * Callback that closes dialog 3, ends the track-info lookup, fills the radio's track-info fields
 * from the item and the returned info, then shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100513$16 implements TrackInfoCallback  {
	final Radio100513 radio;
	final AudioItem item;
	Radio100513$16(final Radio100513 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {					
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// lookup are not shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupTrackInfo();
		radio.showingTrackInfo = true;
		radio.floatingTextStartEndAnimation();					
		radio.showDialog(2);
	}
};
