package com.syratec;

import android.app.Activity;
import android.widget.Toast;

/**
 * Must run on the UI thread, since it removes a dialog and shows a toast.
 */
final class TrackInfoFailedRunnable implements Runnable {

	/**
	 * Reference to music player activity: Radio255533 or Radio255538.
	 */
	final Activity owner;

	/**
	 * Constructor to set the owner field.
	 */
	TrackInfoFailedRunnable(Radio255533 owner) {
		this.owner = owner;
	}

    TrackInfoFailedRunnable(Radio255538 radio)
    {
        owner = radio;
    }

	@Override
	public final void run() {
		// Remove loading dialog.
		owner.removeDialog(3);

		// Post an error toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
