/*
 * Removes Radio251125's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251125_ShowTrackInfoErrorTask implements Runnable {
   final Radio251125 activity;

   Radio251125_ShowTrackInfoErrorTask(Radio251125 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
