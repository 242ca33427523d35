/*
 * Fills the owning Radio100530's track fields for one item from the lookup result, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, and the Shoutcast
 * field is always blanked.
 */
package com.ixlevan.usaindiana;

final class Radio100530$16
  implements TrackInfoCallback
{
  final Radio100530 this$0;
  final AudioItem val$item;

  Radio100530$16(Radio100530 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackTitle = this.val$item.title;
    // A null result blanks artist, album and year instead of leaving stale values.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.refreshTrackViews();
    // The flag is set before updatePlaybackUi so that the refresh sees info as shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.updatePlaybackUi();
    this.this$0.showDialog(2);
  }
}
