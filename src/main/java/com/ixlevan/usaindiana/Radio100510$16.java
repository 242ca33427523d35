/*
 * Shows track info for one AudioItem: it clears the pending lookup state, takes the title and
 * description from the item and the artist, album and year from the result (empty strings if it is
 * null), then opens dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100510$16 implements TrackInfoCallback {
    final Radio100510 radio;
    final AudioItem item;

    Radio100510$16(Radio100510 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are set before
        // showDialog(2) so the dialog shows them.
        radio.removeDialog(3);
        radio.currentInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
