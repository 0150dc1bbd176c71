package com.syratec;

/**
 * Handles the result of a request for information on a track. The title and
 * description come from the audio item, and the artist, album and year from
 * the retrieved track details. The progress dialog is removed before the
 * track info dialog is shown.
 */
final class Radio255536$16 implements TrackInfoCallback {
	
	final Radio255536 owner;
	
	final AudioItem item;

	Radio255536$16(Radio255536 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * @see com.syratec.TrackInfoCallback#
	 * onTrackInfo(com.syratec.TrackDetails)
	 */
	@Override
	public final void onTrackInfo(TrackDetails track) {
		owner.removeDialog(3);
		// All fields are cleared, then refilled. A null track gives empty strings, so no field is
		// left null.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		// The flag is set and the dialog refreshed before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
