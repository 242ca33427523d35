/*
 * Shows the item's track info without any looked-up data. It closes dialog 3, keeps only the
 * item's title and description, blanks the artist, album, year and shoutcast fields, marks the
 * info as showing and opens dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100514$17
  implements Runnable
{
  final Radio100514 radio;
  final AudioItem item;

  Radio100514$17(Radio100514 paramRadio100514, AudioItem paramAudioItem)
  {
    this.radio = paramRadio100514;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio100514 localRadio100514 = this.radio;
    Radio100514.access$5200(localRadio100514);
    Radio100514.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio100514.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
