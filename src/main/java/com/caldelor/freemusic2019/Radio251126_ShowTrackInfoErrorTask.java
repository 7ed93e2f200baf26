package com.caldelor.freemusic2019;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that the track info
 * could not be obtained.
 */
final class Radio251126_ShowTrackInfoErrorTask implements Runnable
{
	final Radio251126 activity;

	Radio251126_ShowTrackInfoErrorTask(Radio251126 paramPlayer) {
		this.activity = paramPlayer;
	}

	@Override
	public void run() {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
