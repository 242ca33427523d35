/*
 * Fills the radio screen's track-info fields and shows dialog 2 after removing progress dialog 3;
 * title and description always come from the playlist item, and a null info blanks artist, album
 * and year.
 */
package com.ixlevan.usaindiana;

final class Radio100521$16 implements TrackInfoCallback
{
	final Radio100521 radio;
	Radio100521$16(final Radio100521 r, final AudioItem audioItem)
	{
		this.radio = r;
		this.item = audioItem;
	}
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// remove the progress dialog
		radio.removeDialog(3);
    	
		// Clearing the task and the pending item before showing the dialog leaves no lookup
		// recorded as in flight.
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
    	
    	if (info != null)
    	{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
    	else
    	{
    		radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
    	}
    	
    	// playlist item description
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;

		// show the track information dialog
    	radio.showDialog(2);
	}
}
