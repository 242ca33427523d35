/*
 * Shows the item's title and description with artist, album, year and shoutcast left blank, then
 * sets showingTrackInfo and replaces dialog 3 with dialog 2; unlike Radio100503$16, it calls
 * access$5400 before setting the fields.
 */
package com.ixlevan.usaindiana;

final class Radio100503$17
    implements Runnable
{

    final AudioItem item;
    final Radio100503 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio100503.access$5200(owner);
        Radio100503.access$5400(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio100503.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio100503$17(Radio100503 radio100503, AudioItem audioitem)
    {
        owner = radio100503;
        item = audioitem;
    }
}
