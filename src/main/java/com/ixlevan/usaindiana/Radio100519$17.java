/*
 * Closes dialog 3, clears the pending task and item, and opens dialog 2 showing the item's title
 * and description with artist, album, year and shoutcast fields blank and the scroll offset at
 * zero.
 */
package com.ixlevan.usaindiana;

final class Radio100519$17
  implements Runnable
{
  final Radio100519 radio;
  final AudioItem item;
  
  Radio100519$17(Radio100519 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.pendingItem = null;
    this.radio.infoTitle = this.item.title;
    this.radio.infoArtist = "";
    this.radio.infoAlbum = "";
    this.radio.infoYear = "";
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    this.radio.infoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
