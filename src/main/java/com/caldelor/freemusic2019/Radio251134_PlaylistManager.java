/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and also in private shared preferences, so the static helpers can tell any component whether a
 * load, expansion or save is under way without a service instance. The last loaded or expanded
 * playlist is kept in a static field shared by all instances: EXPAND uses it as the template and
 * SAVE writes it out. Cancel requests are caught in onStartCommand on the main thread and act on
 * the volatile loader, expander and flag that the worker is using.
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

public class Radio251134_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcast names all start with PREFIX, while extra keys use EXTRA_PREFIX, and
	 * receivers must match these exact strings.
	 */
	static final String PREFIX = "com.caldelor.freemusic2019.Radio251134.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the persisted status under the PREF_STATUS
	 * key.
	 */
	static final String NAME_PREFS = "com.caldelor.freemusic2019.Radio251134.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	// One day
	static final long MAX_PLAYLIST_AGE_DEFAULT = 86400000L;

	/**
	 * Static, so it outlives a single service instance. A successful load, an expansion and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * Written on the main thread in onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile. Nothing in this class sets cancelled back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus, which broadcastError and onDestroy
	 * read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio251134_PlaylistManager()
	{
		super("Radio251134_PlaylistManager");
	}

	static Intent createLoadIntent
		(Context context,
		 String filename)
	{
		// A maximum age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio251134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	private Playlist loadPlaylist
		(String filename,
		 long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Each call gets a new loader, stored in the field so onStartCommand or onDestroy can mark
		// it cancelled while the load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// now is taken before loading, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a
					// cancelled one leaves the status as the caller set it.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return playlist;
				}
				else
				{
					// Example: with the default maxAge of 86400000 and a timestamp 1000 ms before
					// now, age is 1000 and the playlist is FRESH. A timestamp later than now gives
					// a negative age, which is STALE unless maxAge is 0 or less.
					long age = now - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist for which no LOADED broadcast
						// goes out.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}

					return playlist;
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before its superclass IOException to yield
				// NOT_FOUND. Both cases set only the local status, which setStatus below persists,
				// and the playlist stays null.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus
		(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	static public String getActionPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist
		(Playlist playlist)
	{
		Radio251134_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist
		(Playlist playlist,
		 String filename)
	{
		// A null playlist, as with SAVE before anything was loaded, or a null or empty filename
		// fails at once with ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, and onDestroy checks for SAVING so that this
		// loader is not marked cancelled in the middle of a write.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus
		(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so every caller runs setStatus first to report the
	 * right cause.
	 */
	private void broadcastError
		(String filename,
		 String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding
		(ContextWrapper ctx)
	{
		// These helpers read the persisted status, so they work without binding to or starting the
		// service.
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}

	static boolean isLoadingOrExpanding
		(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding
		(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is the one writing the file and is left running. Otherwise a
		// pending or running load is marked CANCELLED.
		if (PlaylistStatus.SAVING != status)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent
		(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
			// from the start of the request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the one-day default applies, while createLoadIntent always sends
			// 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_PLAYLIST_AGE_DEFAULT);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// A cancel seen in onStartCommand, a cancelled loader or a cancelled expander each
			// turn the result into CANCELLED_LOADING, even if a playlist was read.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The template is whatever was last loaded or expanded. With none, the request fails
			// with ERROR_EXPANDING and no playlist id.
			Playlist templatePlaylist = loadedPlaylist;
			String templateId = null;
			Playlist playlist = null;

			if (templatePlaylist != null)
			{
				templateId = templatePlaylist.id;
				// All four array resource ids must be supplied, because the default 0 is not a
				// valid resource and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false, so save can be
				// true and savePlaylist then reports ERROR_SAVING.
				boolean save = !("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					return;
				}
				else if (templatePlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// The expander copies the template's id, name, description, version,
						// author and options, and only the track lists come from the resources.
						expander = new Playlist.PlaylistExpander(templatePlaylist.id,
						                                         templatePlaylist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = templatePlaylist.description;
							expander.version = templatePlaylist.version;
							expander.author = templatePlaylist.author;
							expander.options = templatePlaylist.options;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after expand returns, so a cancelled run reports
				// CANCELLED_EXPANDING and does not replace loadedPlaylist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, not the template.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist means a later EXPAND uses this expanded
						// playlist as its template and SAVE writes it.
						loadedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (save)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again, or sets ERROR_SAVING when nothing is loaded or the
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand
		(Intent intent,
		 int flags,
		 int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued for the worker, so a
		// cancel takes effect during a running load or expand instead of waiting behind it. The
		// intent is still handed to the superclass and reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
