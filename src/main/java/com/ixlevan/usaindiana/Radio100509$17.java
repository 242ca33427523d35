package com.ixlevan.usaindiana;

/**
 * Shows the track-info dialog for an audio item with only its title and description, leaving
 * artist, album, year and the shoutcast field empty.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Radio100509 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio100509 radio,
                          AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the loaded case, except the button is enabled again before the dialog is
        // filled.
        radio.removeDialog(3);
        radio.disableTrackInfoButton();
        radio.enableTrackInfoButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
