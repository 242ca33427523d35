/*
 * Forwards the result of a stream info request to the owning Radio100524: a status goes to its
 * stream info dialog, and an error's HTML is kept in lastBadHtml only for codes -3 and -1, others
 * being ignored.
 */
package com.ixlevan.usaindiana;

final class Radio100524$15 implements StreamInfoTask.ResultListener {
	final Radio100524 radio;
    final AudioItem item;
    Radio100524$15(final Radio100524 radio, final AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

	@Override
    public final void onStreamStatus(final StreamStatus streamInfo) {
        this.radio.sendStreamInfoDialogIntent(item, streamInfo);
    }

	@Override
	public final void onError(final String errorHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = errorHtml;
			break;
		case 0:
		default:
			return;
		}
	}

}
