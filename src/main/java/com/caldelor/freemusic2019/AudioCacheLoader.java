/*
 * Handles each intent on the IntentService worker thread: loads the named app-private file into an
 * AudioCacheMap and publishes it under the same name. The outcome goes out as a local broadcast
 * that echoes FILENAME and MERGE_AND_DELETE, so the receiver knows which map arrived and what to
 * do with it.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache map saved under FILENAME in the app's files, publishes it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        // A null or empty name skips the file and the result stays ERROR.
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // Any read or JSON failure, including an unknown state name, publishes nothing
                    // and reports ERROR.
                    AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (Exception e) {
                    result = "ERROR";
                }
            }
        }
        // The action is the fixed prefix plus the result, e.g. ending in broadcast.LOADED, so
        // receivers can filter per outcome.
        Intent broadcast = new Intent("com.caldelor.freemusic2019.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
