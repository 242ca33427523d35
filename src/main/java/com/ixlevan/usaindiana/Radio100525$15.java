package com.ixlevan.usaindiana;

// Listener for the TrackInfo2 case
final
class Radio100525$15 implements StreamInfoTask.LookupListener {
	final Radio100525 radio;
	final AudioItem item;

	Radio100525$15(Radio100525 _radio, AudioItem _item) {
		radio = _radio; 
		item = _item;
	}
	@Override
    public final void onLookupResult(TrackInfo2 trackInfo2) {
    	// Successful lookup, so update the track info view with the new info
        radio.updateTrackInfo(item, trackInfo2);
    }
	@Override
	public final void onLookupError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 keep the bad HTML. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = badHtml;
		}
	}
}
