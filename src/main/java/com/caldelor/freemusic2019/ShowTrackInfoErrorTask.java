package com.caldelor.freemusic2019;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	final Radio251135 owner;

	ShowTrackInfoErrorTask
		(Radio251135 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed first so it is not left showing behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
