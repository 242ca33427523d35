package com.ixlevan.usaindiana;

/**
 * Callback indicating success or failure of a track lookup.
 */
final class TrackLookupListener implements TrackLookup.LookupListener {
	/**
	 * The radio interested in the results of this lookup.
	 */
	final Radio100529 radio;

	/**
	 * The track we're getting info for.
	 */
	final AudioItem audioItem;

	/**
	 * Constructor.
	 *
	 * @param radio  The radio interested in the results of this lookup.
	 * @param audioItem  The track to get info for.
	 */
	TrackLookupListener(final Radio100529 radio,
	                    final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/*
	 * CALLBACKS
	 */

	/*
	 * Handler function for success when getting track name lookup.
	 */
	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		// On success the looked-up info is passed on together with the track it was requested for.
		radio.onLookupWinamp(audioItem, trackInfo);
	}

	/*
	 * Handler function for failure when getting track name lookup.
	 * The URL is remembered only for the status codes -3 and -1.
	 */
	@Override
	public final void onError(final String url, final int status) {
		// For status codes -3 and -1 the failing URL is stored on the radio. Every other code is
		// ignored, and nothing else happens on error.
		if (status == -3
		    || status == -1) {
			radio.lastBadUrl = url;
		}
	}
}
