/*
 * Passes the result of a stream track-info lookup for one audio item to Radio100509 for display,
 * and on failure may record the looked-up URL.
 */
package com.ixlevan.usaindiana;

final class TrackInfoStreamListener implements StreamInfoTask.LookupListener {
    final Radio100509 radio;
    final AudioItem item;

    TrackInfoStreamListener(Radio100509 radio,
                            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showStreamTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLookupFailed(String url, int length) {
        // Only the codes -3 and -1 record the URL in lastBadHtml; other failure codes are ignored.
        if (length == -3
                || length == -1) {
            radio.lastBadHtml = url;
        }
    }
}
