/*
 * Receives the result of a TrackInfoLookup for one AudioItem: track info goes to
 * Radio100507.showTrackInfo with that item, and error text is kept in lastBadHtml only for codes
 * -3 and -1.
 */
package com.ixlevan.usaindiana;

final class Radio100507$15 implements TrackInfoLookup.LookupListener {

    final Radio100507 radio;
    final AudioItem audioItem;

	Radio100507$15(Radio100507 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio100507.showTrackInfo(radio, audioItem, trackInfo);
	}


	@Override
	public final void onError(String stringBuffer, int i) {
		if(i == -3 ||  i == -1){					
			radio.lastBadHtml = stringBuffer;
		}
	}
}
