/*
 * Runs as a background worker that loads a saved playlist from an internal file, expands the
 * current playlist from string-array resources, and saves it back, reporting each outcome with
 * local broadcasts. onHandleIntent dispatches on the intent action; loading and saving go through
 * loadPlaylist and savePlaylist with a PlaylistLoader, and expansion uses a PlaylistExpander.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is-helpers. The loaded or expanded playlist
 * lives in a static field, so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or
 * setCurrentPlaylist left there. Cancel requests are handled in onStartCommand on the main thread,
 * setting flags the worker checks.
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
import com.caldelor.freemusic2019.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio251125_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * CLASS_NAME is a compile-time constant, so it already holds its value when the static
	 * initializers below call this, even though it is declared later.
	 */
	public static String getActionPrefix() {
		return CLASS_NAME + ".";
	}
	/**
	 * Also used as the SharedPreferences file name, so setStatus and readStatus must keep using
	 * this same value.
	 */
	private static final String CLASS_NAME = "com.caldelor.freemusic2019.Radio251125.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
	private static final String STATUS = "STATUS";

	/**
	 * Action names for Intents this Service can receive
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Broadcast Intents this Service emits
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Keys for Intent extras
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or below turns off the age check in loadPlaylist, so any saved file counts
	 * as fresh.
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Read only by EXPAND; a null filename still passes the empty-string test there and ends in
	 * ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Radio251125_PlaylistManager() {
		super("Radio251125_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is set before the first
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				// A missing or empty filename fails at once; the error broadcast carries an empty
				// filename but omits a null one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Sets the status to NOT_FOUND, STALE, ERROR_LOADING or FRESH, or leaves it at
				// LOADING when the loader is cancelled.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loading returns, so a cancel that arrives mid-load discards even a
				// successfully read playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The NOT_LOADED broadcast carries the status loadPlaylist left (NOT_FOUND, STALE
				// or ERROR_LOADING), letting receivers tell why nothing was loaded.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					// Notify the listeners that a playlist is ready.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically so that later EXPAND and SAVE requests operate on this
						// playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = unexpandedPlaylist.id;
				// All four ids default to 0, which is never a valid resource id, so getStringArray
				// below throws unless the caller supplies each one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy, on the main thread, can
						// cancel it while expand runs on the worker thread.
						expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's settings so the expanded playlist keeps
							// the same directory, URL base, extension and track type.
							expander.directory = unexpandedPlaylist.directory;
							expander.baseUrl = unexpandedPlaylist.baseUrl;
							expander.fileExtension = unexpandedPlaylist.fileExtension;
							expander.defaultTrackType = unexpandedPlaylist.defaultTrackType;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The cancel check comes first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if it still produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before broadcast receivers do.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify the listeners that a playlist is ready.
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the unexpanded one as current, so a later
						// SAVE writes the expanded form.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// Saving happens after the EXPANDED broadcast, moving the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveToFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
		// immediately instead of waiting behind the work queued for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still handed to super below and later reaches onHandleIntent,
			// where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel loading still in progress, unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		// Interrupt playlist expansion or download(s) still in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads the status field, so every caller sets the status first; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Attempts to read a previously saved playlist from an internal file.
	 * Returns null if it does not exist, is older than maxAge, or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Replacing the field lets a cancel from the main thread reach this loader rather than an
		// earlier one.
		loader = new PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before loading, so the time spent reading the file does not count toward its
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Abort
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - loader.timestamp;
			// With maxAge 86400000 and a file stamped 25 hours ago, age is 90000000, which exceeds
			// maxAge, so the playlist is STALE; a timestamp in the future gives a negative age and
			// is stale too.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// The playlist is stale.
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnfe) {
			// This catch must stay ahead of the IOException one, since FileNotFoundException is
			// its subclass and the compiler rejects the reverse order.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A max age of 0 disables the staleness check, so a playlist built from this intent loads
	 * whatever the saved file holds, however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio251125_PlaylistManager.class);
		i.putExtra(Radio251125_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio251125_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
		return i;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field with a saving loader means onDestroy, seeing SAVING, leaves
		// this write to finish.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify listeners that the playlist has been saved
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before the preference write, and commit() writes synchronously on the
	 * worker thread, so readStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(STATUS, newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Set when a cancel request arrives
	 */
	private volatile boolean cancelled;

	/**
	 * Only modified in onCreate and never nulled afterward
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The playlist most recently loaded or expanded
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * The field is static, so the playlist outlives this service instance for as long as the
	 * process lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can call them, and a status stays as set until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}



}
