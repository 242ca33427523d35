/*
 * Callback that copies a loaded TrackInfo and the audio item's title and description into the
 * owner's track-info fields, then refreshes views and menu and shows dialog 2 after removing
 * dialog 3.
 */
package com.ixlevan.usaindiana;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    //; fields
    final Radio100526 owner;
    final AudioItem item;

    //; methods
    TrackInfoLoadedCallback(Radio100526 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo iti) {
        final Radio100526 o = this.owner;
        o.removeDialog(3);
        Radio100526.clearTrackInfo(o);
        o.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead.
        if (iti != null) {
            o.trackInfoArtist = iti.artist;
            o.trackInfoAlbum = iti.album;
            o.trackInfoYear = iti.year;
        } else {
            o.trackInfoArtist = "";
            o.trackInfoAlbum = "";
            o.trackInfoYear = "";
        }
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = this.item.description;
        Radio100526.refreshTrackInfoViews(o);
        o.showingTrackInfo = true;
        Radio100526.updateTrackInfoMenu(o);
        o.showDialog(2);
    }
}
