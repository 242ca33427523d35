/*
 * Fills the radio's track-info fields for one AudioItem from a TrackInfo result, refreshes them,
 * dismisses progress and shows dialog 2 on the given Radio100500.
 */
package com.ixlevan.usaindiana;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Radio100500 radio;
    final AudioItem item;
    TrackInfoCallbackImpl(Radio100500 advising, AudioItem audioItem) {
        this.radio = advising;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null track blanks artist, album and year, so dialog 2 still shows the item's own title
        // and description.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        // The flag is set only after refreshTrackInfo has filled every field.
        radio.showingTrackInfo = true;
        radio.dismissProgress();
        radio.showDialog(2);
    }
}
