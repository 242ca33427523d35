/*
 * Shows the track-info dialog for one item using only its title and description, blanking artist,
 * album, year and shoutcast. Unlike Radio100506$16, it prepares the dialog before setting the
 * fields, then updates the views and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100506$17 implements Runnable
{
   final Radio100506 radio;
   final AudioItem item;

   Radio100506$17(Radio100506 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.radio.removeDialog(3);
      Radio100506.resetTrackInfo(this.radio);
      Radio100506.prepareTrackInfoDialog(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio100506.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
