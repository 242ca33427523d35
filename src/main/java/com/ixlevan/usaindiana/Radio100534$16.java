/*
 * When AAC tag info arrives, removes dialog 3, clears and then refills the outer track-info fields
 * from the tags and the item, refreshes the playback UI, saves list state, then shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100534$16 implements AacInfoListener {
	
	final Radio100534 outer;
	final AudioItem item;
	
	Radio100534$16(Radio100534 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onAacInfo(AacInfo aacInfo) {
    	outer.removeDialog(3);
    	outer.clearTrackInfo();
    	outer.trackInfoTitle = item.title;
    	// A null result still shows the dialog, with empty artist, album and year.
    	if (aacInfo != null) {
    		outer.trackInfoArtist = aacInfo.artist;
    		outer.trackInfoAlbum = aacInfo.album;
    		outer.trackInfoYear = aacInfo.year;
    	}
    	else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.updatePlaybackUi();
    	outer.showingTrackInfo = true;
    	outer.saveListState();
    	outer.showDialog(2);
    }
}
