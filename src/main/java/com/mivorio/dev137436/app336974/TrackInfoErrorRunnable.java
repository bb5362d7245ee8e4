/*
 * Dismisses the getting-track-info dialog and shows a long toast, on the given activity, saying
 * the track info could not be read.
 */
package com.mivorio.dev137436.app336974;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{

	final Radio56330 radio;

	TrackInfoErrorRunnable(Radio56330 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio56330.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
