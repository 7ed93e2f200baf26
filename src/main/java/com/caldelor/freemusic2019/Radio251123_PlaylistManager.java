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

/*
 * Load, expand, and save playlists in a background thread.
 */
public class Radio251123_PlaylistManager extends IntentService {
	/*
	 * DATA
	 */
	// This can be combined with an action to form an intent that can be handled by this service.
	private static String ACTION_PREFIX = "com.caldelor.freemusic2019.Radio251123.PlaylistManager.";
	/**
	 * Broadcast actions share the service prefix plus "broadcast.", so PLAYLIST_LOADED reads
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static String BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";
	// Actions: these are interpreted by the service's onHandleIntent method.
	public static String PLAYLIST_LOAD = "com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.LOAD";
	/**
	 * Private because only onStartCommand reacts to it; onHandleIntent ignores it.
	 */
	private static String PLAYLIST_CANCEL = "com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.CANCEL";
	public static String PLAYLIST_EXPAND = "com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.EXPAND";
	public static String PLAYLIST_SAVE = "com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.SAVE";
	// Broadcast messages that may be issued by the service.
	public static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Identifiers for intent properties.
	public static String PLAYLIST_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";
	public static String FILENAME = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";
	public static String FILES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
	public static String TITLES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
	public static String DESCRIPTIONS_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static String TRACK_TYPES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static String SAVE_AFTER_EXPANDING = "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static String MAX_AGE_MILLISECS = "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static String STATUS = "com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";
	// Preference keys for values that this service stores.
	public static String PREFS_KEY = "com.caldelor.freemusic2019.Radio251123.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name, and readStatus turns it back with valueOf.
	 */
	public static String STATUS_KEY = "STATUS"; 
	// A reference to the application's current playlist.
	private static Playlist currentPlaylist = null;
	// The status of the playlist manager. Used for user interface purposes.
	private volatile PlaylistStatus status;
    // Helps to push messages back to the thread/objects waiting for the playlist manager action to finish.    
    private LocalBroadcastManager broadcastManager;
    /*
     * These objects are used for canceling loads and expands.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled; 
    private volatile Playlist.PlaylistLoader loader;
    /*
	 * CODE
	 */
    public Radio251123_PlaylistManager() {
        super("Radio251123_PlaylistManager");
        // This per-instance value starts as UNKNOWN, while the copy in shared preferences can
        // still hold the last status from an earlier run.
        status = PlaylistStatus.UNKNOWN;
    }
    public static String getActionPrefix() { return ACTION_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    /**
     * These checks read shared preferences rather than the field, so callers need no reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus statusValue = readStatus(cw);
    	return ((statusValue == PlaylistStatus.LOADING) || (statusValue == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus statusValue = readStatus(cw);
    	return ((statusValue == PlaylistStatus.SAVING) || (statusValue == PlaylistStatus.EXPANDING));    	
    }
    // Create internal intent request for loading a playlist.
    static Intent createLoadIntent(Context context, String filename) {
    	// An explicit component so that only this service receives the request.
    	Intent loadIntent = new Intent(PLAYLIST_LOAD, null, context, Radio251123_PlaylistManager.class);
    	// Add relevant parameters.
    	loadIntent.putExtra(FILENAME, filename);
    	// A maximum age of 0 turns off the staleness check in loadPlaylist; leaving the extra out
    	// would apply the one-day default instead.
    	loadIntent.putExtra(MAX_AGE_MILLISECS, (long) 0);
    	// Return the packaged intent.
    	return loadIntent;
    }    
    // Retrieve and return the current status of the playlist manager.
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Create return value with default.
    	PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    	// Retrieve preferences and status stored.
    	SharedPreferences prefs = cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		// See if the value has been set in the shared preferences.
    		if (prefs.contains(STATUS_KEY)) {
    			// Retrieve the status value and set the return value to it.
    			statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	// Set value
    	return statusValue;
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Create the local broadcast manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);  
    }
    @Override
    public void onDestroy() {
		// If the PlaylistLoader is running and not saving, stop it.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {    
			if ((loader.isPending()) || (loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel the PlaylistExpander if it's running.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// Cancel the operation.
			expander.cancel();
		}
    	super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so a load, expand
        // and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD.equals(action)) {            	
            	// Record the loading status.
            	setStatus(PlaylistStatus.LOADING); 
                final String filename = intent.getStringExtra(FILENAME);
                // The default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// A null filename is passed on, and broadcastError then leaves out the
                	// FILENAME extra.
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load finishes, so a playlist read before the cancel arrived is
                // still discarded.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {                	
                	setStatus(PlaylistStatus.CANCELLED_LOADING); 
                	broadcastError(filename, null);
                } else if (playlist != null) { 
                	if (playlist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Set before the broadcast so receivers that call getCurrentPlaylist see
                		// the new playlist.
                		currentPlaylist = playlist;
                		broadcastIntent.putExtra(FILENAME, filename);
                		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent); 
                	} 
                } else {    
                	// Send a broadcast saying the playlist could not be loaded.
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                	broadcastIntent.putExtra(STATUS, status.name());
                	broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
                } 
            }
            // Handle playlist expansion.
            else if (PLAYLIST_EXPAND.equals(action)) {  
                setStatus(PlaylistStatus.EXPANDING); 
                Playlist playlist = null;
                // Get the current playlist.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = playlistToExpand.id;
                // Retrieve the Android resource ids for data used to expand the current playlist.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId  = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                // Retrieve the filename for saving the playlist after expanding it.
                String filename = intent.getStringExtra(FILENAME);
                // Retrieve the flag indicating whether or not the playlist should be saved after it has been expanded.
                boolean saveToFile = ("".equals(filename) ? false:intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));       
                if (cancelled){
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                	broadcastError(null, playlistToExpand.id);
                	return;
                } else
                // The current playlist must exist, and the resources needed to expand it must be available.
                if (playlistToExpand != null) {
                	Resources resources = getResources();
                	if (resources != null) {
                		// Kept in a field so onStartCommand and onDestroy can cancel it while
                		// expand runs.
                		expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                		if (expander != null) {
                			String[] filesArray = resources.getStringArray(filesResId);
                			String[] titlesArray = resources.getStringArray(titlesResId);  
                			String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                			String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                			expander.description = playlistToExpand.description;
                			expander.author = playlistToExpand.author;  
                			expander.genre = playlistToExpand.genre;
                			expander.language = playlistToExpand.language;
                			playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                		}
                	}
                }
                if ((expander != null) && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                	broadcastError(null, playlistId);
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// Called before currentPlaylist is replaced, with the expanded playlist.
                	AudioService.onPlaylistExpanded(playlist);
                	// Send a broadcast indicating that the playlist has been expanded.
                	if (playlist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = playlist;
                		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                	// Saving follows the EXPANDED broadcast, so status then moves on to SAVING and
                	// SAVED or ERROR_SAVING.
                	if (saveToFile) {
                		savePlaylist(playlist, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (PLAYLIST_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING); 
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (PLAYLIST_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread; in
            // onHandleIntent the cancel would wait in the queue behind the operation it is meant
            // to stop.
            if (PLAYLIST_CANCEL.equals(action)) {
            	// Cancel the current operation.
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}   
            	if (expander != null) {
            		expander.cancel();
            	} 
            	// Stop the service now that the current operation has been cancelled.
            	stopSelf();
            }
        }
    	// Continue with the normal outcome.
        return super.onStartCommand(intent, flags, startId);
    }
    /*
     * This method attempts to load a playlist. If successful, it creates and returns a playlist object.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Create a loader and use it to load the playlist.
    	loader = new Playlist.PlaylistLoader();   
    	if (loader != null) {
        	// FileNotFoundException must be caught before its superclass IOException, or the code
        	// would not compile.
        	try {
        		// The time is taken before opening the file, so time spent reading is not counted
        		// in the age.
        		long currentTimeMillis = System.currentTimeMillis();
        		// Open the stream and read the playlist parameters.
        		loader.load(this, filename);
        		// A cancelled or aborted open returns null; an aborted one records ERROR_LOADING.
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// The operation was stopped; nothing to return.
        			if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
        		} else {
    				// Age of the saved playlist.
    				long dateDiff = (currentTimeMillis - (loader.timestamp));
    				// Reject the playlist if a maximum age is given and the playlist is outside it.
    				if ((maxAgeMillisecs > 0) && ((dateDiff < 0) || (dateDiff > maxAgeMillisecs))) {
    					// Also stale when dateDiff is negative (saved "in the future"). Example:
    					// saved 25 h ago gives 90000000 > 86400000, so stale.
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					// Finish reading the playlist.
    					playlist = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// Runs before onHandleIntent stores the playlist in currentPlaylist.
    					AudioService.onPlaylistLoaded(playlist);
    				}      		
        		}
        	} catch (FileNotFoundException ex) {
        		// Update the status in the thread and the preferences.
        		setStatus(PlaylistStatus.NOT_FOUND); 
        	} catch (IOException ex) {
        		ex.printStackTrace();
        		// Update the status in the thread and the preferences.
        		setStatus(PlaylistStatus.ERROR_LOADING);    
        	}
    	}
    	// Return the loaded playlist, or null if none was loaded.
    	return playlist;
    }    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Validate the inputs.
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING); 
    		// Broadcast an error message.
    		broadcastError(filename, null);   		
    	} else {
			// Update the status in the thread and the preferences.
    		setStatus(PlaylistStatus.SAVING); 
    		// Create a loader based on this playlist.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		} else {
    			// Save the playlist.
    			try {
    				// This replaces any loading loader; onDestroy skips cancelling it because the
    				// status is SAVING.
    				loader.save(this, filename);
    			} catch (IOException ex) {
    				ex.printStackTrace();
    				// Update the status in the thread and the preferences.
    				setStatus(PlaylistStatus.ERROR_SAVING);  
    				// Broadcast an error message.
    				broadcastError(filename, null);
    				return;
    			}   
    			// Update the status in the thread and the preferences.
    			setStatus(PlaylistStatus.SAVED); 
        		// Broadcast a success message.
    			Intent intent = new Intent();
    			intent.setAction(PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);    			
    		}
    	}
    }  
    /*
     * This method updates the internal status value and the shared preferences. 
     */
    private void setStatus(PlaylistStatus newStatusValue) {
    	status = newStatusValue;
		// Retrieve shared preferences and store value there too.
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Set up editor.
			SharedPreferences.Editor storage = prefs.edit();
			if (storage != null) {
				// Store the status and save preferences.
				storage.putString(STATUS_KEY, newStatusValue.name());
				// commit writes synchronously, so readStatus callers see the new value right away;
				// blocking is acceptable on the worker thread.
				storage.commit();
			}
		}
    }
    /*
     * Construct an error broadcast message for the listeners using the current status
     * and the given filename and playlist id. 
     */
	private void broadcastError(String filename, String playlistId) {
		// Create the broadcast message.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is set in the constructor and never becomes null, so name() is safe to call.
		intent.putExtra(STATUS, status.name());
		// Extras are added only when present, so receivers must expect FILENAME or PLAYLIST_ID to
		// be missing.
		if (filename != null) {intent.putExtra(FILENAME, filename);}
		if (playlistId != null) {intent.putExtra(PLAYLIST_ID, playlistId);} 
		// Broadcast the message.
		broadcastManager.sendBroadcast(intent);   			
	}
}
