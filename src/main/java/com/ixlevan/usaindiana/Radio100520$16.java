/*
 * Fills the radio screen's track info fields for one item, replacing dialog 3 with dialog 2. Title
 * and description come from the item. Artist, album and year come from the lookup result, or are
 * blank when it is null. The fields are set before refreshTrackInfoViews runs so the views show
 * the new values.
 */
package com.ixlevan.usaindiana;

final class Radio100520$16 implements TrackInfoCallback {
	
	final Radio100520 radio;
	private final AudioItem item;

	Radio100520$16(Radio100520 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio100520.dismissTrackInfoProgress(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
        	this.radio.trackInfoArtist = "";
        	this.radio.trackInfoAlbum = "";
        	this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio100520.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio100520.updatePlaybackUi(this.radio);
        this.radio.showDialog(2);
    }
}
