package com.ixlevan.usaindiana;

/**
 * Receives the result of a stream track info lookup for an audio item.
 */
final class Radio100532$15 implements StreamInfoTask.LookupListener {
  final Radio100532 radio;
  final AudioItem item;

  Radio100532$15(Radio100532 this$0, AudioItem arg1) {
    radio = this$0;
    item = arg1;
  }

  /**
   * Called when a lookup returned a result.
   *
   * @param trackInfo the result returned from the lookup task.
   */
  @Override
  public final void onResult(TrackInfo2 trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  /**
   * Called if a track info lookup fails.
   *
   * @param streamUrl the stream URL that this lookup failed for
   * @param errorCode the error code of the failed lookup
   */
  @Override
  public final void onError(String streamUrl, int errorCode) {
    // Only error codes -3 and -1 record the URL in lastTrackInfoUrl. Other codes leave it
    // unchanged.
    if (errorCode == -3 || errorCode == -1) {
      radio.lastTrackInfoUrl = streamUrl;
    }
  }
}
