package com.syratec;

final class Radio255537$17 implements Runnable
{
	final Radio255537 owner;
	final AudioItem item;

	Radio255537$17(Radio255537 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	/**
	 * This runs when no details are available. The title and description come from the item, and
	 * the other fields are empty.
	 */
	@Override
	public final void run()
	{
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
