/*
 * Runnable that reports a failed track info lookup by closing dialog 3 and showing a long toast,
 * changing no track info field or pending state.
 */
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
      // Dialog 3 is removed first.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
