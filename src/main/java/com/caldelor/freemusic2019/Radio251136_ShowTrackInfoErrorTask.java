package com.caldelor.freemusic2019;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Radio251136_ShowTrackInfoErrorTask implements Runnable {
    final Radio251136 outer;

    Radio251136_ShowTrackInfoErrorTask(Radio251136 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
