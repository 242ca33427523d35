/*
 * Receives the stream-info lookup for one audio item: a result is passed to the radio screen, and
 * a failure with either of two stream types keeps the returned HTML.
 */
package com.ixlevan.usaindiana;

final class Radio100521$15 implements StreamInfoTask.LookupListener
{
	Radio100521$15(Radio100521 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio100521 radio;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
		return;
	}
	
	@Override
	public final void onError(String html, int streamType)
	{
		// keep the page for error codes -3 and -1
		if (streamType == -3 || streamType == -1)
		{
			radio.lastBadHtml = html;
		}
		return;
	}
}
