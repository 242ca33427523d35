/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast left blank. Unlike Radio100508$16, prepareTrackInfoDialog runs right
 * after clearing and before the fields are filled, and updateTrackInfoDialog then applies them.
 */
package com.ixlevan.usaindiana;

final class Radio100508$17
    implements Runnable
{
    final AudioItem item;
    final Radio100508 radio;

    Radio100508$17(Radio100508 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
