package com.ixlevan.usaindiana;

/**
 * Shows the item's own title and description with the other track fields blank, then replaces
 * dialog 3 with dialog 2.
 */
final class Radio100530$17
  implements Runnable
{
  final Radio100530 this$0;
  final AudioItem val$item;

  Radio100530$17(Radio100530 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    // Unlike the TrackInfo callback, this refreshes playback UI before the fields are filled and
    // before showingTrackInfo is set.
    this.this$0.updatePlaybackUi();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.refreshTrackViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
