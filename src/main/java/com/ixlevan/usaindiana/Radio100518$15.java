/*
 * Passes the outcome of a stream info lookup for one audio item back to the Radio100518 screen.
 */
package com.ixlevan.usaindiana;

final class Radio100518$15 implements StreamInfoTask.ResultListener
{
    final Radio100518 radio;
    final AudioItem item;

    Radio100518$15(Radio100518 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int result)
    {
        // Only result codes -3 and -1 keep the returned HTML in lastBadHtml; other error codes are
        // ignored.
        if((result == -3) || (result == -1))
        {
            radio.lastBadHtml = html;
        }
    }
}
