package com.syratec;

final class Radio255537$15 implements ShoutcastInfoTask.ItemCallback
{
	final Radio255537 owner;
	final AudioItem item;

	Radio255537$15(Radio255537 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onResponse(String url, int code)
	{
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = url;
	}
}
