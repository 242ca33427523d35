/*
 * Passes a successful lookup, with the AudioItem and Radio100503 given at construction, to
 * Radio100503.access$3100; on error codes -3 or -1 it keeps the response in owner.lastBadHtml, and
 * it ignores other codes.
 */
package com.ixlevan.usaindiana;

final class Radio100503$15 implements TrackInfoLookup.LookupListener
{

    final AudioItem item;
    final Radio100503 owner;

    @Override
    public final void onLookupResult(TrackInfo2 trackInfo2)
    {
        Radio100503.access$3100(owner, item, trackInfo2);
    }

    @Override
    public final void onLookupError(String response, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = response;
    }

    Radio100503$15(Radio100503 radio100503, AudioItem audioitem)
    {
        owner = radio100503;
        item = audioitem;
    }
}
