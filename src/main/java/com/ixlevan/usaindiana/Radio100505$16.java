/*
 * Shows track details for one AudioItem when a TrackInfo arrives. After removing dialog 3, it sets
 * the Radio100505 trackInfo fields, taking title and description from the item and artist, album
 * and year from the result, then runs the helpers and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100505$16 implements TrackInfoCallback
{
    final Radio100505 this$0;
    final AudioItem val$a;

    Radio100505$16(Radio100505 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Radio100505.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still leads to the dialog, with artist, album and year empty.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio100505.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio100505.access$5400(this$0);
        this$0.showDialog(2);
    }
}
