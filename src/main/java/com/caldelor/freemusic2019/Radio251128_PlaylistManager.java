/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-app local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in the static current playlist. An
 * expand builds a new playlist from that current one plus four string-array resources, can save it
 * afterwards, and replaces the current playlist. A save writes the current playlist. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * readers query. Cancel requests act in onStartCommand on the main thread, flagging whatever
 * loader or expander the worker holds.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio251128_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions use this namespace; request actions use ACTION_PREFIX and extras use
	 * EXTRA_PREFIX, which lacks the Radio251128 segment.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.caldelor.freemusic2019.Radio251128.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * setStatus writes under this file name and key, and readStatus reads from them.
	 */
	private static final String SHARED_PREFS_NAME = "com.caldelor.freemusic2019.Radio251128.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance within the process; expand and save read it,
     * and load, expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
	
	/**
	 * Returns the namespace that begins both ACTION_PREFIX and BROADCAST_ACTION_PREFIX, so one
	 * startsWith check matches either kind of action.
	 */
	public static String getActionPrefix() {
		return "com.caldelor.freemusic2019.Radio251128.PlaylistManager.";
	}

	/**
	 * The string passed to super names the worker thread.
	 */
	public Radio251128_PlaylistManager() {
		super("Radio251128_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above 0; a load intent without this extra defaults to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio251128_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded before the filename is validated, so a bad request still
            	// moves the status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Cancellation is checked after the load returns and wins over any result: the
	                // flag, a cancelled loader, or a cancelled expander left in this instance by
	                // an earlier expand all give CANCELLED_LOADING.
	                if (cancelled || (loader != null && loader.isCancelled())
	                		|| (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
	                } else if (playlist != null) {
	                	if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
	                    }
	                } else {
						// A null result carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
						final Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
	                }
                } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a local copy of the static field so the whole expand works on one source
            	// even if another thread replaces it.
            	final Playlist source = currentPlaylist;
            	if (source != null) {
            		final String currentId = source.id;
	                // Callers must supply all four array ids: the default 0 is not a valid
	                // resource, and getStringArray throws Resources.NotFoundException for it.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty-string test here; savePlaylist then rejects
	                // it with ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist playlist;
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, source.id);
	                    playlist = null;
	                    return;
	                } else {
	                	Resources resources = getResources();
	                	if (resources != null) {
							// Kept in the field so a cancel arriving through onStartCommand can
							// reach it while expand runs.
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source's settings, metadata, options and extras are assigned
								// to the expander so the built playlist keeps them.
								expander.settings = source.settings;
								expander.metadata = source.metadata;
								expander.options = source.options;
								expander.extras = source.extras;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
	                	} else {
	                		playlist = null;
	                	}
	                }

	                // A cancel during expand wins over any playlist it built, and that playlist is
	                // discarded.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentId);
	                } else {
	                    if (playlist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService is told before the broadcast goes out and before
	                        // currentPlaylist is replaced.
	                        AudioService.onPlaylistExpanded(playlist);
	                        if (playlist != null) {
	                            final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	                            currentPlaylist = playlist;
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
	                        // Runs after the expanded broadcast and saves the expanded playlist,
	                        // not the source.
	                        if (saveAfterExpanding) {
	                            savePlaylist(playlist, filename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, currentId);
	                    }
	                }
            	} else {
            		// Without a current playlist there is nothing to expand, so the error has
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * young enough. The time is taken before the load, so a slow load does not add age. Example:
     * with a one-day limit and a timestamp 90000000 ms old, age exceeds 86400000, giving STALE and
     * null; a timestamp in the future gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand path arrives with status EXPANDED, not SAVING.
            setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field, so a cancel or onDestroy now targets this save.
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	            try {
					loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            final Intent intent = new Intent();
		            intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(intent);
	            } catch (IOException e) {
					e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
	            }
			}
    	}
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect at once
     * instead of waiting behind the job in progress; super still queues the cancel intent, which
     * onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                	// The loader is cancelled by setting its state directly.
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
        // While status is SAVING the loader is left alone, so a save in progress is not cancelled
        // by the service stopping.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * commit writes synchronously, so the status is stored before the next step runs and the
     * static readers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The intent carries whatever status was last set, plus the filename and id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Based on the stored status, so it reports the last recorded state even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Lets other code supply the source for a later expand or save without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
