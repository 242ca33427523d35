/*
 * Receives the StreamInfoTask result for one item and passes the item and its info back to
 * Radio100515. On error codes -3 and -1 it stores the URL in lastHtml, and it ignores every other
 * code.
 */
package com.ixlevan.usaindiana;

final class Radio100515$15 implements StreamInfoTask.ResultListener {

	final Radio100515 outer;
	
	final AudioItem item;
	
	Radio100515$15(Radio100515 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackInfo2 info) {
		Radio100515.access$3100(this.outer, this.item, info);
	}
	
	@Override
	public void onError(String url, int error) {
		if ((error == -3) || (error == -1)) {
			this.outer.lastHtml = url;
		}
	}
	
}
