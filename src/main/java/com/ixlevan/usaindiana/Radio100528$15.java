/*
 * Passes a lookup result for the captured item to the radio's showTrackInfo; on error codes -3 or
 * -1 it keeps the returned HTML in lastBadHtml and ignores other errors.
 */
package com.ixlevan.usaindiana;

final class Radio100528$15 implements TrackInfoLookup.LookupListener {
	final AudioItem item;
	final Radio100528 radio;
	
	Radio100528$15(Radio100528 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLookupResult(TrackInfo2 trackInfo2) {
		
		radio.showTrackInfo(item, trackInfo2);
	}
	
	@Override
	public final void onLookupError(String badHtml, int errorCode) {
		
		if(errorCode == -3 || errorCode == -1) {

			radio.lastBadHtml = badHtml;
		}
	}
}
