/*
 * Fills the radio's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are blanked when it is null. The shoutcast field is always cleared, and the views are updated
 * before the dialog is prepared and shown.
 */
package com.ixlevan.usaindiana;

final class Radio100506$16 implements TrackInfoCallback
{
   final Radio100506 radio;
   final AudioItem item;

   Radio100506$16(Radio100506 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      this.radio.removeDialog(3);
      Radio100506.resetTrackInfo(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if (info != null)
      {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      }
      else
      {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio100506.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      Radio100506.prepareTrackInfoDialog(this.radio);
      this.radio.showDialog(2);
   }
}
