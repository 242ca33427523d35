/*
 * When track info arrives, closes dialog 3 and fills the radio's track-info fields. Title and
 * description come from the item, and artist, album and year from TrackInfo. It then refreshes the
 * views, hides progress and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100522$16 implements TrackInfoListener {
    final Radio100522 radio;
    final AudioItem item;

    Radio100522$16(Radio100522 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideProgress();
        radio.showDialog(2);
    }
}
