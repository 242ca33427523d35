/*
 * Fills Radio100524's track-info fields for one AudioItem once track info arrives, closing dialog
 * 3 and then showing dialog 2 with them.
 */
package com.ixlevan.usaindiana;

final class Radio100524$16 implements TrackInfoCallback {
	final Radio100524 radio;
    final AudioItem item;
    Radio100524$16(final Radio100524 radio, final AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }
    
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.tryDisplayInfoDialog();
        this.radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year; title and description always come from
        // the item itself.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateStreamInfoMessage();
        // Fields and message are set before updateInfoDialog and showDialog(2), so the dialog
        // opens with the new values.
        this.radio.showingTrackInfo = true;
        this.radio.updateInfoDialog();
        this.radio.showDialog(2);
    }
}
