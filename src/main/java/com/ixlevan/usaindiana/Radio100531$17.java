/*
 * Shows dialog 2 for an AudioItem with only its title and description, leaving the other fields
 * empty. Unlike Radio100531$16, it calls updateTrackInfoView right after resetTrackInfo, before
 * the fields are filled.
 */
package com.ixlevan.usaindiana;

final class Radio100531$17 implements Runnable {
    final Radio100531 activity;
    final AudioItem item;

    Radio100531$17(Radio100531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.updateTrackInfoView();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
