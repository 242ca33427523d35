/*
 * Handles track info arriving for an item by closing dialog 3 and filling the radio's track-info
 * fields. The title and description come from the item and the artist, album and year from the
 * result. It then flags the info as showing and opens dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100514$16
  implements TrackInfoCallback
{
  final Radio100514 radio;
  final AudioItem item;

  Radio100514$16(Radio100514 paramRadio100514, AudioItem paramAudioItem)
  {
    this.radio = paramRadio100514;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio100514 localRadio100514 = this.radio;
    Radio100514.access$5200(localRadio100514);
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio100514.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio100514.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
