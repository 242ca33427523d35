/*
 * Fills the owner's track fields when track info arrives: title and description come from the
 * item, artist, album and year from the info or blank when it is null, and trackShoutcast is
 * always cleared; then showingTrackInfo is set and dialog 3 gives way to dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100503$16 implements TrackInfoCallback
{

    final AudioItem item;
    final Radio100503 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Radio100503.access$5200(owner);
        owner.trackTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Runs only after every track field has been assigned.
        Radio100503.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio100503.access$5400(owner);
        owner.showDialog(2);
    }

    Radio100503$16(Radio100503 radio100503, AudioItem audioitem)
    {
        owner = radio100503;
        item = audioitem;
    }
}
