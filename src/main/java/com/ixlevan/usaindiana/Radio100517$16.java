/*
 * Callback that fills the owner's track-info fields for one item from a lookup result, then opens
 * dialog 2 to show them.
 */
package com.ixlevan.usaindiana;

final class Radio100517$16 implements TrackInfoCallback {
    final Radio100517 owner;
    final AudioItem item;

    Radio100517$16(Radio100517 radio100517, AudioItem audioitem) {
        owner = radio100517;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the pending lookup cleared first, so neither remains once the
        // info dialog opens.
        owner.removeDialog(3);

        owner.clearPendingLookup();

        // Title and description always come from the item; a null result leaves artist, album and
        // year as empty strings.
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All values are stored before showDialog(2), so the dialog opens with them filled in.
        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.refreshTrackInfoUi();

        owner.showDialog(2);
    }
}
