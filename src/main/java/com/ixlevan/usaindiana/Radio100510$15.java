/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem: the activity shows a result,
 * and on error codes -1 or -3 the returned HTML is kept there.
 */
package com.ixlevan.usaindiana;

final class Radio100510$15 implements StreamInfoTask.LookupListener {
    final Radio100510 radio;
    final AudioItem item;

    Radio100510$15(Radio100510 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        boolean gotHtml = errorCode == -3 || errorCode == -1;
        if (gotHtml) {
            radio.lastBad7Html = html;
        }
    }
}
