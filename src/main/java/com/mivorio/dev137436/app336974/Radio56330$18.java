package com.mivorio.dev137436.app336974;

import android.widget.Toast;

final class Radio56330$18
	implements Runnable
{

	final Radio56330 radio;

	Radio56330$18(Radio56330 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
