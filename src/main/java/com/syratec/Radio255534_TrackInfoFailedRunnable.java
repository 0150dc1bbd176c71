package com.syratec;

import android.widget.Toast;

final class Radio255534_TrackInfoFailedRunnable implements Runnable {
    final Radio255534 owner;

    Radio255534_TrackInfoFailedRunnable(final Radio255534 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
