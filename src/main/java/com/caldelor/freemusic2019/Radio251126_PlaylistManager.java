package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Radio251126_PlaylistManager extends IntentService {

    /**
     * Keep track of the current/most recent playlist
     */
    private static Playlist currentPlaylist;

    // ------------------------------------------------------------------------
    // ---------- LOAD PLAYLIST ----------
    // ------------------------------------------------------------------------

    /**
     * Action: Load playlist
     */
    public static final String ACTION_LOAD = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.LOAD";

    /**
     * Extra for LOAD: filename
     */
    public static final String EXTRA_FILENAME = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast after successfully loading playlist
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast after unsuccessfully loading playlist
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * -- For use with LOAD
     * Maximum age allowed for a local playlist, in milliseconds. 0 or less
     * accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * -- For use with EXPAND
     * Save the playlist to EXTRA_FILENAME after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * @param context
     * @param fileName
     * @return An intent to start this service to load a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component targets this service, and the action selects the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would fall
        // back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return The playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist pl = null;
        // The loader is kept in a volatile field so that onStartCommand and onDestroy, on the main
        // thread, can mark it cancelled while it runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (loader != null) {
            try {
                // The age is measured from this moment. Example: timestamp 3,600,000 ms
                // before now with a limit of 86,400,000 gives an age of one hour, which is
                // accepted.
                long now = System.currentTimeMillis(); // Save start time
                loader.load(this, fileName);
                // A cancelled load leaves pl null and does not call setStatus. A failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less accepts any age. A negative age, meaning timestamp
                    // is later than now, is treated as stale.
                    if (maxAgeMillisecs <= 0 || // If 0 or less, get any age
                            (age >= 0 && age <= maxAgeMillisecs)) {
                        pl = loader.readPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    } else { // Too old
                        // A stale playlist is never built, and null is returned with status STALE.
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so that receivers can tell it apart from
                // other read errors through EXTRA_STATUS.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return pl;
    }

    // ------------------------------------------------------------------------
    // ---------- STATUS ----------
    // ------------------------------------------------------------------------
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Prefix for storing playlist data
     */
    private static final String PREFIX = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.";

    /**
     * Name of the shared preferences holding the status
     */
    private static final String PREFS_NAME = "com.caldelor.freemusic2019.Radio251126.PlaylistManager";

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Status key
     */
    public static final String STATUS = "STATUS";

    /**
     * @param context
     * @return The status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in preferences, so other components can read it, and it keeps the last
        // value written even after the service has stopped.
        SharedPreferences sp = context.getSharedPreferences(
                Radio251126_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // EXPAND and SAVE act on this playlist, so it must be set, by a load or here, before those
        // actions are sent.
        currentPlaylist = playlist;
    }

    // ------------------------------------------------------------------------
    // ---------- SAVE PLAYLIST TO DISK ----------
    // ------------------------------------------------------------------------

    /**
     * Broadcast after successfully saving playlist
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action: save the current playlist to EXTRA_FILENAME
     */
    public static final String ACTION_SAVE = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.SAVE";

    /**
     * @param pl
     * @param fileName
     */
    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING
        // with an error broadcast.
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets cancel and onDestroy reach the save in progress.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast saved filename
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_SAVED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_FILENAME, fileName);
                // This is sent only when save returned without an exception.
                broadcaster.sendBroadcast(response);
                return; // SUCCESS
            } catch (IOException e) {
                e.printStackTrace();
                // FALL THROUGH TO ERROR
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here. In that case broadcastError leaves out the filename extra.
        broadcastError(fileName, null);
    }

    /**
     * @param context
     * @return True if the playlist is expanding in a background thread (based
     * on status)
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return True if the playlist is loading or expanding in a background
     * thread (based on status).
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // This is based on the persisted status, not on a running thread, so a status left over
        // from a stopped service still counts.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return True if the playlist is saving or expanding in a background
     * thread (based on status).
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    // --------- CANCEL LOAD ----------
    // ------------------------------------------------------------------------
    private volatile boolean cancelled;

    /**
     * Action: cancel loading or expanding in progress
     */
    public static final String ACTION_CANCEL = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.CANCEL";

    /**
     * Cancels loading or expanding in progress when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone, so a save is never cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING && loader != null && //
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is expanding or building.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Radio251126_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio251126_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // Every outcome ends in a broadcast, so the broadcaster must be set before any intent is
        // handled.
        super.onCreate();
        // Prepare to send broadcasts
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handle actions.
     *
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread. CANCEL is acted on in
        // onStartCommand, because here it would wait behind the work it is meant to stop.
        if (intent != null) {
            String fileName;
            String action = intent.getAction();
            Playlist pl = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always passes 0.
                long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // One day in ms
                // A null or empty file name fails before any loader is created.
                if (fileName != null && !"".equals(fileName)) { // No default
                    pl = loadPlaylist(fileName, maxSecs);
                } else { // Error: no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return; // FAIL
                }
                // Cancellation is checked after loading. A playlist that was built but cancelled
                // is dropped, and currentPlaylist keeps its previous value. The cancelled flag is
                // only ever set to true, so every later LOAD or EXPAND in this instance reports
                // cancellation.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (pl != null) {
                        if (pl != null) {
                            // Broadcast loaded playlist ID
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful, uncancelled load.
                            currentPlaylist = pl; // not null
                            response.putExtra(EXTRA_FILENAME, fileName);
                            response.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(response);
                        }
                    } else { // Loading failed or playlist too old
                        // Broadcast failed
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, depending on how
                        // loadPlaylist ended.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(response);
                    }
                } else { // Built, but cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so it needs an earlier load or
                // setCurrentPlaylist.
                pl = currentPlaylist;
                String playlistId = null;
                // Get validated resources from intent
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                fileName = null;
                boolean saveAfterExpand = false;
                if (pl != null) { // Should be unless UI thread wiped it
                    playlistId = pl.id;
                    // A missing resource extra gives 0, which is never a valid resource ID, so
                    // getStringArray below throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else { // playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // FAIL
                }
                // New Playlist expanded into
                Playlist expanded;
                // A cancel that arrives before expanding starts skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    expanded = null;
                    return; // CANCELLED
                } else {
                    if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs so that a
                            // cancel can reach it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = pl.title;
                                expander.description = pl.description;
                                expander.subtitle = pl.subtitle;
                                expander.version = pl.version;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }
                // This is checked after expanding. A playlist that was built but cancelled is
                // dropped, and currentPlaylist is left unchanged.
                if (expander == null || !expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Broadcast expanded playlist ID
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Setting this before saving means a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = expanded; // not null
                            response.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(response);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, fileName);
                        }
                    } else { // Expanding cancelled or failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Built, but cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Use fileName since caller may be selecting new filename
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded, currentPlaylist is null and the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Handle Cancel actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, so these flags reach
                // work already running on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // Only if we were sent a msg
            }
        } // else ignore if empty
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * broadcastError reports this field, so setStatus must be called before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    private void broadcastError(String fileName, String playlistId) {
        // Not loaded, saved, or expanded
        Intent response = new Intent();
        response.setAction(BROADCAST_MANAGER_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            response.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(response);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus in other components sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(STATUS, playlistStatus.name());
                edit.commit(); // Save to disk
            }
        }
    }

    // ------------------------------------------------------------------------
    // ---------- LOADING, MISSING TRACKS, AND SAVING PLAYLIST AFTER CHECKING
    // ----------
    // ------------------------------------------------------------------------
    public static final String EXTRA_FILES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_EXPAND = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.EXPAND";

    // ---------- CHECK CURRENT PLAYLIST ----------

    /**
     * After expanding playlist
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * After any unsuccessful load, save, or expand operation.
     */
    public static final String BROADCAST_MANAGER_ERROR = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";

    /**
     * Playlist ID extra in the loaded, expanded and error broadcasts
     */
    public static final String EXTRA_PLAYLIST_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * @return The current playlist, or null if none has been loaded, expanded
     * or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
