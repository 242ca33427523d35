/*
 * Opens dialog 2 for one AudioItem with only its title and description, clearing artist, album,
 * year and the pending lookup, just like the null-result path of Radio100510$16.
 */
package com.ixlevan.usaindiana;

final class Radio100510$17 implements Runnable {
    final Radio100510 radio;
    final AudioItem item;

    Radio100510$17(Radio100510 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
