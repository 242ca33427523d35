/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.ixlevan.usaindiana;

final class Radio100534$17 implements Runnable {
	
	final Radio100534 outer;
	final AudioItem item;
	
	Radio100534$17(Radio100534 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		// List state is saved here before the fields are filled, whereas the AAC listener saves
		// after filling them.
		this.outer.saveListState();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updatePlaybackUi();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
