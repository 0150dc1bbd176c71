package com.syratec;

import android.widget.Toast;

/**
 * Must run on the UI thread, since it removes a dialog and shows a toast.
 */
final class TrackInfoFailedRunnable implements Runnable {

	/**
	 * Reference to music player activity.
	 */
	final Radio255533 outer;

	/**
	 * Constructor to set the outer field.
	 */
	TrackInfoFailedRunnable(Radio255533 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Remove loading dialog.
		outer.removeDialog(3);

		// Post an error toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
