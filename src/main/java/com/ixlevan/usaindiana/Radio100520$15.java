/*
 * Receives a track lookup for one audio item and shows its info dialog. On errors with status code
 * -1 or -3, it stores the error text in radio.lastBadHtml.
 */
package com.ixlevan.usaindiana;

final class Radio100520$15 implements TrackLookup.LookupListener {
	
	final Radio100520 radio;
	private final AudioItem item;

	Radio100520$15(Radio100520 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		Radio100520.showTrackInfoDialog(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String error, int httpStatusCode) {
		switch (httpStatusCode) {
		case -1:
		case -3:
			this.radio.lastBadHtml = error;
		}
	}
}
