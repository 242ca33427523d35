/*
 * Receives the result of a track lookup for one AudioItem. A result is handed, together with the
 * item, to the radio's startTrackInfo. An error stores its message in lastBadHtml only for codes
 * -3 and -1, and any other error is ignored.
 */
package com.ixlevan.usaindiana;

final class Radio100508$15 implements TrackLookup.LookupListener
{
    final Radio100508 radio;
    final AudioItem item;
    
    Radio100508$15(Radio100508 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.startTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the response only for these error codes
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
