/*
 * Runs playlist load, expand and save commands on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a saved playlist by key,
 * rejects it as STALE when it is older than a maximum age, and publishes it as the static current
 * playlist. An expand builds a fuller playlist from that current one plus four string-array
 * resources and may then save it; a save writes the current playlist under a key. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, which other components
 * poll through the static helpers. A CANCEL intent is caught in onStartCommand, flags the running
 * loader or expander, and stops the service.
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

public class Radio251129_PlaylistManager extends IntentService {

    /**
     * These three are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    //******************************************************************************************
    //	Constructor.
    //******************************************************************************************
    public Radio251129_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Radio251129_PlaylistManager");
    }

    /**
     * Broadcast and action names are built from this prefix; onHandleIntent compares against the
     * same action names written out in full.
     */
    public static String getActionPrefix() {
        return "com.caldelor.freemusic2019.Radio251129.PlaylistManager.";
    }

    //******************************************************************************************
    //	Load/save/expand playlists.
    //******************************************************************************************

    static Intent createLoadIntent(Context context, String key) {
        // The intent carries a max age of 0, which skips the staleness check; an intent without
        // that extra gets the one-day default in onHandleIntent instead.
        Intent intent = new Intent(
                Radio251129_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio251129_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME", key);
        intent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an IO error.
     * Only a complete load sets FRESH, notifies AudioService and returns the playlist. The local
     * status declared below shadows the field, and setStatus is what updates the field.
     */
    private Playlist loadPlaylist(String key, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before load so that the time spent loading does not count toward the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                loader.load(this, key);
                // A cancelled loader returns here without changing the status; a failed one ends
                // as ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                if (maxAge > 0) {
                    // Age is measured from when the load started. For example, with maxAge
                    // 86400000 and the playlist saved 90000000 ms earlier, age exceeds maxAge and the
                    // result is STALE.
                    long age = startTime - loader.timestamp;
                    // A negative age means the saved time is later than the start time; it is
                    // treated as stale as well.
                    if (age < 0 || age > maxAge) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;
                    }
                }
                // Reading only after the timestamp check means a stale playlist is never read.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass; a missing file therefore reports NOT_FOUND rather than
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes. It gives UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // The stored string is an enum name written by setStatus, which valueOf turns back
                // into the constant.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251129_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers test whether a load or an expand is under way without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251129_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Same check as above, for a save or an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251129_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) { Radio251129_PlaylistManager.currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return Radio251129_PlaylistManager.currentPlaylist; }

    /**
     * A null playlist, or a null or empty key, is rejected with ERROR_SAVING and an error
     * broadcast before any loader is made. A good save ends as SAVED with a PLAYLIST_SAVED
     * broadcast that carries the key.
     */
    private void savePlaylist(Playlist playlist, String key) {
        if (playlist == null || key == null || "".equals(key)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(key, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets CANCEL reach the saving loader; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, key);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(key, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(Radio251129_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    //******************************************************************************************
    //	Create/destroy.
    //******************************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load in progress has its loader marked cancelled here; while the status is SAVING
        // the loader is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    //******************************************************************************************
    //	Command handling.
    //******************************************************************************************

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; an intent with no action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager.action.LOAD").equals(action)) {
                    //
                    // Load playlist from local file and cancel if stale (unless maxAge <= 0).
                    //
                    setStatus(PlaylistStatus.LOADING);
                    String key = intent.getStringExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME");
                    // Default maximum age: one day.
                    long maxAge = intent.getLongExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                    if (key != null && !"".equals(key)) {
                        Playlist playlist = loadPlaylist(key, maxAge);
                        // Checked after the load returns, so a CANCEL that arrived during loading
                        // replaces the status set by loadPlaylist with CANCELLED_LOADING, and
                        // neither the loaded nor the not-loaded broadcast is sent.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(key, null);
                            return;
                        }
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(Radio251129_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only on a successful load, so later
                                // EXPAND and SAVE commands act on it.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME", key);
                                loadedIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // At this point the status field holds what loadPlaylist set (STALE,
                            // NOT_FOUND or ERROR_LOADING), and it goes out as the STATUS extra.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Radio251129_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME", key);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Reached when the key is missing or empty.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(key, null);
                    }
                } else if (("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager.action.EXPAND").equals(action)) {
                    //
                    // Expand playlist and optionally save it locally.
                    //
                    setStatus(PlaylistStatus.EXPANDING);
                    // An expand needs a playlist from an earlier load or from setCurrentPlaylist.
                    if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // The id is captured before the current playlist may be replaced, so error
                    // broadcasts name the playlist that was being expanded.
                    String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four resource ids defaults to 0 when its extra is absent.
                    int idsResId = intent.getIntExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String key = intent.getStringExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the key is not empty. A null key still
                    // passes here, and savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(key) && intent.getBooleanExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that came before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(idsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its four paths from the current playlist
                                // before expand runs.
                                expander.filesPath = currentPlaylist.filesPath;
                                expander.descriptionsPath = currentPlaylist.descriptionsPath;
                                expander.titlesPath = currentPlaylist.titlesPath;
                                expander.trackTypesPath = currentPlaylist.trackTypesPath;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced, so a partly built
                    // playlist is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // currentPlaylist is swapped to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Radio251129_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, key);
                        }
                    } else {
                        // The expand produced no playlist, for example because the resources could
                        // not be obtained.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else if (("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager.action.SAVE").equals(action)) {
                    //
                    // Save current playlist to local file.
                    //
                    setStatus(PlaylistStatus.SAVING);
                    String key = intent.getStringExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME");
                    // Saves the static current playlist; if none is set, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, key);
                } else if (("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager.action.CANCEL").equals(action)) {
                    //
                    // Cancelling is handled in onStartCommand.
                    //
                }
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be inside onHandleIntent, so the flags
     * set here are what the worker checks. The super call still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager.action.CANCEL").equals(action)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf(); // Will also cancel any expanding onHandleIntent, as the onDestroy will also be called.
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //******************************************************************************************
    //	Internal handlers.
    //******************************************************************************************

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcastError call right after setStatus sends the new
        // name. commit writes synchronously, so readStatus sees the value as soon as this returns.
        status = newStatus;
        SharedPreferences settings = this.getSharedPreferences("com.caldelor.freemusic2019.Radio251129." + "PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The key and the playlist id are added only when not null. The status is always taken from
     * the field, so callers call setStatus before this.
     */
    private void broadcastError(String key, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio251129_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.STATUS", status.name());
        if (key != null) {
            errorIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.FILENAME", key);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.caldelor.freemusic2019." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
