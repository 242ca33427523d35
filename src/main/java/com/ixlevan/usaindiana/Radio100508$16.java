/*
 * Fills the radio's track-info fields for one AudioItem and shows the track-info dialog. Title and
 * description always come from the item. Artist, album and year come from trackinfo, or are blank
 * when it is null, and the shoutcast field is always cleared. The dialog with id 3 is removed
 * first, and all fields are set before updateTrackInfoDialog, prepareTrackInfoDialog and
 * showDialog(2) run.
 */
package com.ixlevan.usaindiana;

final class Radio100508$16 implements TrackInfoCallback
{
    final Radio100508 radio;
    final AudioItem item;
    
    Radio100508$16(Radio100508 radio, AudioItem audioitem)
    {
    	this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;

        if (trackinfo != null)
        {
        	radio.trackInfoArtist = trackinfo.artist;
        	radio.trackInfoAlbum = trackinfo.album;
        	radio.trackInfoYear = trackinfo.year;
        }
        else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
