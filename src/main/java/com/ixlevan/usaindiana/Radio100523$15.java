/*
 * Listens to a stream-info lookup for one item on a Radio100523 screen. Track info is passed with
 * that item to Radio100523.access$3100, and when the response code is -3 or -1 the returned HTML
 * is kept in the screen's lastFailedHtml.
 */
package com.ixlevan.usaindiana;

final class Radio100523$15 implements StreamInfoTask.LookupListener {
    final Radio100523 radio;
    final AudioItem item;

    Radio100523$15(Radio100523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Radio100523.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onLookupResult(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            radio.lastFailedHtml = html;
        }
    }
}
