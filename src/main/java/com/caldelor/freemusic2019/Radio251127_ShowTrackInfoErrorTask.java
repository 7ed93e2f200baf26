package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251127_ShowTrackInfoErrorTask
implements Runnable {
  final Radio251127 radio;
  
  Radio251127_ShowTrackInfoErrorTask(Radio251127 activity) {
    radio = activity;
  }
  
  /**
   * DIALOG_GETTING_TRACK_INFO is closed and a toast is shown instead of the info dialog.
   */
  @Override public final void run() {
    radio.removeDialog(Radio251127.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
