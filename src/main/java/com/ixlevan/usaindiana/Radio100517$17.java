/*
 * Runnable that shows dialog 2 for one item with only its title and description, with no lookup
 * result involved.
 */
package com.ixlevan.usaindiana;

final class Radio100517$17 implements Runnable {
    final Radio100517 owner;
    final AudioItem item;

    Radio100517$17(Radio100517 radio100517, AudioItem audioitem) {
        owner = radio100517;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 and the pending lookup are cleared before the fields are reset.
        owner.removeDialog(3);

        owner.clearPendingLookup();

        owner.refreshTrackInfoUi();

        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always blanked here, so no earlier item's values
        // carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
