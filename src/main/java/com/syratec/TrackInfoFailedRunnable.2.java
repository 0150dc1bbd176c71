package com.syratec;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

    final Radio255538 radio;

    TrackInfoFailedRunnable(Radio255538 radio255538)
    {
        radio = radio255538;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
