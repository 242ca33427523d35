/*
 * Shows dialog 2 for an audio item without lookup data: it closes dialog 3, stops the lookup,
 * resets the dialog first, then fills only the title and description and blanks every other field.
 */
package com.ixlevan.usaindiana;

final class Radio100532$17 implements Runnable {
  final Radio100532 radio;
  final AudioItem item;

  Radio100532$17(Radio100532 this$0, AudioItem arg1) {
    radio = this$0;
    item = arg1;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.stopTrackInfoLookup();
    radio.resetTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
