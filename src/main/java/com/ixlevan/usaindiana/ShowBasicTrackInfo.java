/*
 * Runnable that resets the owner's track info to just the item's title and description, refreshes
 * its views and menu, and opens dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaindiana;

final class ShowBasicTrackInfo implements Runnable {
    //; fields
    final Radio100526 owner;
    final AudioItem item;

    //; methods
    ShowBasicTrackInfo(Radio100526 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        final Radio100526 o = this.owner;
        o.removeDialog(3);
        Radio100526.clearTrackInfo(o);
        Radio100526.updateTrackInfoMenu(o);
        o.trackInfoTitle = this.item.title;
        // The other fields are blanked, as no looked-up info exists.
        o.trackInfoArtist = "";
        o.trackInfoAlbum = "";
        o.trackInfoYear = "";
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = this.item.description;
        Radio100526.refreshTrackInfoViews(o);
        o.showingTrackInfo = true;
        o.showDialog(2);
    }
}
