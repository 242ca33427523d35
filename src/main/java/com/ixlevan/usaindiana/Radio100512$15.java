/*
 * Forwards a StreamInfoTask's track info for one AudioItem to Radio100512.showTrackInfo, and keeps
 * the error string in radio.lastHtml only for codes -3 and -1.
 */
package com.ixlevan.usaindiana;

final class Radio100512$15 implements StreamInfoTask.ResultListener {
    final Radio100512 radio;
    final AudioItem item;
    
    Radio100512$15(Radio100512 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        radio.showTrackInfo(item, trackinfo);
    }
    
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio.lastHtml = s;
    }
}
