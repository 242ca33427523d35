/*
 * Fills the outer track-info fields for one item from a TrackInfo, leaving artist, album and year
 * empty when info is null, then refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100511$16 implements TrackInfoCallback {
   final Radio100511 outer;
   final AudioItem item;

   Radio100511$16(Radio100511 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      this.outer.trackInfoTitle = this.item.title;
      if(info != null) {
	 this.outer.trackInfoArtist = info.artist;
	 this.outer.trackInfoAlbum = info.album;
	 this.outer.trackInfoYear = info.year;
      } else {
	 this.outer.trackInfoArtist = "";
	 this.outer.trackInfoAlbum = "";
	 this.outer.trackInfoYear = "";
      }

      // Shoutcast is always cleared here, and title and description always come from the item,
      // never from info.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.refreshTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
