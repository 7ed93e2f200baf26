package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251133_ShowTrackInfoErrorTask implements Runnable {
   final Radio251133 radio;

   Radio251133_ShowTrackInfoErrorTask(Radio251133 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
