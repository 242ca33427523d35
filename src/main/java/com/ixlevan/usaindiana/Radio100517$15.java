/*
 * Listener bound to one audio item: it hands found track info for that item to its owner, and
 * saves the reported URL on the owner for only two result codes.
 */
package com.ixlevan.usaindiana;

final class Radio100517$15 implements TrackLookup.LookupListener {
    final Radio100517 owner;
    final AudioItem item;

    Radio100517$15(Radio100517 radio100517, AudioItem audioitem) {
        owner = radio100517;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo2 trackinfo2) {
        // The item captured at construction is passed along, so the owner shows info for the item
        // this listener was made for.
        owner.showTrackInfo(item, trackinfo2);
    }

    // Remembers the URL when the lookup reports result code -3 or -1
    @Override
    public final void onLookupResult(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastFetchedUrl = s;
    }
}
