/*
 * Links track-info results to one AudioItem of a Radio100505. Each result goes with that item to
 * access$3100, and response html is kept in lastHtml only for codes -3 and -1.
 */
package com.ixlevan.usaindiana;

final class Radio100505$15 implements TrackInfoFetcher.ResultListener2
{
    final Radio100505 this$0;
    final AudioItem val$a;

    Radio100505$15(Radio100505 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Radio100505.access$3100(this$0, val$a, trackInfo);
    }

    @Override
    public final void onResponse(String html, int code)
    {
        if ((code == -3) || (code == -1))
            this$0.lastHtml = html;
    }
}
