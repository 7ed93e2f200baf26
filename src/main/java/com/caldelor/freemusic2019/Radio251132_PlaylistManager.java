/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves a playlist to a file, handling one intent at a time on its worker thread.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * query helpers can report progress without a service instance. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status name. The static currentPlaylist is
 * shared: a successful load or expand replaces it, a save writes it, and an expand starts from it.
 * A cancel intent is caught in onStartCommand on the main thread, which flags the running loader
 * or expander and stops the service.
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

/**
 * An {@link android.app.IntentService} for loading, expanding and saving the current {@link Playlist}.
 */
public class Radio251132_PlaylistManager extends IntentService
{
	/**
	 * Every action string is built from this prefix, while the extra keys use a different one.
	 */
	public static String getActionPrefix(){return "com.caldelor.freemusic2019.Radio251132.PlaylistManager.";}

	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

 	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
 	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
 	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
 	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
 	public static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";
 	public static final String EXTRA_STATUS = "com.caldelor.freemusic2019.PlaylistManager.extra.STATUS";
 	public static final String EXTRA_PLAYLIST_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.PLAYLIST_ID";
 	public static final String EXTRA_FILENAME = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";
 	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 	public static final String EXTRA_FILES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
 	public static final String EXTRA_TITLES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
 	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 	public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day, which still fits in int arithmetic; a load intent
	 * without a max-age extra uses it.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1;
	
	private static final String PREFS_NAME = "com.caldelor.freemusic2019.Radio251132.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; a successful load or expand and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, by a cancel intent, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Radio251132_PlaylistManager()
	{
		super("Radio251132_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist applies it only when the
	 * max age is positive.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio251132_PlaylistManager.ACTION_LOAD, null, context, Radio251132_PlaylistManager.class);
		intent.putExtra(Radio251132_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio251132_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale or throws. A cancelled load without
	 * an exception leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long nowTime = System.currentTimeMillis();
				loader.load(this, filename);

				if( ! loader.isCancelled() && ! loader.hasFailed())
				{
					// With a max age of 86,400,000 and a timestamp 25 hours old, the difference is
					// 90,000,000 and the playlist is STALE; a timestamp in the future gives a
					// negative difference and is STALE too.
					long difference = nowTime-loader.timestamp;
					if(maxAgeMillisecs > 0 
							&& (difference < 0 || difference > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A loader cancelled without failing reaches here with a null playlist and the
				// status still LOADING; onHandleIntent then checks the cancel flags.
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				result = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(result);
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if(preferences != null && preferences.contains(PREFS_STATUS))
		{
			String statusString = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored string is not the name of
			// a constant.
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;	
	
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch
		// below.
		if(playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					success = true;
	
					// Broadcast a success message if applicable
					if (success)
					{
						setStatus(PlaylistStatus.SAVED);
						
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(Radio251132_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				catch (IOException e)
				{
					// An IOException leaves success false, so the error branch below sets
					// ERROR_SAVING and broadcasts.
					e.printStackTrace();
				}
		    }
			else
			{
				return;
			}
		}
		
		if( ! success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is persisted so that readStatus and the static helpers can see it from other
	 * components; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Save status to SharedPreferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio251132_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(Radio251132_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistID != null)
		{
			errorIntent.putExtra(Radio251132_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the last persisted status, which stays until the next setStatus call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING ==  Radio251132_PlaylistManager.readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio251132_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.LOADING ==  status || PlaylistStatus.EXPANDING ==  status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio251132_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.SAVING ==  status || PlaylistStatus.EXPANDING ==  status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled; only a pending or running load is.
		if(status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if(filename != null && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander check covers an expander left from an earlier expand intent in
					// this same service instance.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null)
				{
					// Broadcast a success message if applicable
					if (playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent brokenIntent = new Intent();
					brokenIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					brokenIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					brokenIntent.putExtra(EXTRA_STATUS, status.name());
					brokenIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(brokenIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = Radio251132_PlaylistManager.currentPlaylist;
				String oldPlaylistID = null;
				if(oldPlaylist != null)
				{
					oldPlaylistID = oldPlaylist.id;
					
					// Each id must name a string-array resource, because getStringArray is called
					// on all four below.
					int filesArrayId = intent.getIntExtra(Radio251132_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(Radio251132_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(Radio251132_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(Radio251132_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(Radio251132_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty filename; a null filename passes
					// this check, but savePlaylist then reports ERROR_SAVING.
					boolean save = ! "".equals(saveFilename)
								&& intent.getBooleanExtra(Radio251132_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null)
					{
						// Get the track list from resources
						Resources res = this.getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(expander != null)
							{
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] types = res.getStringArray(trackTypesArrayId);
								// Copying the current track, shuffle and repeat modes and track
								// position carries playback state over into the expanded playlist.
								expander.currentTrack = oldPlaylist.currentTrack;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.trackPosition = oldPlaylist.trackPosition;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel that arrives during expand() wins over a result it may have
					// produced.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the new expanded playlist, because currentPlaylist
						// is only replaced further down.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast a success message if applicable
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as with a load, so receivers see the
							// expanded playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						if(save)
						{
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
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
				// With no current playlist, savePlaylist goes straight from SAVING to ERROR_SAVING
				// and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;

			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy; the cancel intent itself is still passed to
			// super and does nothing in onHandleIntent.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
