package com.syratec;

/**
 * Shows the track info dialog using only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * Reference to music player activity.
	 */
	final Radio255533 outer;

	/**
	 * Reference to current track item.
	 */
	final AudioItem item;

	/**
	 * Constructs a runnable to reset track information and show the track
	 * info dialog.
	 * 
	 * @param outer
	 *            reference to class instance.
	 * @param item
	 *            current audio item.
	 */
	ShowTrackInfoRunnable(Radio255533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		// Reset any existing dialog.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();

		// Set the name and description.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The fields above change after prepareTrackInfoDialog, so the views are refreshed before
		// showing.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
