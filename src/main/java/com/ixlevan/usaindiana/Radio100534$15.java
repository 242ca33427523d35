/*
 * Passes fetched track info for its item to the outer object; on response code -3 or -1 it keeps
 * the returned HTML in outer.lastBadHtml, and other errors are ignored.
 */
package com.ixlevan.usaindiana;

final class Radio100534$15 implements TrackInfoFetcher.Listener {
	
	final Radio100534 outer;
	final AudioItem item;
	
	Radio100534$15(Radio100534 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
    	outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
    	if (responseCode == -3 || responseCode == -1) {
    		this.outer.lastBadHtml = html;
    	}
    }
}
