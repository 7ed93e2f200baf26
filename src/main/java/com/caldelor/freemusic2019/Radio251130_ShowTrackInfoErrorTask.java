package com.caldelor.freemusic2019;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio251130_ShowTrackInfoErrorTask implements Runnable {
	final Radio251130 radio;

	Radio251130_ShowTrackInfoErrorTask(Radio251130 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
