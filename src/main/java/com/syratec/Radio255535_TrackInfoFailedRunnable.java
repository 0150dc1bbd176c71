package com.syratec;

import android.widget.Toast;

final class Radio255535$18
    implements Runnable
{
    final Radio255535 this$0;

    Radio255535$18(Radio255535 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
