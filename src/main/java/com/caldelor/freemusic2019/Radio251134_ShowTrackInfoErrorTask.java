package com.caldelor.freemusic2019;

import android.widget.Toast;

/**
 * Failure path. It dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio251134_ShowTrackInfoErrorTask implements Runnable
{
	final Radio251134 radio;

	Radio251134_ShowTrackInfoErrorTask(Radio251134 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
