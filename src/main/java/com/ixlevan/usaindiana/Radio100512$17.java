/*
 * Shows the track-info dialog for one AudioItem with only its title and description, clearing the
 * artist, album, year and Shoutcast fields.
 */
package com.ixlevan.usaindiana;

final class Radio100512$17 implements Runnable {
    final Radio100512 radio;
    final AudioItem item;
    
    Radio100512$17(Radio100512 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.showRefresh();
        // Unlike Radio100512$16, showTrackInfoShoutcast runs here before the fields are reset.
        radio.showTrackInfoShoutcast();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackIcon();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
