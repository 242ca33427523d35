/*
 * Passes a StreamInfoTask result, together with the item it was requested for, on to the radio;
 * messages come with codes, and only those with -3 or -1 are stored in the radio's streamMessage,
 * while all others are dropped.
 */
package com.ixlevan.usaindiana;

final class Radio100514$15
  implements StreamInfoTask.ResultListener
{
  final Radio100514 radio;
  final AudioItem item;

  Radio100514$15(Radio100514 paramRadio100514, AudioItem paramAudioItem)
  {
    this.radio = paramRadio100514;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    Radio100514.access$3100(this.radio, this.item, paramTrackInfo2);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.radio.streamMessage = paramString;
    }
  }
}
