package com.syratec;

/**
 * Shows the track info dialog using only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * Reference to music player activity.
	 */
	final Radio255533 owner;

	/**
	 * Reference to current track item.
	 */
	final AudioItem item;

	/**
	 * Constructs a runnable to reset track information and show the track
	 * info dialog.
	 * 
	 * @param owner
	 *            reference to the music player activity.
	 * @param item
	 *            current audio item.
	 */
	ShowTrackInfoRunnable(Radio255533 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		// Reset any existing dialog.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		// Set the name and description.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields above change after prepareTrackInfoDialog, so the views are refreshed before
		// showing.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
