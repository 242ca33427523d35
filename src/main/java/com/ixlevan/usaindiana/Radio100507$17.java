/*
 * Shows dialog 2 for one AudioItem without lookup data: dialog 3 is removed, the fields take the
 * item's title and description with artist, album, year and shoutcastInfo blank, and the views
 * refresh first.
 */
package com.ixlevan.usaindiana;

final class Radio100507$17 implements Runnable {

    final Radio100507 radio;
    final AudioItem audioItem;

	Radio100507$17(Radio100507 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100507.clearTrackInfo(radio);
        Radio100507.prepareTrackInfoDialog(radio);
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.shoutcastInfo = "";
        radio.trackDescription = audioItem.description;
        Radio100507.refreshTrackInfoViews(radio);
        radio.trackInfoShowing = true;

        radio.showDialog(2);
    }

}
