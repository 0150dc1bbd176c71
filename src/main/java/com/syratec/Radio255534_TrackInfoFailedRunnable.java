/*
 * When run, closes the owner's DLG_GETTING_INFO dialog and shows a long unable_to_get_track_info
 * toast, leaving the track fields and showingTrackInfo untouched.
 */
package com.syratec;

import android.widget.Toast;

final class Radio255534_TrackInfoFailedRunnable implements Runnable {
    final Radio255534 owner;

    Radio255534_TrackInfoFailedRunnable(final Radio255534 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio255534.DLG_GETTING_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
