/*
 * Takes a track info lookup result for one audio item, closes dialog 3, stops the lookup, fills
 * the owning Radio100532's track info fields, and shows dialog 2.
 */
package com.ixlevan.usaindiana;

final class Radio100532$16 implements TrackInfoCallback {
  final Radio100532 radio;
  final AudioItem item;

  Radio100532$16(Radio100532 this$0, AudioItem arg1) {
    radio = this$0;
    item = arg1;
  }

  @Override
  public final void onTrackInfo(Radio100532_TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.stopTrackInfoLookup();
    radio.trackInfoTitle = item.title;
    // With a null result, artist, album and year are blanked, while title and description still
    // come from the audio item.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.resetTrackInfoDialog();
    radio.showDialog(2);
  }
}
