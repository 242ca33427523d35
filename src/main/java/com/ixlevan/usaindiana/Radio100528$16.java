/*
 * Fills the radio's track-info fields for the captured item, taking artist, album and year from
 * the TrackInfo or using empty strings when it is null. It then refreshes the view and shows
 * dialog 2 after removing dialog 3.
 */
package com.ixlevan.usaindiana;

final class Radio100528$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio100528 radio;
	
	Radio100528$16(Radio100528 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
