/*
 * Fills the track info fields of Radio100518 from a loaded TrackInfo and the audio item, then
 * shows dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaindiana;

final class Radio100518$16 implements TrackInfoCallback
{
    final Radio100518 radio;
    final AudioItem item;

    Radio100518$16(Radio100518 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.infoTitle = item.title;
        // With a null info, the title and description still show, with blank artist, album and
        // year.
        if(info != null)
        {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoYear = info.year;
        }
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
