/*
 * Receives a TrackInfo for the captured item and fills the owner's track-info fields from it. It
 * then closes dialog 3 and opens dialog 2 to show them.
 */
package com.ixlevan.usaindiana;

final class Radio100533$16 implements TrackInfoCallback {

    final Radio100533 owner;
    final AudioItem item;

    Radio100533$16(final Radio100533 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;

    } //end constructor (Radio100533, AudioItem)

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the earlier state cleared before any field is written, so no
        // values from a previous track remain.
        owner.removeDialog(3);
        Radio100533.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } //endif trackInfo != null
        else {
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings rather than left null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } //endif trackInfo != null
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Runs only after every field is set, then raises showingTrackInfo before the refresh and
        // showDialog(2).
        Radio100533.prepareTrackInfoDisplay(owner);
        owner.showingTrackInfo = true; 
        Radio100533.refreshTrackInfoDialog(owner);
        owner.showDialog(2);

    } //endmethod onTrackInfo(TrackInfo)

} //endclass Radio100533$16
