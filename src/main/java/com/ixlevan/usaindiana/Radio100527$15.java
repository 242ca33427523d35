/*
 * Passes a stream lookup result, with the item it was made for, to Radio100527 through
 * access$3100. When the error code is -3 or -1 it stores the returned text in lastBadHtml; any
 * other error code is ignored.
 */
package com.ixlevan.usaindiana;

	final class Radio100527$15 implements StreamInfoTask.LookupListener {
		
		final Radio100527 radio;
		private final AudioItem val$item;
		
		Radio100527$15(Radio100527 radio, AudioItem item) {
			this.radio = radio;
			val$item = item;
		}
		
		@Override
		public final void onResult(TrackInfo2 result) {
			Radio100527.access$3100(radio, val$item, result);
		}
		
		@Override
		public final void onError(String StreamData, int errorCode) {
			if(errorCode == -3 || errorCode == -1)
				radio.lastBadHtml = StreamData;
		}
	}
