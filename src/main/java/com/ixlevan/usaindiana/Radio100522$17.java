/*
 * Runnable that closes dialog 3, hides progress and shows dialog 2 with only the item's title and
 * description filled in.
 */
package com.ixlevan.usaindiana;

final class Radio100522$17 implements Runnable {
    final Radio100522 radio;
    final AudioItem item;

    Radio100522$17(Radio100522 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.hideProgress();
        radio.trackInfoTitle = item.title;
        // No TrackInfo is available on this path, so artist, album, year and Shoutcast are set to
        // empty strings.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
