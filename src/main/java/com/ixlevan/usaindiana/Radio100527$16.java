/*
 * Fills the track info fields of Radio100527 from the item and a TrackInfo, then removes dialog 3
 * and shows dialog 2. A null TrackInfo leaves artist, album and year empty. The title and
 * description always come from the item, and the shoutcast field is always cleared.
 */
package com.ixlevan.usaindiana;

	final class Radio100527$16 implements TrackInfoCallback {

		final Radio100527 radio;
		private final AudioItem val$item;
		
		Radio100527$16(Radio100527 radio, AudioItem item) {
			this.radio = radio;
			val$item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			radio.removeDialog(3);
			Radio100527.access$5200(radio);
			radio.trackInfoTitle = val$item.title;
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = val$item.description;
			Radio100527.access$5000(radio);
			radio.showingTrackInfo = true;
			Radio100527.access$5400(radio);
			radio.showDialog(2);
		}
	}
