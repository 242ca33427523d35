package com.ixlevan.usaindiana;

/**
 * Callback to display track info.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	/**
	 * The radio that asked for the info.
	 */
	final Radio100529 radio;

	/**
	 * The track.
	 */
	final AudioItem audioItem;

	/**
	 * Constructor.
	 *
	 * @param radio  The radio that asked for the info.
	 * @param audioItem  The track.
	 */
	TrackInfoReadyCallback(final Radio100529 radio,
	                       final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/*
	 * CALLBACKS
	 */

	/*
	 * Track info is ready. Display it.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end. All track info fields are set
		// before that showDialog call.
		radio.removeDialog(3);
		radio.onShowPlayer();

		radio.trackInfoTitle = audioItem.title;
		// Without info, artist, album and year become empty strings rather than null. Title and
		// description always come from the track.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.setInfoBtnListener();

		radio.showingTrackInfo = true;
		radio.disableAutoHidePlayerControls();
		radio.showDialog(2);
	}
}
