/*
 * Shows dialog 2 with just the item's title and description, blanking the other track fields,
 * after removing dialog 3.
 */
package com.ixlevan.usaindiana;

final class Radio100518$17 implements Runnable
{
    final Radio100518 radio;
    final AudioItem item;

    Radio100518$17(Radio100518 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike Radio100518$16, the dialog is prepared before the fields are filled, and
        // refreshTrackInfoViews updates the views afterwards.
        radio.prepareTrackInfoDialog();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
