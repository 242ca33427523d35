/*
 * Callback that removes dialog 3, fills the screen's track-info fields for one item and then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or are empty strings when it is null, and the Shoutcast field is always cleared. All
 * fields are set before showDialog(2), so the dialog can read them.
 */
package com.ixlevan.usaindiana;

final class Radio100523$16 implements TrackInfoCallback {
    final Radio100523 radio;
    final AudioItem item;

    Radio100523$16(Radio100523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio100523.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100523.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio100523.access$5400(radio);
        radio.showDialog(2);
    }
}
