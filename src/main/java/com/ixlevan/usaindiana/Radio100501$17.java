/*
 * Fallback Runnable that opens dialog 2 with only the item's title and description, clearing
 * artist, album, year and shoutcast.
 */
package com.ixlevan.usaindiana;

final class Radio100501$17
  implements Runnable
{
  final Radio100501 radio;
  final AudioItem item;
  
  Radio100501$17(Radio100501 paramRadio100501, AudioItem paramAudioItem)
  {
    radio = paramRadio100501;item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio100501.access$5200(radio);
    // Unlike the listener version, access$5400 runs here before the fields are filled in.
    Radio100501.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio100501.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
