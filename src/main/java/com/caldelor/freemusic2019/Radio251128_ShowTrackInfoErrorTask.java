/*
 * Runnable that reports a failed track info request on the activity it was built with.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251128_ShowTrackInfoErrorTask implements Runnable {
    final Radio251128 radio;

    Radio251128_ShowTrackInfoErrorTask(Radio251128 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.radio.removeDialog(3);
        // The activity doubles as the Context for the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
