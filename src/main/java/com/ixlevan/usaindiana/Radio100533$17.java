/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.ixlevan.usaindiana;

final class Radio100533$17 implements Runnable {

    final Radio100533 owner;
    final AudioItem item;

    Radio100533$17(final Radio100533 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;

    } //end constructor (Radio100533, AudioItem)

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio100533.clearTrackInfoState(owner);
        // Here the refresh runs right after clearing, before the new title and description are
        // written; prepareTrackInfoDisplay runs after they are set.
        Radio100533.refreshTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio100533.prepareTrackInfoDisplay(owner);
        owner.showingTrackInfo = true; 
        owner.showDialog(2);

    } //endmethod run()

} //endclass Radio100533$17
