package com.syratec;

final class Radio255537$17 implements Runnable
{
	final Radio255537 outer;
	final AudioItem item;

	Radio255537$17(Radio255537 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	/**
	 * This runs when no details are available. The title and description come from the item, and
	 * the other fields are empty.
	 */
	@Override
	public final void run()
	{
		{
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	}
}
