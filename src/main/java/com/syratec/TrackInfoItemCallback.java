package com.syratec;

/**
 * Callback that receives the track info result for an audio item.
 */
final class TrackInfoItemCallback implements PlaylistTrackInfoLoader.ItemCallback {

	/**
	 * Reference to music player activity.
	 */
	private final Radio255533 outer;

	/**
	 * Reference to current track.
	 */
	private final AudioItem item;

	/**
	 * Constructs a track info callback.
	 * 
	 * @param outer
	 *            reference to class instance.
	 * @param item
	 *            Audio item to retrieve track info.
	 */
	TrackInfoItemCallback(Radio255533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {

		// Uses the item captured at construction, even if another track is playing when the result
		// arrives.
		outer.showTrackInfo(item, result);

	}

	@Override
	public final void onError(String html, int errorCode) {

		// Remember the html for these error codes.
		switch (errorCode) {
		case -3:
		case -1:
			// Any other code leaves the previous lastBadHtml in place.
			outer.lastBadHtml = html;
			break;

		default:
			break;
		}

	}
}
