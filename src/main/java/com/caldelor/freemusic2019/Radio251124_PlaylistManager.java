/*
 * Handles load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying a filename, a playlist id or a
 * status name. Progress is tracked by setStatus, which writes a volatile field and private shared
 * preferences, so other components can query it through readStatus and the is… helpers. A load
 * reads a named playlist through Playlist.PlaylistLoader, rejects it if it is older than a maximum
 * age, and publishes it as the static current playlist. An expand builds a new playlist from the
 * current one plus string-array resources and can then save it, while a save writes the current
 * playlist. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * running loader or expander.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio251124_PlaylistManager extends IntentService {

    /**
     * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those broadcasts are sent. It is volatile because
     * onDestroy reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared prefix of every action and broadcast name, so receivers must register for the full
     * prefixed strings.
     */
    public static String getActionPrefix() {
        return "com.caldelor.freemusic2019.Radio251124.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Has the same key string as EXTRA_FILENAME, so the request filename and the broadcast
     * filename travel under one extra name.
     */
    private static final String EXTRA_PARAM = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";            // Playlist filename
    /**
     * These four extras hold resource ids of string arrays read by the expand action; a missing
     * one reads as 0.
     */
    private static final String EXTRA_FILES = "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES = "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES = "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Milliseconds; a value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * All results go through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";

    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; it is replaced after each successful load
     * or expand and read by expand and save.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251124_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM, filename);
        // Max age 0 turns off the staleness check for loads started through this intent; an intent
        // without the extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Radio251124_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Radio251124_PlaylistManager");
    }

    /**
     * Returns null on cancellation, loader failure, stale data, missing file or IO error. All but
     * cancellation set a status here (failure sets ERROR_LOADING); on cancellation the caller's
     * LOADING is left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // exceeds maxAge and the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure is recorded here, before the early return; a cancellation returns
                // without a status.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long age = now - loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale when a
                // limit is set.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent checks for cancellation and before
                // the loaded broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a running
     * service; a value left by an earlier run is returned as is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.caldelor.freemusic2019.Radio251124.PlaylistManager",
                        Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored string must be the exact name of a
        // PlaylistStatus constant or valueOf throws IllegalArgumentException.
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as an empty current playlist on the save action, or a null or
        // empty filename ends in ERROR_SAVING and an error broadcast without a filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing; onDestroy leaves it uncancelled while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure happened, which is why every caller sets
        // the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value. The
     * preferences name must match the one in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
                getSharedPreferences("com.caldelor.freemusic2019.Radio251124.PlaylistManager",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left to finish writing; otherwise a pending or running
        // loader is marked CANCELLED directly, and an active expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; intents with any other action, cancel
        // included, reach no branch and do nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true from the first
                // moment.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves LOADING in place on cancellation, so this check replaces it
                // with CANCELLED_LOADING before any result is broadcast.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        notification.putExtra(EXTRA_FILENAME, filename);
                        notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notification);
                    }
                } else {
                    final Intent notification = new Intent();
                    notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    notification.putExtra(EXTRA_STATUS, status.name());
                    notification.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notification);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so later changes to it do not affect this
                // expansion.
                final Playlist src = lastPlaylist;
                if (src != null) {
                    final String srcPlaylistId = src.id;
                    Playlist dst = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and name and copies its
                            // description, tags, category and image URL; the four arrays are then
                            // expanded into a new playlist by build.
                            expander = new Playlist.PlaylistExpander(src.id, src.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = src.description;
                                expander.tags = src.tags;
                                expander.category = src.category;
                                expander.imageUrl = src.imageUrl;
                                dst = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so a playlist built before the cancel arrived
                    // is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (dst != null) {
                        // Order: status EXPANDED, AudioService notified, current playlist replaced
                        // and broadcast, then an optional save that moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(dst);
                        if (dst != null) {
                            final Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(dst);
                            notification.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(dst, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is at this moment; savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist src = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM);
                savePlaylist(src, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
        // can reach a load or expand that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is raised first so the worker's checks after loading and before
                // expanding see it; stopSelf then leads to onDestroy, which cancels any work left.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
