/*
 * Stream-info callback that passes each status for the bound item to Radio100501.access$3100 and
 * keeps the error text.
 */
package com.ixlevan.usaindiana;

final class Radio100501$15
  implements StreamInfoTask.ResultListener
{
  final Radio100501 radio;
  final AudioItem item;
  
  Radio100501$15(Radio100501 paramRadio100501, AudioItem paramAudioItem)
  {
    radio = paramRadio100501;item = paramAudioItem;
  }
  
  @Override
  public final void onStreamInfo(StreamStatus paramStreamStatus)
  {
    Radio100501.access$3100(radio, item, paramStreamStatus);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the text in lastBadHtml; any other code is ignored.
    if (paramInt == -3 || paramInt == -1) {
      radio.lastBadHtml = paramString;
    }
  }
}
