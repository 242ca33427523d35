/*
 * Fills a Radio100507's track fields from one AudioItem and an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from trackInfo, or are blank when it is null.
 */
package com.ixlevan.usaindiana;

final class Radio100507$16 implements TrackInfoCallback {

    final Radio100507 radio;
    final AudioItem audioItem;

	Radio100507$16(Radio100507 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio100507.clearTrackInfo(radio);
        radio.trackTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.shoutcastInfo = "";
        radio.trackDescription = audioItem.description;
        Radio100507.refreshTrackInfoViews(radio);
        radio.trackInfoShowing = true;
        // Prepared after the fields are set and the views refreshed, whereas Radio100507$17
        // prepares before setting them.
        Radio100507.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
