/*
 * Shows the track-info dialog for an item with artist, album, year and shoutcast empty, filling
 * only its title and description.
 */
package com.ixlevan.usaindiana;

final class Radio100511$17 implements Runnable {
   final Radio100511 outer;
   final AudioItem item;

   Radio100511$17(Radio100511 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      // Here prepareTrackInfoDialog runs before the fields are set, whereas the TrackInfoCallback
      // path calls it after refreshing the views.
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.refreshTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
