/*
 * Fills Radio100512's track-info fields from one AudioItem and the callback's TrackInfo, then
 * replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100512$16 implements TrackInfoCallback {
    final Radio100512 radio;
    final AudioItem item;
    
    Radio100512$16(Radio100512 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.showRefresh();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier track are not
        // shown; the Shoutcast field is cleared either way.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackIcon();
        radio.showingTrackInfo = true;
        radio.showTrackInfoShoutcast();
        radio.showDialog(2);
    }
}
