/*
 * Passes a track lookup result for one audio item on to Radio100506.showTrackInfo; for error code
 * -3 or -1 it keeps the returned HTML in the radio's lastBadHtml, and it ignores other errors.
 */
package com.ixlevan.usaindiana;

final class Radio100506$15 implements StreamInfoTask.LookupListener
{
   final Radio100506 radio;
   final AudioItem item;

   Radio100506$15(Radio100506 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackResult(TrackInfo2 info)
   {
      Radio100506.showTrackInfo(this.radio, this.item, info);
   }

   @Override
   public final void onTrackError(String html, int code)
   {
      if ((code == -3) || (code == -1))
         this.radio.lastBadHtml = html;
   }
}
