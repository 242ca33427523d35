/*
 * Fills the outer Radio100504's track-info fields from a looked-up TrackInfo and shows dialog 2;
 * title and description always come from the item, and the shoutcast field is always cleared.
 */
package com.ixlevan.usaindiana;

final class Radio100504$16 implements TrackInfoCallback { Radio100504$16(Radio100504 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
 final Radio100504 outer; final AudioItem item;
	@Override public final void onTrackInfo(TrackInfo info) {
		// close the lookup progress dialog
		outer.removeDialog(3);

		Radio100504.access$5200(outer);

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio100504.access$5000(outer);

		outer.showingTrackInfo = true;
		Radio100504.access$5400(outer);
		// show the track info dialog
		outer.showDialog(2);
	} 
}
