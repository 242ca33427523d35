/*
 * Receives the outcome of a track-info request: a result goes to showTrackInfo with the item,
 * while for codes -3 and -1 the HTML is kept in lastBadHtml and other errors are dropped.
 */
package com.ixlevan.usaindiana;

final class Radio100516$15 implements Requester.ResultListener {
	final Radio100516 radio;
	final AudioItem item;

	Radio100516$15(Radio100516 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3
				|| responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
