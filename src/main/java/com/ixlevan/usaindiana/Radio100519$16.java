/*
 * Track-info callback for one AudioItem that closes dialog 3, clears the pending task and item,
 * fills the radio's info fields and opens dialog 2 with showingTrackInfo set.
 */
package com.ixlevan.usaindiana;

final class Radio100519$16
  implements TrackInfoCallback
{
  final Radio100519 radio;
  final AudioItem item;
  
  Radio100519$16(Radio100519 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.pendingItem = null;
    this.radio.infoTitle = this.item.title;
    // Title and description always come from the item; a null info blanks artist, album and year
    // so no earlier track's values remain.
    if (info != null)
    {
      this.radio.infoArtist = info.artist;
      this.radio.infoAlbum = info.album;
      this.radio.infoYear = info.year;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoYear = "";
    }
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    // The scroll offset is reset before showDialog(2), so the dialog opens at the top.
    this.radio.infoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
