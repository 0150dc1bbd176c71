package com.syratec;

/**
 * Callback that receives the track info result for an audio item.
 * Passes track-info results for one item to radio.
 */
final class TrackInfoItemCallback implements ShoutcastInfoTask.ItemCallback {

	/**
	 * Reference to music player activity (Radio255533); null when the callback serves radio.
	 */
	private final Radio255533 outer;

	/**
	 * The Radio255538 screen; null when the callback serves outer.
	 */
    final Radio255538 radio;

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
		this.radio = null;
		this.item = item;
	}

    TrackInfoItemCallback(Radio255538 radio255538, AudioItem audioItem)
    {
        outer = null;
        radio = radio255538;
        item = audioItem;
    }

	@Override
	public final void onResult(TrackResult result) {

		// Uses the item captured at construction, even if another track is playing when the result
		// arrives.
		if (outer != null) {
			outer.showTrackInfo(item, result);
		} else {
			radio.showTrackInfo(item, result);
		}

	}

	@Override
	public final void onResponse(String html, int errorCode) {

		// Remember the html for these error codes.
		switch (errorCode) {
		// Only codes -3 and -1 keep the response text in radio.lastHtml; other codes are ignored.
		case -3:
		case -1:
			// Any other code leaves the previous lastBadHtml in place.
			if (outer != null) {
				outer.lastBadHtml = html;
			} else {
				radio.lastHtml = html;
			}
			break;

		default:
			break;
		}

	}
}
