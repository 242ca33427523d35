/*
 * Runnable that shows item details without track data. It removes dialog 3 and calls access$5200
 * and access$5400 first. It then takes the title and description from the item, empties artist,
 * album, year and Shoutcast, and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100523$17 implements Runnable {
    final Radio100523 radio;
    final AudioItem item;

    Radio100523$17(Radio100523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100523.access$5200(radio);
        Radio100523.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100523.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
