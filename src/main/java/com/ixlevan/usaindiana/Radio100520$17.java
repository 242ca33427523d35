/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description. It
 * blanks the artist, album, year and shoutcast fields before refreshing the track info views.
 */
package com.ixlevan.usaindiana;

final class Radio100520$17 implements Runnable {
	
	final Radio100520 radio;
	private final AudioItem item;

	Radio100520$17(Radio100520 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio100520.dismissTrackInfoProgress(this.radio);
		Radio100520.updatePlaybackUi(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio100520.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
