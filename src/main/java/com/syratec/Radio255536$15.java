package com.syratec;

/**
 * Handles the result of a query for info on a track.
 */
final class Radio255536$15 implements ShoutcastInfoTask.ItemCallback {
	
	/**
	 * Handles the track query for the item captured at construction.
	 */
	final Radio255536 owner;
	
	final AudioItem item;

	Radio255536$15(Radio255536 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * @see
	 * com.syratec.ShoutcastInfoTask.ItemCallback#onResult(com.syratec.TrackResult)
	 */
	@Override
	public final void onResult(TrackResult track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	final public void onResponse(String url, int code) {
		// Only the addresses of codes -3 and -1 are kept.
		switch (code) {
			case -3:
			case -1:
				// Each kept address overwrites the previous one. Other codes leave lastBadHtml
				// unchanged.
				owner.lastBadHtml = url;
		}
	}
}
