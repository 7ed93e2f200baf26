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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
