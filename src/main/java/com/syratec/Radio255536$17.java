package com.syratec;

/**
 * Used when no track details are available. Only the item's title and description are shown, and
 * every other field is empty.
 */
final class Radio255536$17 implements Runnable {
	
	final Radio255536 owner;
	
	final AudioItem item;

	Radio255536$17(Radio255536 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
