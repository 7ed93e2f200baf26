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
		// The progress dialog is dismissed first so it is not left showing behind the toast.
		owner.removeDialog(Radio251135.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
