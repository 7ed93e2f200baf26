package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the default ringtone, notification or alarm sound. (API skeleton: issue 6 completes it.)
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
