/*
 * Runnable that shows the same track dialog for one AudioItem without fetched info: only title and
 * description come from the item, and every other field is empty. Unlike in Radio100505$16,
 * access$5400 runs before the fields are set.
 */
package com.ixlevan.usaindiana;

final class Radio100505$17 implements Runnable
{
    final Radio100505 this$0;
    final AudioItem val$a;

    Radio100505$17(Radio100505 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio100505.access$5200(this$0);
        Radio100505.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio100505.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
