/*
 * Passes a lookup result for the captured item to Radio100533.showTrackInfo with its owner. On
 * error, only codes -3 and -1 keep the HTML in owner.lastBadHtml; any other code changes nothing.
 */
package com.ixlevan.usaindiana;

import com.ixlevan.usaindiana.TrackLookup.LookupListener;

final class Radio100533$15 implements LookupListener {

    final Radio100533 owner;
    final AudioItem item;

    Radio100533$15(final Radio100533 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		Radio100533.showTrackInfo(owner, item, trackInfo);

	} //endmethod onResult(TrackInfo2)

	@Override
	public final void onError(final String html, final int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		} //endif code == -3 || code == -1

	} //endmethod onError(String, int)

} //endclass Radio100533$15
