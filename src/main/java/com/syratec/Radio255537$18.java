package com.syratec;

import android.widget.Toast;

final class Radio255537$18 implements Runnable
{
	final Radio255537 owner;

	Radio255537$18(Radio255537 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open behind the message.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
