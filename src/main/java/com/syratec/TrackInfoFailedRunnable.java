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
	final Activity outer;

	/**
	 * Constructor to set the outer field.
	 */
	TrackInfoFailedRunnable(Radio255533 outer) {
		this.outer = outer;
	}

    TrackInfoFailedRunnable(Radio255538 radio255538)
    {
        outer = radio255538;
    }

	@Override
	public final void run() {
		// Remove loading dialog.
		outer.removeDialog(3);

		// Post an error toast. 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
