/*
 * Runs playlist load, expand and save requests one at a time on this IntentService's worker
 * thread, passing the result between requests and to other components through the static shared
 * playlist. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so readStatus and the is... helpers can poll progress from any context. Outcomes
 * are reported by local broadcasts, with errors carrying the status name. A cancel request is
 * caught in onStartCommand on the main thread, where it marks the current loader and expander
 * cancelled; the worker thread checks those marks after its long steps.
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

public class Radio251136_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it as their input.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can set its
     * state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so every later load or expand in this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all actions and broadcasts; receivers can get it through getActionPrefix and
     * append a suffix such as "broadcast.ERROR".
     */
    private static final String PACKAGE_PREFIX =
            "com.caldelor.freemusic2019.Radio251136.PlaylistManager.";
    // Extras use a prefix without the "Radio251136." part.
    private static final String EXTRA_PREFIX =
            "com.caldelor.freemusic2019.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String SHARED_PREFS_NAME =
            "com.caldelor.freemusic2019.Radio251136.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int before being widened to long; it is the
     * default maximum age for a load intent with no age extra.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    public Radio251136_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Radio251136_PlaylistManager");
    }

    /**
     * Writes the static field without locking; the expand branch copies it into a local once so a
     * concurrent write cannot change its input midway.
     */
    static void setCurrentPlaylist(Playlist sharedPlaylist) {
        Radio251136_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getCurrentPlaylist() { return sharedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in use while the status is SAVING is left running, so only a load is cut off
        // when the service is destroyed.
        if ( status != PlaylistStatus.SAVING && playlistStore != null ) {
            if ( playlistStore.isPending() || playlistStore.isRunning() )
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null ) {
            if ( expander.isRunning() || expander.isPending() )
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets the in-progress status
     * first so pollers see LOADING, EXPANDING or SAVING at once.
     */
    protected void onHandleIntent(Intent intent) {
        if ( intent == null )
            return;
        String callingAction = intent.getAction();
        if ( ACTION_LOAD.equals(callingAction) ) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An age of 0 or less turns off the staleness check in loadPlaylist; createLoadIntent
            // always passes 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if ( filename == null || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over any result: a playlist that finished loading is dropped if a
            // cancel arrived during the load.
            if ( cancelled ||
                    ( playlistStore != null && playlistStore.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() ) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here means loadPlaylist stopped early; its status, such as STALE, NOT_FOUND or
            // ERROR_LOADING, goes out in the not-loaded broadcast so receivers can tell the cases
            // apart.
            if ( loadedPlaylist != null ) {
                if ( loadedPlaylist != null ) {
                    Intent restoredBroadcastIntent = new Intent();
                    restoredBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    restoredBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before broadcasting, so receivers calling
                    // getCurrentPlaylist already get the loaded one.
                    sharedPlaylist = loadedPlaylist;
                    restoredBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    restoredBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(restoredBroadcastIntent);
                }
            }
            else {
                Intent notBroadcastIntent = new Intent();
                notBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                notBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notBroadcastIntent);
            }
        }

        else if ( ACTION_EXPAND.equals(callingAction) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the input stays fixed even if setCurrentPlaylist runs
            // during expansion.
            Playlist sourcePlaylist = sharedPlaylist;
            if ( sourcePlaylist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourcePlaylistId = sourcePlaylist.id;
            Playlist playlistToExpand = sourcePlaylist;
            // Each resource id falls back to 0 when its extra is missing; the four arrays are
            // passed to expand in files, titles, descriptions, track types order.
            int narrationFilesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int narrationTitlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test; savePlaylist then turns it into ERROR_SAVING
            // and an error broadcast.
            boolean saveAfterExpanding = false;
            if ( !"".equals(saveFilename) )
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // Checked before the expander is built, so a cancel that arrived earlier skips the
            // resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            else if ( playlistToExpand != null ) {
                Resources res = getResources();
                if ( res != null ) {
                    // Stored in the field before the long expand call, so a cancel on the main
                    // thread can reach it while it runs.
                    this.expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.name);
                    if ( this.expander != null ) {
                        String[] narrationFiles = res.getStringArray(narrationFilesResId);
                        String[] titles = res.getStringArray(narrationTitlesResId);
                        String[] descriptionHtmlStrings = res.getStringArray(descriptionsResId);
                        String[] isCoverTrackStrings = res.getStringArray(trackTypesResId);
                        // The expander constructor takes only id and name, so the remaining
                        // metadata is copied here to keep it on the expanded playlist.
                        expander.description = playlistToExpand.description;
                        expander.category = playlistToExpand.category;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.language = playlistToExpand.language;
                        expandedPlaylist = expander.expand(narrationFiles, titles, descriptionHtmlStrings, isCoverTrackStrings).build();
                    }
                }
            }
            // A cancel during expand discards the built playlist and reports CANCELLED_EXPANDING
            // with the source id.
            if ( expander != null && expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if ( expandedPlaylist != null ) {
                // EXPANDED is recorded before AudioService, the shared field and receivers see the
                // result; if a save follows, the final stored status becomes SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before the shared one is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if ( expandedPlaylist != null ) {
                    Intent expandedPlaylistBroadcastIntent = new Intent();
                    expandedPlaylistBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    expandedPlaylistBroadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedPlaylistBroadcastIntent);
                }
                if ( saveAfterExpanding )
                    savePlaylist(expandedPlaylist, saveFilename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        }

        else if ( ACTION_SAVE.equals(callingAction) ) {
            // Saves whatever the shared field holds now; a null playlist or missing filename ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        }

        else if ( ACTION_CANCEL.equals(callingAction) ) {
            // Unnecessary: handled by onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request instead of waiting in the queue behind
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent == null )
            return super.onStartCommand(intent, flags, startId);
        String callingAction = intent.getAction();
        if (ACTION_CANCEL.equals(callingAction)) {
            cancelled = true;
            if ( playlistStore != null )
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if ( expander != null )
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent reaches its empty branch and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 disables the age check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio251136_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status
     * records which for all but cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so a cancel or onDestroy can mark this loader while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if ( !playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, which exceeds the limit, so the file is STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also stale.
                    long ageInMillisecs = currentTimeMillis - playlistStore.timestamp;
                    if ( maxAgeMillisecs > 0 &&
                            ( ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs ) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set and AudioService told before onHandleIntent replaces the shared
                    // playlist and broadcasts it.
                    loadedPlaylist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if ( playlistStore.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Shared by the save action and save-after-expand; it reports success with a saved broadcast
     * carrying the filename, and failure through broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader wrapping this playlist, which is the one onDestroy
        // leaves alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if ( playlistStore == null )
            return;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call from another component right
     * after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if ( sharedPreferencesEditor != null ) {
                sharedPreferencesEditor.putString(KEY_STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the constant whose name was last
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            if ( sharedPreferences.contains(KEY_STATUS) ) {
                String statusName = sharedPreferences.getString(KEY_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when not
     * null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Radio251136_PlaylistManager.EXTRA_STATUS, status.name());
        if ( filename != null )
            errorIntent.putExtra(Radio251136_PlaylistManager.EXTRA_FILENAME, filename);
        if ( playlistId != null )
            errorIntent.putExtra(Radio251136_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets receivers build intent filters for these actions and broadcasts without access to the
     * private constants.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
}
