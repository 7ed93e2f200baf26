/*
 * Runs an Android service that tracks downloaded audio items in a per-file cache map. It starts
 * the helper services that download files and that load, save and update those maps, and it
 * follows their progress by listening to their local broadcasts. Four inner receivers are
 * registered in onCreate and removed in onDestroy. They turn FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater results into changes to cacheMap, the pending set and the
 * active download count, then rebroadcast AudioCache events. A static registry holds maps by file
 * name. A change time and a save time decide when the live map is dirty, and it is saved when the
 * last active download ends or the service is destroyed.
 */
package com.caldelor.freemusic2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service can be both started and bound. onStartCommand maps intent actions onto the same
 * public methods, such as download and deleteCached, that bound callers reach through the
 * ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance of the
     * service. putCacheMap creates it lazily as a ConcurrentHashMap, and it stays null until the
     * first put, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads started by download() that have not yet reported DOWNLOADED, CANCELLED or
     * ERROR. Each decrement clamps at zero, and reaching zero runs saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Each receiver field is null while that receiver is not registered; onCreate registers only
     * when the field is null, and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a download in flight, used by isQueued to filter duplicate terminal events. It is
     * created on the first addPending and reset to null whenever it empties, so null and empty
     * mean the same thing and every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Holds the lastChangeTime value covered by the most recent successful save. isDirty compares
     * it with lastChangeTime, which statusListener and the loader receiver set to the wall clock.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * The lastChangeTime value captured when the save in progress was started.
     */
    private long savingChangeTime;
    /**
     * Name of the cache file the live cacheMap belongs to. Empty means no file has been chosen
     * yet, in which case setCurrentFile carries the live entries over instead of saving them
     * first.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the save in progress ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it, and startLoader also clears it when it starts that
     * same name.
     */
    private String nextFileName = "";
    /**
     * Name given to the save in progress. Saver broadcasts for any other name are ignored, and
     * startSaver skips a request for the name already being saved.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name most recently handed to the loader. startLoader will not relaunch the same name, and
     * cancel, not-found and error replies are acted on only when they match it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, statusListener forwards every state change to it after broadcasting.
     */
    private CacheHandle.CacheCallback listener;

    /**
     * Records a file name under a "notfound_" key in the service's private preferences.
     * mergeCacheFile reads the same key and skips flagged names, so a flagged file is not merged
     * again. Null or empty names are not recorded, and apply() writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handle the results of deleting cached files.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map for currentFileName. Fields initialise in order, so mapListener is already set
     * here, but statusListener is declared further down and is still null. onCreate attaches it,
     * and it also replaces this map if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Handles AudioCacheUpdater replies for downloads handed off because they belonged to another
     * cache file. SAVED may fire the autoplay PendingIntent and sends a DOWNLOADED broadcast for
     * any non-empty key. All three actions release a pending slot and decrement the count only
     * when the key is still queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle broadcasts.
            String action = intent.getAction();

            if ("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldelor.freemusic2019.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Start playback as needed.
                    String path = intent.getStringExtra("com.caldelor.freemusic2019.extra.PATH");
                    // Autoplay fires only when the flag is set and a PendingIntent came with it. A
                    // PendingIntent that was cancelled is dropped without any report.
                    if (intent.getBooleanExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // Remove from the queued list.
                    if (isQueued(key)) {
                        // Removing the key and nulling a set that is now empty keeps to the rule
                        // that null means no pending downloads, which isQueued and addPending rely
                        // on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the update
                        broadcastDownloaded(key, path);

                        // The clamp absorbs surplus completions. For example, a count of 0 that
                        // receives one more event drops to -1, is reset to 0, and again runs
                        // saveIfChanged and stopForeground.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Downloads done. Save the cache if it's changed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer queued still produces a DOWNLOADED broadcast,
                        // but it leaves the counter alone because only queued keys are counted.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.caldelor.freemusic2019.extra.KEY");
                // Cancellation and errors from the updater only adjust bookkeeping, and only for a
                // key that is still queued. No AudioCache broadcast is sent for them here.
                if ((key != null) && (key.length() > 0) && isQueued(key)) {

                    // Remove from the pending downloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Downloads done. Save the cache if it's changed.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldelor.freemusic2019.extra.KEY");
                if ((key != null) && (key.length() > 0) && isQueued(key)) {

                    // Remove from the pending downloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Downloads done. Save the cache if it's changed.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     *  Handle incoming broadcasts from the downloader service
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader events. Each branch acts only if the event's AUDIO_CACHE_FILENAME
         * equals currentFileName or the live map already tracks the URI, and each returns after
         * its action so only one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Match the file this broadcast applies to with the current file loaded
            // in the cache.
            String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra never matches. download() stamps currentFileName into each
            // request, so after setCurrentFile switches files, events for earlier requests carry
            // the old name and fail this test.
            boolean forCurrentFile = (fileName != null) && fileName.equals(currentFileName);

            // Ignore outdated broadcasts.
            if ("com.caldelor.freemusic2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // addPending here makes isQueued true even before download() adds the URI
                    // itself, which happens only after it starts the downloader. Because ArraySet
                    // is a set, the second add leaves a single entry.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.caldelor.freemusic2019.extra.TO_PATH");

                        // Update the cache map.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Save in a pending download.
                        addPending(fromUri);

                        // Broadcast
                        Intent oIntent = new Intent();
                        // The outgoing AudioCache DOWNLOADING broadcast copies FROM_URI and
                        // TO_PATH from the downloader's event.
                        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.DOWNLOADING");
                        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        oIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", fromUri);
                        oIntent.putExtra("com.caldelor.freemusic2019.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(oIntent);
                    }
                }
                return;
            }

            if ("com.caldelor.freemusic2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Remove the URI from URIs being downloaded, and update the state of the
                // download
                String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The map is marked cached and DOWNLOADED before the counter drops, so a save
                    // started below when the count reaches zero is given a map that already
                    // includes this entry.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.caldelor.freemusic2019.extra.TO_PATH");

                        // Update the cache map.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Start playback as needed.
                        if (intent.getBooleanExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }

                        // Sometimes the event can arrive twice. Test to see if it's in
                        // the pending list before using it to decrement download count.
                        boolean noteEvent = forCurrentFile || isQueued(fromUri);

                        // Remove from pending downloads. Note that a broadcast can
                        // come in after being taken off the queue earlier.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast about it.
                        broadcastDownloaded(fromUri, path);

                        // For the current file the event always counts, even if the URI has
                        // already left the pending set. For another file it counts only while the
                        // URI is still queued. For example, a second DOWNLOADED for another file's
                        // URI finds it unqueued and leaves activeDownloads unchanged.
                        if (noteEvent) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Downloads done. Save the cache if it's changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Handoff to the updater if this is for a different file.
                    if (!forCurrentFile) {
                        // This is likely to be for some other file. Hand it off to the
                        // updater to update the corresponding copy.
                        String path = intent.getStringExtra("com.caldelor.freemusic2019.extra.TO_PATH");
                        // The hand-off needs a non-empty file name, URI and path. It does not
                        // require the live map to track the URI, since the download belongs to
                        // another cache file. AudioCacheUpdaterReceiver listens for the updater's
                        // SAVED, CANCELLED and ERROR broadcasts.
                        if ((fileName != null) && (fileName.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (path != null) && (path.length() > 0)) {

                            Intent updateIntent = new Intent("com.caldelor.freemusic2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all the downloader's extras first carries AUTOPLAY and
                            // AUTOPLAY_INTENT along. The three explicit puts below come after it,
                            // so they override any copied values under the same keys.
                            if (intent != null) {
                                // Copy all attributes.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Set the extras.
                            updateIntent.putExtra("com.caldelor.freemusic2019.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.caldelor.freemusic2019.extra.KEY", fromUri);
                            updateIntent.putExtra("com.caldelor.freemusic2019.extra.PATH", path);
                            
                            // ContextCompat uses startForegroundService on API 26 and above and
                            // startService below. On the newer path, the started service must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.caldelor.freemusic2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");

                // Progress only updates the notification; the map, the pending set and the counter
                // are left unchanged.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    long bytes = intent.getLongExtra("com.caldelor.freemusic2019.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.caldelor.freemusic2019.extra.TOTAL_BYTES", 0);
                    String description = "";
                    String path = intent.getStringExtra("com.caldelor.freemusic2019.extra.TO_PATH");
                    if (path != null) {
                        description = path;
                        // The notification text is the last segment of TO_PATH: whatever follows
                        // the last '/', or the last '\' if there is no '/'. For example,
                        // "/data/cache/a1.mp3" shows "a1.mp3", and a path with neither separator
                        // is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            description = path.substring(slash + 1);
                        }
                    }

                    // The shared builder is reused, so each update changes only the text and
                    // progress. Notifying under the same id replaces the foreground notification
                    // that download() posted.
                    android.app.Notification notification = getNotificationBuilder()
                            .setContentText(description)
                            .setProgress((int)total, (int)bytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.caldelor.freemusic2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
                // CANCELLED uses the same counting rules as DOWNLOADED, but it sets the CANCELLED
                // state and sends no AudioCache broadcast of its own.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    // Update the state.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    // Sometimes these can arrive twice. Test to see if it's in the
                    // pending downloads list before using it to decrement counts.
                    boolean noteEvent = forCurrentFile || isQueued(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (noteEvent) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Downloads done. Save the cache if it's changed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.caldelor.freemusic2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
                // An ERROR sets the ERROR state and always sends an AudioCache ERROR broadcast
                // before the bookkeeping below.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    // Update the state.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is passed on under the FILE extra. Otherwise
                    // broadcastGenericError sends an empty FILE.
                    if (error != null && error.length() > 0) {
                        Intent oIntent = new Intent();
                        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.ERROR");
                        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        oIntent.putExtra("com.caldelor.freemusic2019.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(oIntent);
                    } else {
                        broadcastGenericError();
                    }

                    // Sometimes these can arrive twice. Test to see if it's in the
                    // pending downloads list before using it to decrement counts.
                    boolean noteEvent = forCurrentFile || isQueued(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Handle error
                    if (noteEvent) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Downloads done. Save the cache if it's changed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save named by savingFileName. Any outcome clears
     * savingFileName and starts a deferred load from nextFileName. Only SAVED moves lastSaveTime,
     * so after a cancel or an error the map stays dirty and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore outdated broadcasts.
            if ("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Using the change time captured when the save started, not the clock now,
                    // keeps changes made during the save dirty. For example, a save starts with
                    // lastChangeTime at 100 and a change at 150 moves it to 150. SAVED then sets
                    // lastSaveTime to 100, so isDirty stays true.
                    lastSaveTime = savingChangeTime;

                    Intent oIntent = new Intent();
                    oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.SAVED");
                    oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    oIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(oIntent);

                    savingFileName = "";

                    // Start the next loader if needed.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        // startLoader sets loadingFileName and clears nextFileName itself when the
                        // two match, so the clear that follows here only repeats it.
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // A cancelled save is reported with the saver's file name and leaves
                    // lastSaveTime alone.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // Start the next loader if needed.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";

                    // Start the next loader if needed.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE picks between two modes for LOADED. A
     * merge load, started by mergeCacheFile, folds another file's map into the live one. A normal
     * load installs the map for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore outdated broadcasts.
            if ("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {

                    // See if this should be merged and deleted.
                    if (intent.getBooleanExtra("com.caldelor.freemusic2019.extra.MERGE_AND_DELETE", false)) {
                        // Merge with the current cache map as needed.
                        boolean loaded = false;
                        // For a merge, the loaded map is looked up in the registry under the
                        // loaded file's name. The live entries are merged into it, and it then
                        // becomes cacheMap and is registered under currentFileName.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                            if (map != null) {
                                // The adopted map is rewired so its deletes and state changes
                                // report through this service.
                                map.deleteListener = mapListener;
                                map.callback = statusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                loaded = true;

                                // Delete the file.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                // The merged source file is deleted in the background with its
                                // result ignored, then flagged as not found and dropped from the
                                // registry, so mergeCacheFile will not load it again.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete one file.
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // Result ignored.
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Never try again.
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the file in the global cache.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }

                        // Only a completed merge counts as a change. A missing registry entry, or
                        // a name equal to currentFileName, leaves state untouched and sends
                        // nothing.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Is this still the one needed?
                        if (fileName.equals(currentFileName)) {
                            // A normal load applies only if currentFileName has not moved to
                            // another file meanwhile. loadingFileName is cleared after this call,
                            // so if no map is registered for the name, the startLoader call inside
                            // setCurrentCache sees the same name and does not launch a second
                            // load.
                            setCurrentCache(fileName, true);

                            // Clear out next name as needed.
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                // Cancel replies for any load other than the latest one are ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                // For a merge load, a missing file is flagged so mergeCacheFile skips it from then
                // on. For a normal load it is reported as a generic error, but only if it is the
                // latest load.
                if (intent.getBooleanExtra("com.caldelor.freemusic2019.extra.MERGE_AND_DELETE", false)) {
                    // Forget about it. Just prevent future endeavors.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // An attempt to retrieve the current cache failed.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
                // Errors in merge loads are dropped without flagging the file, so a later
                // mergeCacheFile call for it will try again.
                if (intent.getBooleanExtra("com.caldelor.freemusic2019.extra.MERGE_AND_DELETE", false)) {
                    // Ignore an error. Nothing happens.
                } else {
                    // An attempt to retrieve the current cache failed.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind hands out a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any receiver is registered or any broadcast helper runs, since
        // all of them go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. This low-importance channel, with no lights,
        // vibration or badge and hidden on the lock screen, carries the download notification;
        // getNotificationBuilder uses the same "audio_cache" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel for audio cache updates.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        AudioCacheMap.setCacheFolder(this);

        // A null or EMPTY map is replaced so the setters always have a real map to write into.
        // statusListener is attached in either case, since it was still null when the field
        // initialiser created the first map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.callback = statusListener;

        // Register the FileDownloader receiver.
        if (downloaderReceiver == null) {
            // This filter lists the five FileDownloader actions that FileDownloaderReceiver
            // handles.
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldelor.freemusic2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldelor.freemusic2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldelor.freemusic2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldelor.freemusic2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the AudioCacheSaver receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name means the first save of any non-empty name is never
                // taken for a duplicate. The loader name below starts empty for the same reason.
                savingFileName = "";
            }
        }

        // Register the AudioCacheLoader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caldelor.freemusic2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            // The receivers are removed before the final save, so replies from that save or from
            // downloads still running find nothing listening.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName first means the final saveIfChanged cannot be skipped as a
            // duplicate of a save still in flight.
            savingFileName = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister the updater receiver.
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache only if it's changed
        saveIfChanged();

        // The listeners are detached because the map may stay reachable through the static
        // registry, and it must no longer call back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.callback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. SET_ITEM and START only get the service running.
        // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is empty, and
        // DOWNLOAD and DELETE act on a single FROM_URI.
        final String action = intent.getAction();

        if (action.equals("com.caldelor.freemusic2019.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.caldelor.freemusic2019.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.caldelor.freemusic2019.AudioCache.action.SAVE_CACHE")) {
            // Run the saver.
            String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // lastChangeTime is newer than lastSaveTime. startSaver still ignores an empty name,
            // so a request with no name and no current file does nothing.
            if (!intent.getBooleanExtra("com.caldelor.freemusic2019.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.caldelor.freemusic2019.AudioCache.action.LOAD_CACHE")) {
            // Run the loader. fileName may be null or empty.
            String fileName = intent.getStringExtra("com.caldelor.freemusic2019.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // startLoader skips a null or empty name and the name already loading.
            startLoader(fileName);
        } else if (action.equals("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD")) {
            // Start a new download, configured to save state and start playback.
            String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
            // An absent AUTOPLAY_INTENT comes back as null, and download() then leaves it out of
            // the downloader request.
            download(fromUri, intent.getBooleanExtra("com.caldelor.freemusic2019.extra.OVERWRITE", false), intent.getBooleanExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.caldelor.freemusic2019.AudioCache.action.DELETE")) {
            // Run the delete operation on a single download.
            String fromUri = intent.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Sent for each DOWNLOADED event that passes the receivers' checks, repeats included, with the
     * URI and the saved path.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.DOWNLOADED");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", fromUri);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(oIntent);
    }

    /**
     * Sent after a normal load is installed or a merge completes, naming the file that was loaded.
     */
    final void broadcastLoaded(String fileName) {
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.LOADED");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(oIntent);
    }

    final void broadcastCancelled(String fileName) {
        // Broadcast
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.CANCELLED");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(oIntent);
    }

    /**
     * Only the file name travels in the intent; the map is placed in the static registry under
     * that name just before. The name and the change time at this moment are recorded so the saver
     * receiver can match the reply and set lastSaveTime.
     */
    private void startSaver(String fileName, AudioCacheMap serialCache) {
        if (fileName != null && fileName.length() > 0 && serialCache != null) {
            // Ignore if it's already being saved.
            if (!fileName.equals(savingFileName)) {

                // Start the serializer task.
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(fileName, serialCache);
                saverIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingChangeTime = lastChangeTime;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorFor.
     */
    final void broadcastGenericError() {
        // Broadcast
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.ERROR");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(oIntent);
    }

    /**
     * Carries both the message under ERROR_MESSAGE and the subject under FILE. The delete paths
     * pass the URI as the subject.
     */
    final void broadcastErrorFor(String fileName, String error) {
        // Broadcast
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.ERROR");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE", error);

        // Send the file in the broadcast, for displays that don't have a controller
        // impl.
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(oIntent);
    }

    /**
     * Puts its first argument into FROM_URI and its second into TO_PATH. Both callers pass the URI
     * first and the path second.
     */
    final void broadcastDeleted(String path, String fileName) {
        // Broadcast
        Intent oIntent = new Intent();
        oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.DELETED");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", path);
        oIntent.putExtra("com.caldelor.freemusic2019.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(oIntent);
    }

    /**
     *  Load another cache file and merge it into the current one, unless it's
     *  known to be missing or is the current file.
     */
    public final void mergeCacheFile(String fileName) {
        // Merge loads go straight to startService, not through startLoader, so they neither set
        // nor check loadingFileName and can run alongside a normal load. The loader receiver
        // recognises their replies by MERGE_AND_DELETE.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Files flagged by markNotFound are skipped, such as one already merged and
                // deleted, or one whose merge load reported FILE_NOT_FOUND.
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }

            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.caldelor.freemusic2019.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String fileName) {
        // Choosing the same name returns at once. Moving from no file carries the live entries
        // into the new file's map. Otherwise the outgoing map is registered and saved under its
        // own name, then the new file's map is taken from the registry or loaded without merging.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // No need for refresh. Already using this cache.
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // With no current file, keep the current entries in the new cache.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentCache(fileName, true);
                    return;
                }

                // Save the current cache asynchronously.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // Load up from cache or create a new one.
            setCurrentCache(fileName, false);
        }
    }

    private boolean isDirty() {
        // The map is dirty when a change was stamped after the change time the last successful
        // save covered. Both times start at 0, so a fresh service is clean until its first change
        // or load.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Return a builder from the builder cache, or create a new one as
        // needed.
        if (notificationBuilder == null) {
            // Built once and reused for both the foreground notification and the progress updates.
            // setOnlyAlertOnce keeps repeated progress notifications from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveIfChanged() {
        // Saves the live map under currentFileName only when it is dirty. With no current file,
        // the empty name makes startSaver do nothing.
        if (isDirty()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * A registered map for fileName is adopted and rewired, with the live entries merged in when
     * asked. Otherwise a fresh map is made, seeded from the live one when asked, registered, and a
     * load from disk is started. currentFileName is set last in both cases.
     */
    private void setCurrentCache(String fileName, boolean mergeExisting) {
        // Look in the map for the cache with the item.
        AudioCacheMap found = AudioCacheService.getCacheMap(fileName);
        if (found == null) {
            // Didn't find a cache map. Use a new one.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.callback = statusListener;
            if (mergeExisting && (previous != null)) {
                cacheMap.mergeFrom(previous);
            }
            // Registering before the loader starts means getCacheMap returns this map for the name
            // until something else replaces the entry.
            AudioCacheService.putCacheMap(fileName, cacheMap);

            // Start the loader.
            startLoader(fileName);
        } else {
            // Found a cache with the file. Wire in the listener.
            found.deleteListener = mapListener;
            found.callback = statusListener;

            // Replace the existing map with the found map, merging in states as
            // needed.
            if (mergeExisting && (cacheMap != null) && (found != cacheMap)) {
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }

        currentFileName = fileName;
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * loadingFileName is set before startService. It is cleared by the loader receiver's matching
     * replies and by onDestroy, so repeated requests for the same name are dropped until then.
     */
    final void startLoader(String fileName) {
        // Ignore if it's already being loaded
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            // Start the loader task.
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.caldelor.freemusic2019.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            // Clear the name of the next loaded file if it's being loaded right now.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    final boolean isQueued(String fromUri) {
        // A null URI or no pending set gives false. Otherwise the set is scanned entry by entry
        // for an equal string.
        if (pendingDownloads != null && fromUri != null) {
            for (final String key : pendingDownloads) {
                if (key != null && key.equals(fromUri)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URI is already in flight, already on disk, or a new download was
     * started. Returns false when there is no map, the URI is empty, or CacheSettings forbids
     * downloading. A URI marked cached whose file has gone falls through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Ignore if it's already being downloaded.
        if (isQueued(fromUri)) return true;

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Skip if already complete
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Mark as ready and broadcast, using the path found.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    // Broadcast
                    Intent oIntent = new Intent();
                    oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    oIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", fromUri);
                    oIntent.putExtra("com.caldelor.freemusic2019.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(oIntent);

                    return true;
                }
            }

            // Only download if permitted.
            if (CacheSettings.canDownload()) {

                // Mark as queued
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists.
                File cacheDir = new File(cacheMap.getCacheDir());
                // The result of mkdirs is ignored. It returns false both on failure and when the
                // folder already exists.
                cacheDir.mkdirs();

                // Set the target path
                String path = cacheMap.newPath(fromUri);
                // The new path is stored in the map first, and the request's TO_PATH is read back
                // from the map.
                cacheMap.setPath(fromUri, path);

                // Launch the download.
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", autoplay);
                // Stamping currentFileName lets FileDownloaderReceiver tell whether later events
                // belong to the live map or to another file, whose copy is handed to
                // AudioCacheUpdater.
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.OVERWRITE", overwrite);

                // Support some MIME type exclusions.
                ArrayList<String> filtered = new ArrayList<String>();
                filtered.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.caldelor.freemusic2019.extra.UNACCEPTABLE_MIME_TYPES", filtered);

                // Update the active count.
                android.app.Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground and startService. Each terminal event
                // that passes the receivers' queued checks brings it back down, and the one that
                // reaches zero stops foreground.
                activeDownloads += 1;

                // Start foreground status.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloaderIntent);

                // Update the state of the active download list.
                addPending(fromUri);

                // Return true if a download is being started.
                return true;
            }
        }

        // We didn't launch it. Give up.
        return false;
    }

    /**
     * This setter and the two below forward to the live map and do nothing once onDestroy has
     * nulled it.
     */
    public final void setCachedFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final boolean downloadFile(String fromUri) {
        // Shorthand for a plain download: no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request, stamped with the time and
        // currentFileName. This method changes no state itself; the CANCELLED branch of
        // FileDownloaderReceiver updates the state and the counters.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);

            // Only cancel queued or active downloads.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Launch the cancellation request.
                Intent downloaderIntent = new Intent("com.caldelor.freemusic2019.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.caldelor.freemusic2019.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloaderIntent);
            }
        }
    }

    public final boolean deleteCached(final String fromUri) {
        // Just quit if any argument is no good.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !CacheSettings.canDownload() || !cacheMap.isCached(fromUri)) {
            return false;
        }

        // Get the current path and delete that asynchronously. State is changed
        // once the delete has been confirmed.
        final String path = cacheMap.getPath(fromUri);
        // An existing file is deleted in the background, and the map is updated only in the
        // callback. A missing file is marked uncached and READY at once. An empty stored path
        // returns true without any change.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Delete one file.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // On success the item becomes uncached and READY, so a later download()
                        // fetches it again. On failure an ERROR broadcast carries the formatted
                        // unable_to_delete_file message.
                        if (deleted) {
                            // Set state.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
                return true;
            } else {
                // The file is gone already.
                cacheMap.setCached(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    public final CacheItem getCacheItem(String fromUri) {
        // Without a map, CacheItem.empty() is returned instead of null. Likewise isTracked and
        // isCached give false and getPath gives an empty string.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        // Null or empty keys are ignored. A null map removes the key, which also matters because
        // ConcurrentHashMap rejects null values.
        if (key != null && key.length() > 0) {
            // Create the map if needed.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                // Put the map if it's not null, else remove the key.
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, a registry not yet created, or an absent entry.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     *  Capture status change events and broadcast.
     */

    private CacheHandle.CacheCallback statusListener = new CacheHandle.CacheCallback() {
        // Every state change from a map this service has wired up stamps lastChangeTime, which
        // makes isDirty true and leads to a save. It then sends STATUS_CHANGE with the state's
        // enum name and the file.
        @Override
        public final void onStateChanged(String fileName, CacheItem.CacheState status) {
            // Mark the time of the last change, to know whether a saved copy is dirty.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast
            Intent oIntent = new Intent();
            oIntent.setAction("com.caldelor.freemusic2019.AudioCache.broadcast.STATUS_CHANGE");
            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
            oIntent.putExtra("com.caldelor.freemusic2019.extra.STATUS", status.name());
            oIntent.putExtra("com.caldelor.freemusic2019.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(oIntent);

            // Propagate to any listener.
            if (listener != null) {
                listener.onStateChanged(fileName, status);
            }
        }
    };

    /**
     * Package-private and assigned in onCreate. Every broadcast helper and receiver registration
     * goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
}
