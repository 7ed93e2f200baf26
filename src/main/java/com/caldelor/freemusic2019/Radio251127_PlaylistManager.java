/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus name in private shared preferences,
 * so the static is* checks can read it from any ContextWrapper. onHandleIntent dispatches LOAD to
 * loadPlaylist, builds an expanded playlist from string-array resources for EXPAND, and writes the
 * current playlist for SAVE. The static loadedPlaylist is shared between requests: a LOAD or
 * EXPAND must have set it before an EXPAND or SAVE can succeed. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that is running.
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

public class Radio251127_PlaylistManager extends IntentService 
{
	/**
	 * Key under which setStatus stores the enum name and readStatus reads it back.
	 */
	public static final String SAVED_STATUS = "STATUS";
	
	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread; volatile lets the main thread see the latest instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once a CANCEL sets this, it stays true for this service instance, so every later LOAD or
	 * EXPAND handled by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance within the process; read and replaced through
	 * getCurrentPlaylist and setCurrentPlaylist as well as by onHandleIntent.
	 */
	private static Playlist loadedPlaylist;

	public Radio251127_PlaylistManager() {
		super("Radio251127_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. The preferences name must match the one in
	 * setStatus, and valueOf throws IllegalArgumentException for a stored string that is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences savedState = c.getSharedPreferences("com.caldelor.freemusic2019.Radio251127.PlaylistManager", Context.MODE_PRIVATE);
		if (savedState != null) {
			if (savedState.contains(SAVED_STATUS)) {
				ret = PlaylistStatus.valueOf(savedState.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may be
		// followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static final String ACTION_LOAD =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.LOAD";

	public static final String ACTION_CANCEL =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_EXPAND =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = 
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS =
			"com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME =
			"com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent relayedIntent = new Intent(
	        	Radio251127_PlaylistManager.ACTION_LOAD, null, 
	        	context, Radio251127_PlaylistManager.class);
        relayedIntent.putExtra(Radio251127_PlaylistManager.EXTRA_FILENAME, filename);
        relayedIntent.putExtra(Radio251127_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
	    return relayedIntent;
	}
	
	/**
	 * Prefix shared by the action and broadcast strings; the EXTRA keys use a different prefix and
	 * do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.caldelor.freemusic2019.Radio251127.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. CANCEL marks the current loader and
		// expander so that work running in onHandleIntent sees it. The intent is still passed to
		// super and queued, but no branch of onHandleIntent matches CANCEL.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, because savePlaylist reuses the
		// loader field for the write, so a save under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60l * 60l * 1000l * 24l); //default is 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through BROADCAST_ERROR even though loadPlaylist also
					// returned null.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist == null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcast);
				    	
					} else {
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist get this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// All four ids must be supplied: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, so
					// with the flag set savePlaylist is reached and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
						
					} else if (playlist == null) {
						
						//already taken care of above
						expanded = null;
						
					} else {
						
						//Resources
						Resources res = getResources();
						if (res == null) {
							
						} else {
							
							// Stored in the field before expand runs, so a CANCEL arriving during
							// expansion reaches it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander == null) {
								
							} else {
								
								String[] files 			= res.getStringArray(filesResId);
								String[] titles 		= res.getStringArray(titlesResId);
								String[] descriptions 	= res.getStringArray(descriptionsResId);
								String[] trackTypes 	= res.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the loaded one's metadata, and only
								// the track arrays come from resources.
								expander.description 	= playlist.description;
								expander.version 	= playlist.version;
								expander.author	= playlist.author;
								expander.homepage		= playlist.homepage;
								
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					
					// A cancelled expander takes precedence over a missing result, so cancellation
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expanded == null) {
					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
					
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded); 
						
						if (expanded != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as on the LOAD path, so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);

						}
						
						// Status then moves from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever loadedPlaylist holds at this moment; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load. In each case except
	 * a cancelled load the status says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The clock is read before load runs. Example: with maxAgeMillis 86,400,000 and a
		// timestamp 25 hours old, the age is 90,000,000, which exceeds the limit, so the result is
		// STALE. A timestamp in the future gives a negative age and is also STALE. A maxAgeMillis
		// of 0 or less skips the check. A loader that is cancelled without failing sets no status,
		// which stays LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaderAge = currentTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0) {
						if (loaderAge < 0 || loaderAge > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist. BROADCAST_PLAYLIST_SAVED is sent
	 * only after save returns; an IOException gives ERROR_SAVING and BROADCAST_ERROR instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the stored value together. commit writes synchronously, so readStatus
	 * sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedState = getSharedPreferences("com.caldelor.freemusic2019.Radio251127.PlaylistManager", Context.MODE_PRIVATE);
		if (savedState != null) {
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString(SAVED_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcast);

	}
}
