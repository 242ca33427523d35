/*
 * Lookup listener for one audio item: a found album info is passed with the item to the outer
 * Radio100504, and on error the response HTML is kept for two codes.
 */
package com.ixlevan.usaindiana;

final class Radio100504$15 implements StreamInfoTask.LookupListener { Radio100504$15(Radio100504 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
 final Radio100504 outer; final AudioItem item;
	@Override public final void onLookupResult(TrackInfo2 albumInfo){Radio100504.access$3100(outer, item, albumInfo);}
    @Override public final void onLookupError(String html, int errCode) {
        // keep the response only for these error codes
        if (errCode == -3 || errCode == -1)
            outer.lastBadHtml = html;
    }
}
