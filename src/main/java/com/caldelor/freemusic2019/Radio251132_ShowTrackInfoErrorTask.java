/*
 * Runnable that closes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string, leaving every track info field untouched.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251132_ShowTrackInfoErrorTask implements Runnable {
    final Radio251132 radio;

    Radio251132_ShowTrackInfoErrorTask(Radio251132 parent) {
        radio = parent;        
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
