/*
 * Fills Radio100509's track-info fields for one audio item once track info has loaded, then
 * refreshes and shows the track-info dialog. Title and description come from the item; artist,
 * album and year come from the loaded info.
 */
package com.ixlevan.usaindiana;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio100509 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio100509 radio,
                          AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set before the
        // button is enabled again.
        radio.removeDialog(3);
        radio.disableTrackInfoButton();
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
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.enableTrackInfoButton();
        radio.showDialog(2);
    }
}
