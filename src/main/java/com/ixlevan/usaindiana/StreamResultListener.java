/*
 * Routes stream lookup results for one audio item to the owner, passing info to showTrackInfo.
 */
package com.ixlevan.usaindiana;

final class StreamResultListener implements StreamInfoTask.ResultListener {
    //; fields
    final Radio100526 owner;
    final AudioItem item;

    //; methods
    StreamResultListener(Radio100526 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 info) {
        Radio100526.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onStreamError(String result, int errorCode) {
        // Only codes -3 and -1 store the result in lastTrackInfoHtml; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastTrackInfoHtml = result;
                break;
        }
    }
}
