/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by local broadcast. Progress is kept as a PlaylistStatus, both in a field and in
 * private SharedPreferences, so the static helpers can read it from other components. LOAD reads a
 * file through PlaylistLoader, checks its age and stores the result as the static current
 * playlist. EXPAND builds a larger playlist from that current playlist plus four string-array
 * resources and can chain a save; SAVE writes the current playlist, so both need a prior
 * successful LOAD. CANCEL is handled on the main thread in onStartCommand by flagging the live
 * loader and expander, and onHandleIntent checks those flags after the work returns.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.caldelor.freemusic2019.Playlist.PlaylistExpander;
import com.caldelor.freemusic2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio251131_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance while the process lives; LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander; 	
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(Actions.LOAD, null, context, Radio251131_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, (long) 0);		
		return intent;
	}
	
	public Radio251131_PlaylistManager() {
	    super("Radio251131_PlaylistManager");
	}
	
	/**
	 * Loads the playlist stored on the device associated with the specified filename.
	 * If maxAgeMillisecs > 0, will verify that playlist is still fresh (not stale);
	 * that is, will make sure that it was retrieved within the past maxAgeMillisecs milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
	    loader = new PlaylistLoader();
	    if (loader != null) {
	        try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status here, so the stored status stays LOADING until
                // onHandleIntent reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000, a timestamp two days old gives an
                    // age of 172800000, which is STALE; a timestamp later than the clock gives a
                    // negative age and is also treated as STALE.
                    long ageMillisecs = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0  || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }          
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist as current
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);	            
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);                
            }
            catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                
            }
	    }
        // Null comes back for stale, failed, cancelled or missing files, and the status written
        // above tells these cases apart.
        return playlist;
	}

    /**
     * UNKNOWN is returned when the key was never written; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preference = context.getSharedPreferences(
            Constants.PREFERENCES_NAME, Context.MODE_PRIVATE); 
        if (preference != null && preference.contains(Constants.PREFERENCE_NAME_STATUS)) {
            String statusName = preference.getString(Constants.PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }   
    
    /**
     * Other components can poll this because setStatus commits before returning.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
    }
    
    public static String getActionPrefix() {
    	return Constants.PREFIX_PLAYLIST_MANAGER;
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}    
 
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; an IOException
	 * from the save falls through to the same path, while success returns before it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
	        loader = new PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(Extras.FILENAME, filename);
	            // The SAVED broadcast carries only the filename, not the playlist id.
	            broadcastManager.sendBroadcast(intent);                
	            
	            return;
	        }
	        catch (IOException io) {
	            io.printStackTrace();
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	     
	}	
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
	    this.status = status;
	    SharedPreferences preference = getSharedPreferences(
	           Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preference != null) {
	        SharedPreferences.Editor edit = preference.edit();
            if (edit != null) {
                edit.putString(Constants.PREFERENCE_NAME_STATUS, status.name());
                edit.commit();
            }// end if edit not null
	    }// end if preference not null
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus with the failure
	 * reason before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);        
        broadcastManager.sendBroadcast(intent);	    
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
         PlaylistStatus status = readStatus(context);      
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();  
        // savePlaylist, broadcastError and onHandleIntent all send through this manager, and
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {	        
	   // While the status is SAVING the loader is left untouched, so a save in progress is not
	   // flagged as cancelled; the expander is cancelled either way.
	   if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
              loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }	   
        super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (Actions.LOAD.equals(action)) {
	            // LOADING is written before validating the filename, so an empty name still moves
	            // the status from LOADING to ERROR_LOADING.
	            setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(Extras.FILENAME);
	            // A missing extra gives a one-day limit; createLoadIntent always sets 0 instead.
	            long maxAgeMilliSeconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, Constants.ONE_DAY_MILLISECS);
	            Playlist playlist = null; 
	            if (filename != null && !"".equals(filename)) {    
	                playlist = loadPlaylist(filename, maxAgeMilliSeconds);
	            }
	            else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            // The cancel checks run after loadPlaylist returns, so a CANCEL that arrives
	            // mid-load is reported here as CANCELLED_LOADING even though loadPlaylist left the
	            // status at LOADING.
	            final boolean loaderCanceled = loader != null && loader.isCancelled();
	            final boolean expanderCanceled = expander != null && expander.isCancelled(); 
	            if (cancelled || loaderCanceled || expanderCanceled) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);  	                    
	                return;  	            
	            }            
	            if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(Extras.FILENAME, filename);
                        broadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
	            }
	            else {
	                Intent broadcast = new Intent();
	                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
	                broadcast.putExtra(Extras.STATUS, status.name());
	                broadcast.putExtra(Extras.FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcast);
	            }	            
	        }// end intent action for load
	        else if (Actions.EXPAND.equals(action)) {
	            // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with
	            // none it fails at once with ERROR_EXPANDING.
	            setStatus(PlaylistStatus.EXPANDING);
	            boolean savePlaylist = false;
	            Playlist playlist = getCurrentPlaylist();
	            if (playlist == null) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            String playlistId = playlist.id;
	            Playlist expandedPlaylist = null;
	            // Missing resource ids default to 0, and getStringArray(0) throws
	            // Resources.NotFoundException, so all four extras must be supplied.
	            int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
	            int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
	            int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
	            int typesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(Extras.FILENAME);
	            // A null filename passes this test and keeps the save flag, and savePlaylist then
	            // fails with ERROR_SAVING; an empty filename disables saving.
	            if (!"".equals(filename)) {
	                savePlaylist = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
	            }	            
	            
	            // The cancelled flag is set only to true and never reset, so once CANCEL reaches
	            // this instance every later EXPAND ends here and every later LOAD reports
	            // CANCELLED_LOADING.
	            if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);                    
                    return;
	            }
	            else if (playlist != null) {	                
	                Resources resources = getResources();
	                if (resources != null) {
	                    // The expander starts from the current playlist's id and name, and the
	                    // lines below copy its description, category, author and cover image, so
	                    // the expanded playlist keeps the same identity.
	                    expander = new PlaylistExpander(playlist.id, playlist.name);
	                    if (expander != null) {
	                        String[] files = resources.getStringArray(filesId);
	                        String[] titles = resources.getStringArray(titlesId);
	                        String[] descriptions = resources.getStringArray(descriptionsId);
	                        String[] types = resources.getStringArray(typesId);
	                        expander.description = playlist.description;
	                        expander.category = playlist.category;
	                        expander.author = playlist.author;
	                        expander.coverImage = playlist.coverImage;
	                        // This call blocks the worker thread; a CANCEL arriving meanwhile
	                        // calls expander.cancel(), which is checked just below.
	                        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
	                    }// end if expander
	                }// end if resources
	            }// end if playlist
	            
	            // A cancelled expansion is reported even if expand still returned a playlist, and
	            // that playlist is discarded.
	            final boolean cancelledExpanding = expander != null && expander.isCancelled();
	            if (cancelledExpanding) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);                   
	            }	            
	            else if (expandedPlaylist != null) {
	                setStatus(PlaylistStatus.EXPANDED);
	                AudioService.onPlaylistExpanded(expandedPlaylist);
	                
	                Intent broadcast = new Intent();
	                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                if (expandedPlaylist != null) {
                        setCurrentPlaylist(expandedPlaylist);                        
                        broadcast.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
	                }
	                broadcastManager.sendBroadcast(broadcast);
	                
                    // Saving runs only after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {                       
                        savePlaylist(expandedPlaylist, filename);
                    }	                
	            }
	            else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);                    
	            }// end if expandedPlaylist ... else ...
	        }// end intent action for expand
	        else if (Actions.SAVE.equals(action)) {
	            // savePlaylist writes SAVING again, so this earlier write only matters for readers
	            // polling between the two calls.
	            setStatus(PlaylistStatus.SAVING);
	            Playlist playlist = getCurrentPlaylist();	          
	            String filename = intent.getStringExtra(Extras.FILENAME);
	            savePlaylist(playlist, filename);
	        }
	        else if (Actions.CANCEL.equals(action)) {	            
	            // cancelling is handled in onStartCommand
	        }
	    }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy
	    // with earlier work; stopSelf then leads to onDestroy once queued work allows it.
	    if (intent != null) {
	        String action = intent.getAction();
    	    if (Actions.CANCEL.equals(action)) {
    	        cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }	        
    	        stopSelf();
    	    }
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Failures of all three actions share the ERROR action, and its STATUS extra names the
	 * specific cause.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_ERROR = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
    private static class Constants {
        private final static String PREFIX_PLAYLIST_MANAGER = "com.caldelor.freemusic2019.Radio251131.PlaylistManager.";        
        private final static String PREFERENCES_NAME = "com.caldelor.freemusic2019.Radio251131.PlaylistManager";
        private final static String PREFERENCE_NAME_STATUS = "STATUS";
        /**
         * 24 × 60 × 60 × 1000 = 86400000 milliseconds, the default freshness limit for LOAD.
         */
        private final static long ONE_DAY_MILLISECS = 86400000L;
    }	
		
	/**
	 * Each action is the manager prefix followed by "action.", which is also what getActionPrefix
	 * exposes.
	 */
	public static class Actions 
	{
		public final static String LOAD = Constants.PREFIX_PLAYLIST_MANAGER  + "action.LOAD"; 
		public final static String EXPAND = Constants.PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
		public final static String SAVE = Constants.PREFIX_PLAYLIST_MANAGER  + "action.SAVE";
		public final static String CANCEL = Constants.PREFIX_PLAYLIST_MANAGER  + "action.CANCEL";
	}
	
	public static class Extras
	{
	    /**
	     * This prefix lacks the Radio251131 segment that the action and broadcast names carry, so
	     * receivers must use these constants rather than build the keys from the action prefix.
	     */
	    private final static String PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
	    public final static String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";	    
	    public final static String STATUS = PREFIX + "STATUS";	    
	    public final static String FILENAME = PREFIX + "FILENAME";
	    public final static String FILES_RES_ID = PREFIX + "FILES_RES_ID";	    	    
	    public final static String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
	    public final static String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
	    public final static String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
	    public final static String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
	    public final static String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";	    
	}	
		
}
