/*
 * Shows the track-info dialog from the audio item alone: title and description from the item,
 * every other track-info field empty.
 */
package com.ixlevan.usaindiana;

final class Radio100504$17 implements Runnable { Radio100504$17(Radio100504 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
 final Radio100504 outer; final AudioItem item;
	@Override public final void run(){
		// close the lookup progress dialog
		outer.removeDialog(3);
		
		Radio100504.access$5200(outer);
		
		// Here access$5400 runs before the fields are filled and before showingTrackInfo is set,
		// the reverse of the TrackInfo callback's order.
		Radio100504.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Radio100504.access$5000(outer);
		
		outer.showingTrackInfo = true;
		// show the track info dialog
		outer.showDialog(2);
	}
}
