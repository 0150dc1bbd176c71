package com.syratec;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio255536$18 implements Runnable {
	
	final Radio255536 owner;

	Radio255536$18(Radio255536 owner) {
		this.owner = owner;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
