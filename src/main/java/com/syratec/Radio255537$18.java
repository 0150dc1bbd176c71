package com.syratec;

import android.widget.Toast;

final class Radio255537$18 implements Runnable
{
	final Radio255537 outer;

	Radio255537$18(Radio255537 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open behind the
		// message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
