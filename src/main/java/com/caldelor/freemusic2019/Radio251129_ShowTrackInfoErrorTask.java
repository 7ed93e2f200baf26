/*
 * Runnable that closes the track-info progress dialog (id 3) on the radio activity and shows a
 * long toast saying track info could not be fetched.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251129_ShowTrackInfoErrorTask implements Runnable {
	final Radio251129 radio;

	Radio251129_ShowTrackInfoErrorTask(final Radio251129 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
