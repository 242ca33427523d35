package com.ixlevan.usaindiana;

/**
 * This fallback shows the dialog from the playlist item alone. It sets the same fields that
 * Radio100521$16 sets for a null TrackInfo.
 */
final class Radio100521$17 implements Runnable
{
	final Radio100521 radio;
	Radio100521$17(final Radio100521 r, final AudioItem audioItem)
	{
		this.radio = r;
		this.item = audioItem;
	}
	
	final AudioItem item;
	
	public final void run()
	{
    	// remove the progress dialog
    	radio.removeDialog(3);
    	
    	radio.trackInfoTask = null;
    	radio.pendingTrackItem = null;

    	// only the playlist item's title and description are known
    	radio.trackInfoTitle = item.title;
    	
    	// These are blanked so the dialog cannot show values left over from an earlier track.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
    	
    	// show the track information dialog
    	radio.showDialog(2);
	}
}
