package com.ixlevan.usaindiana;

// Implementation of a callback/result listener to be used when a StreamInfoTask is instantiated.
//
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio100500 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio100500 advising, AudioItem audioItem) {
        this.radio = advising;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        // Passes the result to radio together with the item it was requested for.
        radio.showTrackInfo(item, track);
    }

    /**
     * Keeps the error message for the error codes -3 and -1.
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Other error codes are ignored, and lastBadHtml keeps its previous value.
        if ((errorCode == -3) || (errorCode == -1))
            radio.lastBadHtml = errorMessage;
    };

}
