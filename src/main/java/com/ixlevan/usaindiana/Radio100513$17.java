/*
 * Runnable that closes dialog 3, ends the track-info lookup and shows dialog 2 with only the
 * item's title and description, blanking the artist, album, year and shoutcast fields.
 */
package com.ixlevan.usaindiana;

final class Radio100513$17 implements Runnable  {
	final Radio100513 radio;
	final AudioItem item;
	Radio100513$17(final Radio100513 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.floatingTextStartEndAnimation();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;	
		radio.setupTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
