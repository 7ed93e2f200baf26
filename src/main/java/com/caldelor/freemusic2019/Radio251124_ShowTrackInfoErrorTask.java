/*
 * Runnable that closes dialog 3 on the activity it was built with and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.caldelor.freemusic2019;

import android.widget.Toast;

final class Radio251124_ShowTrackInfoErrorTask
    implements Runnable
{

    final Radio251124 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio251124_ShowTrackInfoErrorTask(Radio251124 activity)
    {
        radio = activity;
    }
}
