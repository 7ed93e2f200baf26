/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file through PlaylistLoader. EXPAND merges string-array resources into the current
 * playlist through PlaylistExpander and can then save it, and SAVE writes the current playlist to
 * a named file. Each step records a PlaylistStatus both in a field and in a private preferences
 * file, so the static helpers can read it from any ContextWrapper without a running instance. The
 * playlist that LOAD or EXPAND produces is kept in a static field that EXPAND and SAVE read,
 * results go out as local broadcasts, and CANCEL is acted on in onStartCommand so that it can
 * reach a job already running.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.caldelor.freemusic2019.Playlist.PlaylistExpander;
import com.caldelor.freemusic2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService calls onStartCommand on the main thread for each start, then onHandleIntent for
 * each queued intent in order on a single worker thread.
 */
public class Radio251135_PlaylistManager extends IntentService {
    /**
     * The preferences file is KEY_PREFIX + "PlaylistManager"; getActionPrefix() returns the same name
     * with a trailing dot.
     */
    private static final String KEY_PREFIX =
        "com.caldelor.freemusic2019.Radio251135.";

    /**
     * Reads EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE; all action and broadcast names here
     * begin with the string that getActionPrefix() returns.
     */
    private static final String ACTION_LOAD =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.SAVE";
    /**
     * Needs no extras: onStartCommand acts on it at once, and onHandleIntent does nothing with it
     * when it later comes off the queue.
     */
    private static final String ACTION_CANCEL =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.CANCEL";
    /**
     * This action performs both expand and save actions in sequence if
     * and only if the save action was successfully requested (the request
     * involving a non empty file name). Always be sure to set the
     * SAVE_AFTER_EXPANDING extra accordingly. A resource ID extra must
     * be set for each resource containing expansion data (files, titles,
     * descriptions and tracks).
     */
    private static final String ACTION_EXPAND =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.EXPAND";

    // broadcasts:
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, which holds the reason, plus EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing step knows
     * them.
     */
    private static final String BROADCAST_ERROR =
        "com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. A value of 0 or less skips the age check, and a LOAD without this extra uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE =
        "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCR_RES_ID =
        "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance, which stops once its queue is empty. Set by
     * LOAD, EXPAND and setCurrentPlaylist; read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onDestroy. broadcastError
     * reports this value, so it must be set before an error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so CANCEL and onDestroy act on whichever loader was
     * created last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so after a CANCEL any later LOAD or EXPAND
     * this instance handles that gets past its input checks ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before onStartCommand and onHandleIntent, so every
     * broadcast can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio251135_PlaylistManager() {
        super(Radio251135_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileNameInAssets) {
        return new Intent(ACTION_LOAD, null, context, Radio251135_PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, fileNameInAssets)
            .putExtra(EXTRA_MAX_AGE, (long) 0);
    }

    /**
     * Returns null when the data is stale, missing or unreadable, or when the loader stops on
     * cancel or error. An error sets ERROR_LOADING; on cancel the status is left as the caller
     * set it (LOADING).
     */
    private Playlist loadPlaylist(final String fileNameInAssets, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the age is counted from when the request started rather
                // than from when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, fileNameInAssets);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillis > 0) {
                        // Example: with a max age of one day (86,400,000 ms) and a timestamp
                        // 90,000,000 ms before now, the age exceeds the limit and the result is
                        // STALE.
                        final long age = now - loader.timestamp;

                        // A negative age means the stored timestamp is later than now; that is
                        // treated as stale too.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Otherwise the second catch would take it and report ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by setStatus in any instance. The value lasts after the
     * service stops, and a file without the key gives UNKNOWN. valueOf expects an enum constant
     * name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
            contextWrapper.getSharedPreferences(KEY_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf
                (preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the dot-terminated name that the action and broadcast strings above begin with.
     */
    public static String getActionPrefix() {
        return KEY_PREFIX + "PlaylistManager.";
    }

    /**
     * Supplies the playlist that a following EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio251135_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileNameInInternalStorage) {
        // Both SAVE and EXPAND with saving route through here. ERROR_SAVING is set before
        // broadcastError so that the error carries it; a null name is simply left out of the
        // extras.
        if (playlist == null || fileNameInInternalStorage == null ||
            "".equals(fileNameInInternalStorage)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameInInternalStorage, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a CANCEL now targets this save. onDestroy leaves it alone
        // while the status is SAVING.
        loader = new PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileNameInInternalStorage);

            // SAVED is committed before the broadcast, so a receiver calling readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent()
                .setAction(BROADCAST_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileNameInInternalStorage);

            broadcastManager.sendBroadcast(intent);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameInInternalStorage, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus returns the new value as soon as this method
     * returns. The field copy is what broadcastError and onDestroy read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences preferences =
            getSharedPreferences(KEY_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error carries the current status field, so callers set the failing status first.
     */
    private void broadcastError(String fileNameInInternalStorage, String playlistId) {
        Intent intent = new Intent()
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_STATUS, status.name());

        if (fileNameInInternalStorage != null) {
            intent.putExtra(EXTRA_FILENAME, fileNameInInternalStorage);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not an instance, so they answer even when no service
     * is running.
     */
    static boolean isExpanding(ContextWrapper stickyContext) {
        return readStatus(stickyContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper stickyContext) {
        final PlaylistStatus status = readStatus(stickyContext);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper stickyContext) {
        final PlaylistStatus status = readStatus(stickyContext);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before reading starts, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            Playlist loadedPlaylist = null;
            String fileNameInInternalStorage = intent.getStringExtra(EXTRA_FILENAME);

            // createLoadIntent always puts 0 here; only intents without the extra get the one-day
            // default.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

            if (fileNameInInternalStorage != null &&
                !"".equals(fileNameInInternalStorage)) {
                loadedPlaylist = loadPlaylist(fileNameInInternalStorage, maxAgeMillis);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileNameInInternalStorage, null);

                return;
            }

            // A CANCEL that arrives during load() flags the loader and makes loadPlaylist return
            // null without changing the status. This check turns that outcome into
            // CANCELLED_LOADING rather than a NOT_LOADED broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileNameInInternalStorage, null);

                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent()
                        .setAction(BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT);

                    // kept for getCurrentPlaylist():
                    Radio251135_PlaylistManager.loadedPlaylist = loadedPlaylist;

                    broadcast
                        .putExtra(EXTRA_FILENAME, fileNameInInternalStorage)
                        .putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                final Intent broadcast = new Intent()
                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, status.name())
                    .putExtra(EXTRA_FILENAME, fileNameInInternalStorage);

                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Set first, so the isExpanding helpers report true during the whole job, including
            // any save that follows.
            setStatus(PlaylistStatus.EXPANDING);

            // If no LOAD, EXPAND or setCurrentPlaylist has stored a playlist, this is null and the
            // job ends in ERROR_EXPANDING with no playlist id.
            Playlist playlist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String fileNameInInternalStorage = null; // used for saving after expanding (optional)
            String playlistId = null;
            boolean saveAfterExpanding = false;

            if (playlist != null) {
                playlistId = playlist.id;

                // Each id must name a string-array resource. getStringArray throws
                // Resources.NotFoundException for an id that does not, including the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCR_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileNameInInternalStorage = intent.getStringExtra(EXTRA_FILENAME);

                // Example: with the flag true and no filename extra, the name is null.
                // !"".equals(null) is true, so saving is attempted, and savePlaylist then ends in
                // ERROR_SAVING.
                saveAfterExpanding =
                    !"".equals(fileNameInInternalStorage) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a CANCEL that came in earlier skips
                // the whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descr = resources.getStringArray(descrResId);
                            final String[] types = resources.getStringArray(trackTypesResId);

                            // carry over the data already in the playlist:
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;

                            // expand the pieces of data provided by the intent extras:
                            expandedPlaylist = expander
                                .expand(files, titles, descr, types)
                                .build();
                        }
                    }
                }

                // Catches a cancel that onStartCommand or onDestroy delivered to the expander
                // while expand() ran; the partial result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent()
                        .setAction(BROADCAST_PLAYLIST_EXPANDED)
                        .addCategory(Intent.CATEGORY_DEFAULT);

                    // kept for getCurrentPlaylist():
                    Radio251135_PlaylistManager.loadedPlaylist = expandedPlaylist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // The status then moves from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
                // Receivers get the EXPANDED broadcast before the save result.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileNameInInternalStorage);
                }
            }
            else {
                // Reached when there was no current playlist or when the expander produced
                // nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load, expansion or setCurrentPlaylist stored; null ends in
            // ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            // A null or empty name makes savePlaylist fail with ERROR_SAVING.
            final String fileNameInInternalStorage = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileNameInInternalStorage);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is why CANCEL can interrupt a job
     * that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker thread at its cancel checks in the LOAD and EXPAND branches.
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running, with the save exception noted there.
                stopSelf();
            }
        }

        // super queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
