/*
 * When run, closes the Radio255535 progress dialog GET_TRACK_INFO_DIALOG and shows a long
 * unable_to_get_track_info toast; no track field is changed.
 */
package com.syratec;

import android.widget.Toast;

final class Radio255535_TrackInfoFailedRunnable
    implements Runnable
{
    final Radio255535 owner;

    Radio255535_TrackInfoFailedRunnable(Radio255535 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio255535.GET_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
