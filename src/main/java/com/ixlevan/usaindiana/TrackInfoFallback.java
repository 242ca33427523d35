/*
 * Shows track info built only from an AudioItem's title and description, with artist, album, year
 * and Shoutcast blanked.
 */
package com.ixlevan.usaindiana;

final class TrackInfoFallback implements Runnable {
    final Radio100500 radio;
    final AudioItem item;
    TrackInfoFallback(Radio100500 advising, AudioItem audioItem) {
        this.radio = advising;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Same steps as TrackInfoCallbackImpl with a null track, except progress is dismissed
        // before the fields are set.
        radio.clearTrackInfo();
        radio.dismissProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
