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
 * Handles LOAD, EXPAND, SAVE and CANCEL Intents one at a time on the worker thread. The status is
 * persisted in shared preferences so the static isXxx() queries can read it without a service
 * instance.
 */
public class Radio251130_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.caldelor.freemusic2019.Radio251130.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.caldelor.freemusic2019.Radio251130.PlaylistManager";
		
	// LOAD, EXPAND, SAVE, and CANCEL action Intents
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	
	// Extras for action Intents
	private static final String EXTRA_PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Output broadcast and its extras

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID 	= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS 		= EXTRA_PREFIX + "STATUS";
	
	// Kept so that a cancel request can stop the work in progress
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private static Playlist				currentPlaylist;
	
	private LocalBroadcastManager	broadcastManager;

	/** 
	 * Used to name the worker thread, important only for debugging.
	 */
	public Radio251130_PlaylistManager() {
	    super("Radio251130_PlaylistManager");
	}

	/**
	 * Intent factory for ACTION_LOAD Intents
	 * 
	 * @param context
	 * @param filename
	 * @return ACTION_LOAD Intent with the given extras filled in
	 */	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio251130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns the staleness check off. Without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * @param filename
	 * @param maxAgeMillis	Maximum age of the saved playlist; 0 or less disables the check
	 * @return	A playlist on success, null on failure.
	 * 
	 * Side-effect: sets	PlaylistStatus indicating whether the load was successful and if not, why then it wasn't
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this,
						filename);
	
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// A playlist saved in the future or older than maxAgeMillis is stale
					long age = now - loader.timestamp;
					// A file saved in the future is stale too. Example: with maxAgeMillis
					// 86400000, a file saved two days ago has age 172800000, so it is STALE and
					// returns null.
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
		
					// Hand the new playlist to the AudioService
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}

				// A cancelled loader returns null without setting a status, so the LOADING status
				// set by the caller stays in place. A failed one ends as ERROR_LOADING.
				if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch(FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one, or FileNotFoundException would
				// never be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains("STATUS")){
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			else {
				status = PlaylistStatus.UNKNOWN;
			}
		}
		else {
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
		
	}
	
	/*
	 * @return The action prefix used by this service and its Intents
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * @param playlist The playlist to share.
	 * <p>
	 * Will overwrite the current playlist held by this service
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Success gives SAVED plus BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		
		/*
		 * Create a new loader for the playlist
		 * and use its save method
		 */
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		
		try
		{
			loader.save(this, filename);
	
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
	
			return;
		}
		
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		// Reached only when save threw an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is visible to readStatus() once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences prefs;
		
		this.status = status;
		
		// Persist the status so that readStatus() can see it
		
		prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if(edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus() before broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * @param context The context to query for the status
	 * @return whether the internal PlaylistStatus is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * @param context The context to query for the status
	 * @return whether the internal PlaylistStatus is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * @param context The context to query for the status
	 * @return whether the internal PlaylistStatus is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a running load (but not a save) and a running expansion
		if(PlaylistStatus.SAVING != this.status && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * 
	 * @param intent
	 * <p>
	 * Reads the action and extras of the Intent and runs the requested work.
	 * <p>
	 * If the action string is ACTION_LOAD, then extract the filename and maximum age and pass them to loadPlaylist().
	 * <p>
	 * If it is ACTION_EXPAND, then extract the audio files, titles, descriptions and track types resource IDs and expand the current playlist with them.
	 * <p>
	 * If it is ACTION_SAVE, then extract the filename to pass to savePlaylist().
	 * <p>
	 * If it is ACTION_CANCEL, then do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only applies when the extra is missing. createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to one day
				
				if(filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation wins over a loaded playlist. Nothing in this class resets the
				// cancelled flag, so every later load in this instance ends here.
				if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				else if(playlist == null)
				{
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist().
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if(playlist != null)
				{
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored only on success, so EXPAND and SAVE act on the last playlist that
					// loaded.
					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Read once, so a concurrent setCurrentPlaylist() cannot change the playlist in
				// the middle of the expansion.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if(originalPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				final String playlistId = originalPlaylist.id;

				// All four resource IDs are needed. The default 0 is not a valid resource ID, and
				// getStringArray throws for it.
				final int filesResId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename 			= intent.getStringExtra(EXTRA_FILENAME);

				// If a filename was given, the playlist may be saved after expanding it
				boolean saveAfterExpanding = false;
				// A null filename also passes this test. A later save then ends in ERROR_SAVING.
				if(!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if(this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					final Resources resources = this.getResources();
					if(resources != null) {
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	
						if(this.expander != null) {
							final String [] filenames = resources.getStringArray(filesResId);
							final String [] titles = resources.getStringArray(titlesResId);
							final String [] descriptions = resources.getStringArray(descriptionsResId);
							final String [] trackTypes = resources.getStringArray(trackTypesResId);
	
							// Copy the original playlist's settings into the expander
							this.expander.author = originalPlaylist.author;
							this.expander.genre = originalPlaylist.genre;
							this.expander.description = originalPlaylist.description;
							this.expander.artwork = originalPlaylist.artwork;
	
							expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result is published, so a cancelled expansion never replaces
				// currentPlaylist.
				if(this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);

					return;
				}

				if(expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the playlist to the AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before broadcasting, so receivers that call
						// getCurrentPlaylist() get the expanded playlist.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// savePlaylist() overwrites the EXPANDED status with SAVING, then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding)
					{
						this.savePlaylist(expandedPlaylist, filename);
						return;
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set early so isSavingOrExpanding() is true while the save runs.
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist originalPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(originalPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * 
	 * @param intent The Intent to queue; ACTION_CANCEL is handled here at once
	 * 
	 * Cancels the work in progress before the queued Intents are handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the Intent is queued, so CANCEL takes effect while the
		// worker is busy. The volatile fields make these writes visible to the worker.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Every later load or expansion sees this flag and is cancelled
			this.cancelled = true;

			// Stop whatever is currently in progress if anything

			if(this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(this.expander != null)
			{
				this.expander.cancel();
			}

			// stopSelf() with no start ID stops the service even if other start requests are still
			// queued.
			stopSelf();
		}
		
		// The CANCEL Intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
