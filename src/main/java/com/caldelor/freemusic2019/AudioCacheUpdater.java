/*
 * Handles only the SET_DOWNLOADED action: picks the map for the named cache file from memory, from
 * disk or fresh, records KEY as cached and downloaded at PATH's file name, and writes the file.
 * The outcome broadcast carries KEY, PATH and the autoplay extras back, so a receiver can go on to
 * play the download. Like AudioCacheSaver it goes foreground in onCreate with the saving
 * notification.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache map of another cache file
 * (AUDIO_CACHE_FILENAME) and saves that file, then broadcasts SAVED or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same notification as AudioCacheSaver under its own id, so both services can be in the
        // foreground at once.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.caldelor.freemusic2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // A missing file name, key or path skips the file and reports ERROR, still with whatever
        // extras came in.
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                // The map in memory is the newest; else the saved one, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                File file = getFileStreamPath(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // Sets file name, cached and state in that order; for a map held in memory,
                // setState may fire that map's state callback.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The map AudioCacheService holds is written too, so the saved file matches
                // memory.
                map.write(file);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Passed back so the receiver can start playback of the downloaded file.
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
