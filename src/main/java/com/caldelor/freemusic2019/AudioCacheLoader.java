package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Intent;

/**
 * (API skeleton: issue 4 completes it.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
