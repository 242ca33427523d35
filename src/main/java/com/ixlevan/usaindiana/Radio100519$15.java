/*
 * Receives the result of a stream-info lookup for one AudioItem, passing a result to the radio's
 * showTrackInfo and keeping the error html only for codes -3 and -1.
 */
package com.ixlevan.usaindiana;

final class Radio100519$15
  implements StreamInfoTask.LookupListener
{
  final Radio100519 radio;
  final AudioItem item;
  
  Radio100519$15(Radio100519 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.radio.lastBadHtml = html;
    }
  }
}
