/*
 * Fills Radio100515's track info fields from the item's title and description and the returned
 * artist, album and year, with blanks when trackInfo is null. Dialog 3 is removed before the
 * update, and dialog 2 is shown after showingTrackInfo is set.
 */
package com.ixlevan.usaindiana;

final class Radio100515$16 implements TrackInfoCallback {

	final Radio100515 outer;
	
	final AudioItem item;
	
	Radio100515$16(Radio100515 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio100515.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with empty artist, album and year instead of
			// stale values.
			this.outer.trackInfoArtist
				= this.outer.trackInfoAlbum = this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio100515.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		Radio100515.access$5400(this.outer);
		this.outer.showDialog(2);
	}
	
}
