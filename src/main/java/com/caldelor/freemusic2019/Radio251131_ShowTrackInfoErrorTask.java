/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * changing no track info field.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251131_ShowTrackInfoErrorTask 
	implements Runnable
{

	final Radio251131 radio;

	Radio251131_ShowTrackInfoErrorTask(Radio251131 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
