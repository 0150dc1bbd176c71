package com.syratec;

/**
 * Callback that receives the track info result for an audio item.
 * Passes track-info results for one item to radio.
 */
final class TrackInfoItemCallback implements ShoutcastInfoTask.ItemCallback {

	/**
	 * Reference to music player activity (Radio255533); null when the callback serves Radio255538.
	 */
	private final Radio255533 owner;

	/**
	 * The Radio255538 screen; null when the callback serves Radio255533.
	 */
    final Radio255538 radio;

	/**
	 * Reference to current track.
	 */
	private final AudioItem item;

	/**
	 * Constructs a track info callback.
	 * 
	 * @param owner
	 *            reference to the music player activity.
	 * @param item
	 *            Audio item to retrieve track info.
	 */
	TrackInfoItemCallback(Radio255533 owner, AudioItem item) {
		this.owner = owner;
		this.radio = null;
		this.item = item;
	}

    TrackInfoItemCallback(Radio255538 radio, AudioItem audioItem)
    {
        owner = null;
        this.radio = radio;
        item = audioItem;
    }

	@Override
	public final void onResult(TrackResult result) {

		// Uses the item captured at construction, even if another track is playing when the result
		// arrives.
		if (owner != null) {
			owner.showTrackInfo(item, result);
		} else {
			radio.showTrackInfo(item, result);
		}

	}

	@Override
	public final void onResponse(String url, int errorCode) {

		// Only codes -3 and -1 keep the station's address; any other code leaves the previous one in
		// place.
		switch (errorCode) {
		case -3:
		case -1:
			if (owner != null) {
				owner.lastBadUrl = url;
			} else {
				radio.lastBadUrl = url;
			}
			break;
		}

	}
}
