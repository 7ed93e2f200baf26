/*
 * Each intent names a cache file; the worker thread looks up the map published under that name,
 * serialises it into the app-private file of the same name and reports the outcome in a local
 * broadcast that carries FILENAME back. The service goes foreground in onCreate, before any intent
 * is handled.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map published under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The cache service's "audio_cache" channel.
    static Notification savingNotification(Context context) {
        // Ongoing and without a timestamp; AudioCacheUpdater reuses it under its own notification
        // id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the queued intents are handled.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // When no map is published under the name, nothing is written and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // write replaces the file through a temp file and a rename, so a failure keeps the
                // last saved copy.
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.caldelor.freemusic2019.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
