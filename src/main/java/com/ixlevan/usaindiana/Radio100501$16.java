/*
 * Track-info callback that fills the activity's track-info fields for the bound item and opens
 * dialog 2 after removing dialog 3.
 */
package com.ixlevan.usaindiana;

final class Radio100501$16
  implements TrackInfoListener
{
  final Radio100501 radio;
  final AudioItem item;
  
  Radio100501$16(Radio100501 paramRadio100501, AudioItem paramAudioItem)
  {
    radio = paramRadio100501;item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio100501.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // With no TrackInfo, artist, album and year become empty strings rather than keeping the
    // previous track's values.
    if (paramTrackInfo != null)
    {
      radio.trackInfoArtist = paramTrackInfo.artist;
      radio.trackInfoAlbum = paramTrackInfo.album;
      radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio100501.access$5000(radio);
    // The flag is set before showDialog(2), so the dialog sees it set when it is built.
    radio.showingTrackInfo = true;
    Radio100501.access$5400(radio);
    radio.showDialog(2);
  }
}
