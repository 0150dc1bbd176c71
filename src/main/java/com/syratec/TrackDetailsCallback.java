package com.syratec;

/**
 * Callback to set the title and track details and the track info dialog at
 * track display time.
 */
final class TrackDetailsCallback implements TrackInfoCallback {

	/**
	 * Current audio item.
	 */
	private final AudioItem item;

	/**
	 * Reference to music player activity.
	 */
	private final Radio255533 outer;

	/**
	 * Contructs a track details callback.
	 * 
	 * @param outer
	 *            reference to class instance.
	 * @param item
	 *            current audio item.
	 */
	TrackDetailsCallback(Radio255533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Remove loading dialog.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null details still show the dialog, with artist, album and year blanked rather than left
		// from an earlier track.
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		// The flag is set after the views are refreshed and before the dialog is prepared and
		// shown.
		outer.showingTrackInfo = true;
		// Set up the track info dialog for display.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
