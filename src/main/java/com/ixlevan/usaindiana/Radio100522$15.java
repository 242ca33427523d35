/*
 * Result listener that hands a fetched StreamStatus to radio.showTrackInfo for the stored item.
 */
package com.ixlevan.usaindiana;

final class Radio100522$15 implements StreamInfoTask.ResultListener {
    final Radio100522 radio;
    final AudioItem item;

    Radio100522$15(Radio100522 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int code)
    {
        // For error codes -3 or -1 the html is kept in lastBadHtml. Other codes are ignored.
        if ((code == -3) || (code == -1)) {

            this.radio.lastBadHtml = html;
        }
    }

}
