package com.syratec;

final class Radio255537$16 implements TrackInfoCallback
{
	final Radio255537 owner;
	final AudioItem item;

	Radio255537$16(Radio255537 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no details, the artist, album and year are set to empty strings so that
		// refreshTrackInfo never gets null text.
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		// This is set before prepareTrackInfoDialog so the refresh reflects the track info being shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
