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
	private final Radio255533 owner;

	/**
	 * Constructs a track details callback.
	 * 
	 * @param owner
	 *            reference to the music player activity.
	 * @param item
	 *            current audio item.
	 */
	TrackDetailsCallback(Radio255533 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Remove loading dialog.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null details still show the dialog, with artist, album and year blanked rather than left
		// from an earlier track.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// The flag is set after the views are refreshed and before the dialog is prepared and
		// shown.
		owner.showingTrackInfo = true;
		// Set up the track info dialog for display.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
