package com.ixlevan.usaindiana;

/**
 * Task to display track info.
 */
final class ShowTrackInfoTask implements Runnable {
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
	ShowTrackInfoTask(final Radio100529 radio,
	                  final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/*
	 * Shows the track info without artist, album and year.
	 */
	@Override
	public final void run() {
		// This mirrors TrackInfoReadyCallback with no lookup result. Artist, album, year and
		// Shoutcast are cleared so values from an earlier track, kept on the radio, are not shown.
		radio.removeDialog(3);
		radio.onShowPlayer();
		radio.disableAutoHidePlayerControls();

		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.setInfoBtnListener();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
