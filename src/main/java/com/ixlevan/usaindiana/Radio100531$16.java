/*
 * Fills the activity's track-info fields for one AudioItem and then shows them. It removes dialog
 * 3 and clears old values, then sets the title and description from the item. Artist, album and
 * year come from the TrackInfo, with empty strings when it is null. Finally it populates, flags
 * and refreshes the view before showing dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100531$16 implements TrackInfoCallback {
    final Radio100531 activity;
    final AudioItem item;

    Radio100531$16(Radio100531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;

        activity.updateTrackInfoView();

        activity.showDialog(2);
    }
}
