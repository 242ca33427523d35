/*
 * Passes track-info lookup results for one audio item to the radio screen, and keeps the results
 * URL when the lookup reports a failing status.
 */
package com.ixlevan.usaindiana;

final class Radio100513$15 implements TrackInfoLookup.LookupListener  {
	final Radio100513 radio;
	final AudioItem item;
	Radio100513$15(final Radio100513 radio, final AudioItem item) {		
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(final TrackInfo2 result) {			
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onStatus(final String resultsUrl, final int status) {
		// Only statuses -3 and -1 record lastBadUrl; any other status leaves it unchanged.
		if (status == -3 || status == -1) {
			radio.lastBadUrl = resultsUrl;
		}
	}
}
