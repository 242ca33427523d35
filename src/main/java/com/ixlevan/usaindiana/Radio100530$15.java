/*
 * Forwards the result of a stream-info lookup for one audio item to its owning Radio100530.
 */
package com.ixlevan.usaindiana;

final class Radio100530$15
  implements StreamInfoTask.LookupListener
{
  final Radio100530 this$0;
  final AudioItem val$item;

  Radio100530$15(Radio100530 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastTrackHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.this$0.lastTrackHtml = html;
    }
  }
  
  @Override
  public final void onInfo(TrackInfo2 trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
}
