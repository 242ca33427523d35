/*
 * Closes dialog 3 and shows dialog 2 for an AudioItem using only its title and description, with
 * artist, album, year and shoutcast left blank, as when no track info is available.
 */
package com.ixlevan.usaindiana;

final class Radio100524$17 implements Runnable {
	final Radio100524 radio;
    final AudioItem item;
    Radio100524$17(final Radio100524 radio, final AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }


	@Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.tryDisplayInfoDialog();
        this.radio.updateInfoDialog();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateStreamInfoMessage();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
