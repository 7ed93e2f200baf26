package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Intent;

/**
 * (API skeleton: issue 4 completes it.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
