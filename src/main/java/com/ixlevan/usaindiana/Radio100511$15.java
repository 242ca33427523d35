/*
 * Passes a stream lookup result for one item to the outer showTrackInfo; on error codes -3 or -1,
 * keeps the returned HTML in lastBadHtml.
 */
package com.ixlevan.usaindiana;

final class Radio100511$15 implements StreamInfoTask.LookupListener {
   final Radio100511 outer;
   final AudioItem item;

   Radio100511$15(Radio100511 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
	 this.outer.lastBadHtml = html;
      }

   }
}
