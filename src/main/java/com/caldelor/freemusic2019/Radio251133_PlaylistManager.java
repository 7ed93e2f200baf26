/*
 * Runs playlist load, expand and save jobs from queued intents on a background worker and reports
 * each outcome through local broadcasts. Each job first records a PlaylistStatus in a field and in
 * private shared preferences, so widgets can poll progress through the static readers, and error
 * broadcasts carry that stored status. A loaded or expanded playlist becomes the static current
 * playlist, which later expand and save jobs read, so a successful load or a setCurrentPlaylist
 * call must come first. Cancellation arrives through onStartCommand on the main thread before the
 * intent is queued; it flags the service and cancels the active loader or expander, and onDestroy
 * does the same for unfinished work.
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

public class Radio251133_PlaylistManager extends IntentService {
	// Actions this IntentService can perform
	private static final String ACTION_PREFIX = "com.caldelor.freemusic2019.Radio251133.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcasts report saved playlist, expanded playlist, load errors, etc.
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * ERROR and PLAYLIST_NOT_LOADED carry STATUS_EXTRA with the PlaylistStatus name, so receivers
	 * can tell which failure occurred.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
	 * these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTORS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

	// The status is kept in shared preferences so other components can query it
	private static final String PREFS_NAME = "com.caldelor.freemusic2019.Radio251133.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives each service instance, which IntentService destroys once its queue is
	 * empty; it is set by a successful load or expansion broadcast or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, from onStartCommand on the main thread, and read on the worker
	 * thread; volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; the broadcast helpers read it, so a status must be
	 * set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy read it from the main
	 * thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcaster;

	public Radio251133_PlaylistManager() {
		super("Radio251133_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE operate on without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio251133_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Builds an intent that makes this service perform action ACTION_LOAD without an age limit.
	 * The service broadcasts PLAYLIST_LOADED when the load is complete.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, which applies only to
		// limits above zero; a load intent without this extra gets a one-day limit instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio251133_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers rely on this broadcaster, so no intent can be handled before
		// onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loader work is cancelled only when the status is not SAVING, so a save still running
		// when the service is destroyed keeps its loader state.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long oneDayMilliSecs = 24 * 60 * 60 * 1000;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; it
				// applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, oneDayMilliSecs);
				if (filename == null || "".equals(filename)) {
					// Return error if filename for LOAD is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after loading returns, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist was read; a cancelled expander left from an
				// earlier job on this instance also counts.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// A null playlist without cancellation means loadPlaylist set NOT_FOUND,
						// STALE or ERROR_LOADING, which receivers get in STATUS_EXTRA.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio251133_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					// Expanding requires a current playlist to copy configuration values
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so the job ends without any broadcast.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTORS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With a null filename, !"".equals(null) is true and the boolean extra decides;
				// savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
				// never saves.
				boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files  = resources.getStringArray(filesResId);
							String[] titles  = resources.getStringArray(titlesResId);
							String[] descriptions  = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the configuration of the current playlist to the expander
							playlistExpander.rootPath = playlist.rootPath;
							playlistExpander.mediaPath = playlist.mediaPath;
							playlistExpander.fileExtension = playlist.fileExtension;
							playlistExpander.defaultTrackType = playlist.defaultTrackType;
							playlist = playlistExpander.
									expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Only the expander's own state is checked here, because the cancelled flag was
				// checked before the expander was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, as does the broadcast below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// Saving runs after the EXPANDED status and broadcast, so the stored
						// status then moves on to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is; a null one produces ERROR_SAVING
				// inside savePlaylist.
				Playlist playlist = Radio251133_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before IntentService queues the intent, so
			// cancelling reaches a job the worker is already running; the cancel intent is still
			// queued by super and then ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Too old playlist is not loaded
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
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
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader used for loading, so a later cancel or onDestroy acts on this saving
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Called on the worker thread; the field serves this instance's broadcasts and the preference
	 * serves other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedValues =   getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so a reader calling readStatus after this line sees
				// the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper widget) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues =   widget.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (savedValues != null && savedValues.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(savedValues.getString(STATUS_PREF, status.name()));
		}
		return status;
	}

	/**
	 * Each helper reads the persisted status, so it reflects the last job of any instance, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper widget) {
		final PlaylistStatus status = readStatus(widget);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper widget) {
		final PlaylistStatus status = readStatus(widget);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper widget) {
		final PlaylistStatus status = readStatus(widget);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Broadcasts the current status as an error
    private void broadcastError(String filename, String playlistId) {
	    final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
	        intent.putExtra(FILENAME_EXTRA, filename);
        }
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only here and in the expansion broadcast, so it
			// changes only on a non-cancelled, non-null load.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		// Unlike the error broadcast, the filename is always put, even when null.
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one, so a following SAVE writes the
			// expanded version.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
