/*
 * Stream-info listener for one AudioItem: track info is sent to the activity's showTrackInfo, and
 * a status of -3 or -1 stores the URL in lastTrackInfoUrl.
 */
package com.ixlevan.usaindiana;

final class Radio100531$15 implements StreamInfoTask.Listener {
    final Radio100531 activity;
    final AudioItem item;

    Radio100531$15(Radio100531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int status) {
        if (status == -3 || status == -1) {
            activity.lastTrackInfoUrl = url;
        }
    }
}
