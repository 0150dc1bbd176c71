package com.syratec;

final class Radio255537$16 implements TrackInfoCallback
{
	final Radio255537 outer;
	final AudioItem item;

	Radio255537$16(Radio255537 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// With no details, the artist, album and year are set to empty strings so that
		// refreshTrackInfo never gets null text.
		if (details != null)
		{
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		// This is set before prepareTrackInfoDialog so the refresh reflects the track info being shown.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
