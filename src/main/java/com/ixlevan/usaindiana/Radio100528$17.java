/*
 * Shows the radio's track-info dialog with only the captured item's title and description, leaving
 * the other fields empty. Unlike the callback that fills the same fields, it prepares the dialog
 * before setting them.
 */
package com.ixlevan.usaindiana;

final class Radio100528$17 implements Runnable {
	final AudioItem item;
	final Radio100528 radio;
	
	Radio100528$17(Radio100528 radio, AudioItem audioItem) {
		
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
