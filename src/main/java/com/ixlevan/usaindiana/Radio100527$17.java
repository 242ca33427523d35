/*
 * Shows dialog 2 in place of dialog 3, as the TrackInfo callback does, but with only the item's
 * title and description; artist, album, year and shoutcast are left empty.
 */
package com.ixlevan.usaindiana;

	final class Radio100527$17
	implements Runnable {

		final Radio100527 radio;
		private final AudioItem val$item;
		
		Radio100527$17(Radio100527 radio, AudioItem item) {
			this.radio = radio;
			val$item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio100527.access$5200(radio);
			Radio100527.access$5400(radio);
			radio.trackInfoTitle = val$item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = val$item.description;
			Radio100527.access$5000(radio);
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
