/*
 * Same steps as the track info callback, but with artist, album, year and shoutcast always blank
 * and access$5400 called before the fields are set. It shows only the item's own title and
 * description in dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100515$17 implements Runnable {

	final Radio100515 outer;
	
	final AudioItem item;
	
	Radio100515$17(Radio100515 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.outer.removeDialog(3);
		Radio100515.access$5200(this.outer);
		Radio100515.access$5400(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio100515.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
	
}
