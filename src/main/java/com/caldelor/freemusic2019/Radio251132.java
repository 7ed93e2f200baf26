/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while AudioCacheService tracks downloads. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Radio251132_PlaylistManager
 * service. That service reports back through local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver copies the service's playback state into the title, time label, seek bar
 * and buttons only while the service plays this activity's playlist. Both services are bound in
 * onStart and unbound in onStop, and the receivers are registered and unregistered at the same
 * points. A pending auto-play request is consumed by whichever of onServiceConnected or updateList
 * first finds both the playlist and the service present. Track context-menu actions are dispatched
 * by group id, and track-info fetches run in background tasks whose callbacks hold the activity
 * only weakly.
 */
package com.caldelor.freemusic2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and track-menu
 * listener, so the adapter calls back into onItemClick and onCreateTrackMenu.
 */
public class Radio251132 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener
{
	/**
	 * Stays -1 until onCreate fills it from StationInfo. It is used only to name the station in
	 * share text when no track text is available.
	 */
	int stationId = -1;

	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
	 * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each
	 * time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the text for the track info dialog (id 2). setTrackInfo fills them, and
	 * they survive recreation through the saved-state bundle. A null or empty value hides that
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Holds the item whose info is being fetched for the progress dialog (id 3). When it is
	 * non-null after recreation, onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. It is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of a live stream whose stats request failed with a bad page or a refusal. The
	 * next info request for that same uri skips the network and shows the item's own data.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be on screen. It is set by showTrackInfo and cleared by the
	 * dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;

	/**
	 * Used only by isParentReachable, with the feature name "material".
	 */
	private static AndromoActivity.ActivityHelper sFeatureChecker = new AndromoActivity.ActivityHelper();

	private static boolean sEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These receivers are non-null only between registration in onStart and unregistration in
	 * onStop. The null checks in onStart stop a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioStateReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private View trackInfoView;

	/**
	 * Asks for track 0 to start once both the playlist and the service exist. onServiceConnected
	 * or updateList clears it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no track was
	 * requested. It is reset to -1 once consumed, even if the service was not told to play.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * These two fields remember the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the
	 * track across the rationale dialog, the permission callback and the settings-screen round
	 * trip. A value of -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It selects
	 * the load and save path in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;

	private boolean cacheBound;

	private CacheHandle cacheHelper;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The views are looked up lazily with findViewById and then cached. onStop clears
	 * trackTitleView and seekBar so they are found again after a restart.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text put into the title view, kept even when the view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These colours are replaced by applyToolbarColors once a theme colour or a swatch colour is
	 * known.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorDark = 0xdfffffff;

	/**
	 * serviceBound is set only when the connection completes. serviceBindRequested is set as soon
	 * as bindService is called, so onStart does not bind again while a connection is still
	 * pending, and onStop still unbinds in that state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate the ringtone, notification, alarm and share items both when the track menu
	 * is built and when a chosen item is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private int toolbarColor;

	/**
	 * The state the blink timer applies on its next tick. It flips on every tick.
	 */
	private boolean labelVisible = false;

	/**
	 * Created on the thread that builds the activity. Task callbacks post to it so that dialog
	 * changes run on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Records that refresh progress was requested before the menu existed. onCreateOptionsMenu
	 * replays the request and onSaveInstanceState keeps it.
	 */
	private boolean progressWhenReady;

	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Services

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is the app's ServiceBinder holding a weak reference to the service. get()
			// can yield null, which is why the steps below check audioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Called before the playlist handoff, so the UI reflects the service only if it is
			// already on this playlist.
			refreshPlaybackUi();

			// A service already paused on this playlist resumes the blinking time label.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Hand our playlist to the service, or adopt the service's copy of the same playlist

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds no tracks it takes this activity's playlist. playerType 3
				// matches the PLAYER_TYPE extra that this activity puts on its own intents.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The service's copy of the same playlist is adopted, so the current index and
					// playback state shown here match what the service plays. The adapter is
					// pointed at that copy too.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// This consumes a request that arrived before the service connected. Both flags
				// are cleared so a later updateList does not start the track again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The cache file is selected before this activity's own cache file is merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio251132_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Blink timer

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Alternates the time label between visible and invisible on each timer tick, which
			// makes a paused position blink.
			if (currentTimeView != null)
			{
				if (labelVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Reads the service position once a second. A position of -1 shows as 0:00. The runnable
	 * reposts itself only while the service is playing, so the chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			int timeMsecs;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					timeMsecs = audioService.getPosition();
					if (timeMsecs != -1)
					{
						seekBar.setProgress(timeMsecs);
						setCurrentTimeText(TimeFormatter.format(timeMsecs));
					}
					else
					{
						seekBar.setProgress(timeMsecs);
						setCurrentTimeText("0:00");
					}

					// The delay is posted on the seek bar when there is one, and otherwise on the
					// time label.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}

				else
				{
					timeMsecs = audioService.getPosition();
					if (timeMsecs != -1)
						setCurrentTimeText(TimeFormatter.format(timeMsecs));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Track titles

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is not found, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String title)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(title);
	}

	private void resetProgressDisplay()
	{
		// Resets both the seek bar and the time label to their start.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	// Play and pause buttons

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playback is active and the service plays this
		// activity's playlist. If another screen's playlist is playing, the play button stays
		// visible here.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Broadcast receivers

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the results of the playlist manager's load, expand, save and error actions.
			String action = intent.getAction();
			if ("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This and the mode reads below run before playlist is replaced, because they
				// compare against and copy from the old playlist.
				boolean restartPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded playlist keeps the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				Playlist pl = Radio251132_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// The order is: hand the playlist to the service, rebind the list, then save.
					// The service restart applies only when it held nothing or held the same
					// playlist.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncPlaylistWithService(playlist);
					updateList();
					savePlaylist();
					if (restartPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was found, so the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Works like the loaded case, but without saving here, because the expand intent
				// already asks for a save after expanding. It also stops the refresh progress.
				boolean restartPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				Playlist pl = Radio251132_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncPlaylistWithService(playlist);
					updateList();
					if (restartPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus constant name. Only an expand error affects the
				// UI, by stopping the refresh progress.
				String statusName = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service plays this activity's
			// playlist, so another playlist's progress never shows here.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
				intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time. Stopped resets the display
				// and blanks the title unless it already reads no_track. Playing restarts the
				// once-a-second updater through refreshPlaybackUi. Paused starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					default:
						break;
				}

				// Every state change rebinds all rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds and defaults to 0.
					int timeMsecs = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timeMsecs);
					setCurrentTimeText(TimeFormatter.format(timeMsecs));
				}
				else
				{
					int timeMsecs = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(timeMsecs));
				}
			}
			else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked when the service has
				// stopped and the title does not already read no_track, so a stopped player shows
				// an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
				&&	audioService.getState() == AudioService.PlaybackState.Stopped
				&&	statusText != null
				&&	! statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title.
				String msg = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Activity

	private void expandPlaylist()
	{
		// The manager's current playlist is set to an expander-built playlist first (automatic
		// source, current order, repeat off). The EXPAND action then carries the four
		// resource-array ids and the save filename. The outcome arrives as PLAYLIST_EXPANDED or
		// ERROR, and refresh progress runs until then.
		Intent expand = new Intent("com.caldelor.freemusic2019.Radio251132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251132_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio251132/radio_playlist_901450_650169_251132";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio251132_PlaylistManager.setCurrentPlaylist(expander.build());

		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251132_track_files);
		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251132_track_titles);
		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251132_track_descriptions);
		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251132_track_types);
		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251132_playlist.json");
		expand.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		updateRefreshProgress();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void updateList()
	{
		// The first call creates the adapter with the row layout. Later calls only swap its
		// playlist.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251132));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the scroll position

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			// The scroll index comes from activity-private preferences written by
			// savePlaybackState. It defaults to 0.
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start a track requested through the intent, or the first track if auto play is pending

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// The && binds tighter than the ||, so playback starts when the service is
				// stopped, or when it is paused on a different playlist. A service paused on this
				// same playlist keeps its paused track.
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(autoPlayTrackIndex);
				// The requested index is dropped even when the service was left alone.
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(0);
			}
			else
				return;

			// This is reached only when one of the two requests was examined. A pending request is
			// never kept past the first time both playlist and service are present.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file named for audio activities, holding PLAYLIST_MODE and REPEAT_MODE.
		// This is separate from getPreferences, which stores the list scroll index and current
		// track.
		return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistOrder getPlaylistMode()
	{
		// The order comes from this activity's playlist, then from the service's playlist, and
		// only then defaults to SEQUENTIAL.
		Playlist.PlaylistOrder order = null;
		if (order == null)
		{
			if (playlist != null)
				return playlist.order;
			if (audioService != null)
				return audioService.getPlaylistOrder();
			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}

	private void setPlaylistMode(Playlist.PlaylistOrder newMode, String enableMessage)
	{
		// The order is written to both the local playlist and the service's playlist, which may be
		// the same object, and is then persisted by name. A null or empty message shows no toast,
		// as with the menu items.
		if (playlist != null)
			playlist.order = newMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.order = newMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (enableMessage != null && enableMessage.length() > 0)
			showToast(enableMessage);
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String enableMessage)
	{
		// The repeat mode goes to the service through its setter and to the local playlist, then
		// is persisted by name.
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (enableMessage != null && enableMessage.length() > 0)
			showToast(enableMessage);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved. The layout manager returns -1 when no row is
			// fully visible, which is stored as 0.
			int trackScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackScrollPos == -1)
				trackScrollPos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", trackScrollPos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// The guard used throughout: true only when the service exists, this activity has a
		// playlist, and both name the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// Visibility is restored because the timer may have stopped on a hidden tick. Nothing
		// happens before the time label has been found.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// A single Toast is reused, so quick toggles replace its text instead of queuing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int iconColor)
	{
		// An iconColor of -1 means no colour was supplied, so the toolbar theme's primary colour
		// is used. If that theme is missing, accentColor keeps its earlier value.
		if (iconColor == -1)
		{
			int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
				accentColor = iconColor;
			}
		}
		else
			accentColor = iconColor;

		// The dark accent starts equal to accentColor and is replaced by the theme's accent colour
		// when the toolbar theme exists.
		accentColorDark = accentColor;
		int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (themeId != 0)
			accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);

		ImageView iv;

		// Tints play, pause and stop, and colours the title and time texts, skipping any view that
		// is missing from the layout.
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(accentColor);
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
	{
		// A swatch of -1 leaves the controls' background unchanged. The text colour is still
		// applied, and -1 there falls back to the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sFeatureChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio251132_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getEventName()
	{
		// Lower-casing "Radio" and appending "_event" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void updateRefreshProgress()
	{
		boolean startWhenReady;
		// With the menu item present, its action view is expanded at once. Without it, the request
		// is remembered so that onCreateOptionsMenu can start it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
			startWhenReady = true;

		progressWhenReady = startWhenReady;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service plays this playlist. An inactive service only resets the
		// time to 0:00.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is taken from the service only when the cached view is null, which is
				// the case after onStop or playTrack.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// progressUpdater reschedules itself every second only while playing; a pending run
				// is removed first, so only one chain runs.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the freshly loaded playlist to the service, carrying over the service's current track
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Both callers assign playlist before calling, so the matches check compares against the
		// new playlist. When they match, only the playback state is copied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist keeps it, and the new playlist is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service playlist's index is kept when its item agrees with the service's
					// current item. Otherwise the current item is looked up by equality, then by
					// uri. For example, if the service is on index 4 but the reordered list has
					// that item at 2, index 2 is used. When nothing is found, -1 fails
					// isValidIndex and the index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist reports the same playing or paused state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio251132_activity_title);

		// The stub inflates the radio control bar. NO_ID leaves the inflated root with the id from
		// its own layout.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			final View controls = controlStub.inflate();
			if (controls == null)
				controlStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layoutManager is kept so that savePlaybackState and updateList can read and set the
		// scroll position.
		RecyclerView rv = recyclerView = (RecyclerView)findViewById(R.id.recycler);
		rv.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationInfo.getStationId(this);

		// Restore saved instance state

		boolean gettingTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Notes that an info fetch was in flight when the activity was recreated.
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Track requested by the launching intent

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launch asked for no particular track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load a saved playlist if the playlist can be expanded, otherwise build it from the resources

		if (!Radio251132_PlaylistManager.isLoadingOrExpanding(this))
		{
			// This branch runs only when the manager is not already loading or expanding, for
			// example on a first launch. A busy manager will deliver its playlist by broadcast
			// instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio251132_track_types, R.array.Radio251132_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is in milliseconds: 86400000 is 24 hours. It is 0 while track
				// info is shown or pending.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio251132/radio_playlist_901450_650169_251132";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio251132_track_files, R.array.Radio251132_track_titles, R.array.Radio251132_track_descriptions, R.array.Radio251132_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start, because a restored bundle already
			// holds it. An expansion in progress shows refresh progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio251132_track_types, R.array.Radio251132_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio251132_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 applies theme colours until a toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			// Cancelling with interruption stops the fetch before the activity goes away.
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together and only once until onStop. The PLAYER_TYPE extra of 3
		// matches the playerType this activity gives the service.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent i = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioStateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			// The three receivers go to the local broadcast manager with the default category, so
			// only in-app broadcasts reach them.
			if (audioStateReceiver != null)
				localBroadcastManager.registerReceiver(audioStateReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caldelor.freemusic2019.Radio251132.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// This does nothing until the service connects, because audioService is null on a first
		// start.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is not saved while the manager is saving or expanding, so the save does not
		// race work that is already in progress.
		if (playlistExpandable && !Radio251132_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also runs when the bind was requested but never completed.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioStateReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink timer and the updater chain both stop, and the time label is left visible.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached views are cleared so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position, player state and current index on every pause.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys are read back in onCreate. The dialog's scroll offset is captured only while
		// that dialog is showing.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null)
			{
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Rebuild the playlist if it was only expanded, or reload it if it was saved

		if (playlistExpandable)
		{
			// Runs only for expandable playlists.
			AdManager.refresh();

			// An EXPANDED status repeats the expansion. A SAVED status reloads the file with a
			// 24-hour maximum age. Any other status leaves the playlist as it is.
			PlaylistStatus status = Radio251132_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, listener stats, description) shows its
		// heading, separator line and text together when its value is non-empty, and hides all
		// three otherwise. The title falls back to track_has_no_title.
		if (id == 2)
		{
			if (this.showingTrackInfo
			&&	trackInfoView != null)
			{
				TextView tv;
				View heading;
				View line;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted because the dialog has not been laid out yet, so an
						// immediate scrollTo would have no effect.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}

		else if (id == 3)
		{
			// Preparing the progress dialog is what starts the fetch, so the item must be set
			// before showDialog(3).
			final AudioItem item = this.pendingTrackItem;

			if (item != null)
			{
				// Live streams are queried for listener stats; other tracks are read from the asset or the file

				String url = item.uri;
				if (item.type.isLiveStream())
				{
					// When this uri already failed, the network is skipped and the item is shown
					// with empty stats. The return leaves the progress dialog to showTrackInfo,
					// which removes it.
					if (!isDifferentFromLastHtml(url))
					{
						showTrackInfo(item, ListenerStats.empty());
						return;
					}

					this.pendingTrackItem = item;
					// The callback holds the activity weakly. On a result it calls showTrackInfo,
					// and on a bad-page or refused error it records the uri.
					FileTrackCallback callback = new FileTrackCallback(this, item);
					FileCallbacks streamTask = new FileCallbacks(callback);
					trackInfoTask = streamTask;
					streamTask.execute(url);
				}
				else
				{
					this.pendingTrackItem = item;
					TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// A playlist folder is put in front of the file name. For example,
							// folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
							// empty folder opens "a.mp3".
							String trackFile = folder == null || "".equals(folder) ? fileName : folder + "/" + fileName;
							AssetFileDescriptor afd = this.getAssets().openFd(trackFile);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task and item are cleared, and
							// a posted runnable shows the item with empty stats.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;

							if (handler != null)
								handler.post(new TrackIoErrorRunnable(this, item));
						}
					}
					else
					{
						// Non-asset tracks are read from their uri by a StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(url);
					}
				}
			}
			else
			{
				// With no item there is nothing to fetch, so a posted runnable removes the
				// progress dialog after this preparation finishes.
				if (handler != null)
					handler.post(new ClearTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// The share item is either shown as an action or removed. The refresh item is kept only
		// when needRefreshAction is set.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays refresh progress that was requested before the menu item existed.
			if (this.progressWhenReady)
				updateRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items this switch does not mark as handled fall through to the superclass. The result is
		// true if either one handled the item.
		boolean returnValue = false;
		int id = item.getItemId();

		AudioItem audioItem;

		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;

			case R.id.refresh:
				// The scroll position and state are saved before the playlist is rebuilt from the
				// resources.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				returnValue = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				returnValue = true;
				break;
			case R.id.share:
				String msg = "";
				String trackString;
				// The share text comes first from the active service (listening_to with its
				// now-playing text, plus the uri of a remote item). Next comes the local current
				// item, and last the station name. An empty result falls back to the station name.
				if (audioService != null && audioService.isActive())
				{
					trackString = audioService.getNowPlayingText();
					if (trackString != null && trackString.length() > 0 && ! trackString.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, trackString);
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (msg.length() > 0)
							msg = msg + " ";
						msg = msg + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					audioItem = playlist.getCurrentItem();
					msg = buildNowPlayingText(audioItem);
				}
				String text = msg.length() == 0 ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : msg;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				returnValue = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			default:
				break;
		}

		boolean superReturnValue = false;
		if (!returnValue)
			superReturnValue = super.onOptionsItemSelected(item);

		return returnValue || superReturnValue;
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no write-settings permission to check, so the answer is true.
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			granted = Settings.System.canWrite(this);
		return granted;
	}

	private void checkStoragePermissionAndSet(int requestCode, int trackIndex)
	{
		// The request is stored first, because the rationale dialog and the permission callback
		// carry only the request code.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks again only after OK. Cancel or dismissal drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio251132.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}

		else
		{
			// The permission is already held, so the track is set at once. The codes map 1 to
			// ringtone, 2 to notification and 3 to alarm.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// OK opens the system write-settings screen for this app with request code
						// 50, which onActivityResult handles on return.
						intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The stored track index is used because the result carries only the code. An empty
		// grantResults, as after a cancelled request, sets nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including unrelated codes.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if the write settings permission was granted by the user

		if (requestCode == 50)
		{
			// On return from the settings screen the storage-permission step follows only if
			// writing is now allowed and a request is still pending.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					checkStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		Intent playIntent;

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist and is told to play its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 3;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}

		else if (id == R.id.prev)
		{
			// When the service is on this playlist, previous and next go to the service. Otherwise
			// only the local current index moves, and the rows are rebound without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle order, with a toast.
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as -1 for a row without a position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// The item is read from the adapter at the same position, so the adapter and the playlist
		// must list tracks in the same order. Nothing is sent without an adapter, an item or a
		// service.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached view makes refreshPlaybackUi set the new title.
			trackTitleView = null;
			// When not yet bound, the play intent also binds the service, and onServiceConnected
			// refreshes the UI later.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item's id carries the track index and its group selects the action. Group 6 is
		// track info; 1 to 3 set sounds; 4 shares; 11 to 13 download, or cancel a download; 14 and
		// 15 play; 16 pauses; 17 stops; 18 resets progress; 19 deletes the cached file.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				boolean success = false;
				AudioItem trackItem;
				Intent serviceIntent;

				switch (groupId)
				{
					case 1:
						if (ringtoneAllowed)
						{
							// Setting a sound needs write-settings access first, and then the
							// storage permission.
							if (canWriteSettings())
								checkStoragePermissionAndSet(1, trackIndex);
							else
								requestWriteSettingsPermission(1, trackIndex);
							return true;
						}
						break;
					case 2:
						if (notificationSoundAllowed)
						{
							if (canWriteSettings())
								checkStoragePermissionAndSet(2, trackIndex);
							else
								requestWriteSettingsPermission(2, trackIndex);
							return true;
						}
						break;
					case 3:
						if (alarmSoundAllowed)
						{
							if (canWriteSettings())
								checkStoragePermissionAndSet(3, trackIndex);
							else
								requestWriteSettingsPermission(3, trackIndex);
							return true;
						}
						break;
					case 4:
						if (shareAllowed)
						{
							Intent intent = null;
							if (this.playlist != null)
							{
								AudioItem audioItem = this.playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									// An empty text falls back to listening_to with the station
									// name.
									String msg = buildNowPlayingText(audioItem);
									if (msg.length() == 0)
										msg = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, msg);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							if (intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;
					case 11:
						if (playlist != null)
						{
							trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
							{
								// Two separate request codes from NotificationIds keep the play
								// and load PendingIntents from replacing each other. The load
								// intent lets the service reload the saved playlist before it
								// plays.
								int notificationId = NotificationIds.next();
								Playlist pl = this.playlist;
								String trackTitle = trackItem.title;

								Intent playServiceIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
								playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
								playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
								if (pl != null)
									playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", pl.id);
								playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251132_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty())
									playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", trackTitle);

								Intent loadIntent = Radio251132_PlaylistManager.createLoadIntent(this, "Radio251132_playlist.json");
								playServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

								PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playServiceIntent, 0);
								if (pendingPlayIntent != null)
								{
									// Through the bound cache service the download starts
									// directly. Otherwise the cache service is started with a
									// DOWNLOAD action that carries the pending play intent to fire
									// after download.
									if (audioCacheService != null)
										audioCacheService.download(trackItem.uri, false, true, pendingPlayIntent);
									else
									{
										serviceIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
										serviceIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(serviceIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						if (playlist != null)
						{
							trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
							{
								// Downloads the track without playing it, through the binder or
								// through a started DOWNLOAD action.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(trackItem.uri);
									return true;
								}

								serviceIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
								serviceIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
								startService(serviceIntent);
								return true;
							}
						}
						break;
					case 13:
						if (playlist != null && audioCacheService != null)
						{
							trackItem = playlist.getItem(trackIndex);
							if (trackItem != null)
							{
								audioCacheService.cancelDownload(trackItem.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						// Pause and stop act only when the service is on this playlist and the
						// chosen track is the current one.
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
							return true;
						}
						break;
					case 17:
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
							return true;
						}
						break;
					case 18:
						if (audioService != null && playlist != null)
						{
							// A current track is stopped before its saved progress is reset to 0.
							// Another track only has its progress reset, which needs the cache
							// service. The rows are rebound after either.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								success = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								success = true;
							}

							if (success)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						if (playlist != null)
						{
							trackItem = playlist.getItem(trackIndex);
							if (trackItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCached(trackItem.uri);
									return true;
								}

								serviceIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
								startService(serviceIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (this.playlist != null)
			{
				// The item is stored before showDialog(3), because preparing that dialog starts
				// the fetch for it.
				AudioItem trackItem = this.playlist.getItem(trackIndex);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					this.pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			// Cases that break without acting also end here, so any item with a track index counts
			// as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean isDifferentFromLastHtml(String filename)
	{
		// A null uri gives false, as does a uri that matches the last failed stream.
		if (filename != null
		&&	! filename.equals(this.lastBadHtml))
			return true;
		else
			return false;
	}

	private boolean isCachedOnDisk(String filename)
	{
		// The file path is resolved through the cache service. A missing service or an empty name
		// gives false.
		if (audioCacheService != null
		&&	filename != null
		&&	filename.length() > 0)
			return new File(audioCacheService.getPath(filename)).exists();
		else
			return false;
	}

	void showTrackInfo(final AudioItem item, final ListenerStats meta)
	{
		// This can be called from task callbacks, so the dialog work is posted to the handler. The
		// progress dialog is removed before the info dialog is filled and shown.
		this.trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, meta);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// Only valid indices get a menu. The info item is added whenever the item exists, and the
		// ringtone item also needs telephony.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.ringtoneAllowed && hasTelephony())
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (this.notificationSoundAllowed)
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (this.alarmSoundAllowed)
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (this.shareAllowed)
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have a name. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private void setAsRingtone(int trackIndex, int type)
	{
		AudioItem audioItem = null;

		boolean isExternalStorageWritable = "mounted".equals(Environment.getExternalStorageState());

		// The checks run in this order: mounted external storage, a playlist, a valid index, not a
		// live stream, and telephony for the ringtone type. Each failure shows its own toast.
		if (!isExternalStorageWritable)
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		else if (playlist == null)
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
		{
			audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				else
				{
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The service receives the item, the playlist folder and the type. Its
						// outcome is broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
			.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
			.create();
		}

		else if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the running task and removes the dialog, so the next showDialog(3)
			// builds it again.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		else
			return super.onCreateDialog(id);
	}

	private void setTrackInfo(final AudioItem item, final ListenerStats meta)
	{
		// With empty stats, the title is the item title and the stats text is empty, which hides
		// that section. Otherwise the song title follows two line separators, and the stats lines
		// list status, current and unique listeners, peak, maximum and bitrate.
		if (meta == null || meta == ListenerStats.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String sep = System.getProperty("line.separator");

			if (meta.getSongTitle().length() > 0)
				this.trackInfoTitle = item.title + sep + sep + meta.getSongTitle();
			else
				this.trackInfoTitle = item.title;

			StringBuilder shoutcast = new StringBuilder();
			// A non-zero status reads as online.
			shoutcast.append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcast.append(sep);
			shoutcast.append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners));
			shoutcast.append(sep);
			shoutcast.append(getString(R.string.metadata_peak_listeners, meta.peakListeners));
			shoutcast.append(sep);
			shoutcast.append(getString(R.string.metadata_max_listeners, meta.maxListeners));
			shoutcast.append(sep);
			shoutcast.append(getString(R.string.metadata_bitrate, meta.bitrate));
			trackInfoShoutcast = shoutcast.toString();
		}

		// Artist, album and year are cleared, so their sections are hidden. The description comes
		// from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button value it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void loadPlaylist(long cacheAge)
	{
		// The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
		// expansion.
		Intent i = new Intent("com.caldelor.freemusic2019.Radio251132.PlaylistManager.action.LOAD", null, this, Radio251132_PlaylistManager.class);
		i.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251132_playlist.json");
		i.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
		startService(i);
	}

	private void savePlaylist()
	{
		Intent i = new Intent("com.caldelor.freemusic2019.Radio251132.PlaylistManager.action.SAVE", null, this, Radio251132_PlaylistManager.class);
		i.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251132_playlist.json");
		// The manager's current playlist is set before the service starts, so the save writes this
		// playlist.
		Radio251132_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. Album "Live" and artist
	 * "Band" give "Song (Live, Band)"; artist "Band" alone gives "Song (Band)". A web link is
	 * appended after a space. Without a title the uri is used, and a non-empty result passes
	 * through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					// Album and year without an artist give "Song (Live, 1999)", and a year alone
					// gives "Song (1999)".
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;
					title = details + ")";
				}

				if (item.isRemote())
					msg = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					msg = title;
			}
			else
			{
				// Without a title the uri alone becomes the text, and an empty uri leaves the
				// result empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					msg = item.uri;
			}
		}

		return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
	}

	static class FileTrackCallback implements FileCallbacks.ResultListener
	{
		/**
		 * The weak reference lets a stats request outlive the activity without keeping it alive. A
		 * collected activity makes both callbacks do nothing.
		 */
		private final WeakReference<Radio251132> radio;
		private final AudioItem item;

		FileTrackCallback(Radio251132 radio, AudioItem item)
		{
			this.radio = new WeakReference<Radio251132>(radio);
			this.item = item;
		}

		@Override
		public void onError(String url, int code)
		{
			Radio251132 radio = this.radio.get();
			if (radio == null)
				return;

			// Remember a stream that returned no stats so it is not queried again
			if (code == FileCallbacks.ERROR_BAD_PAGE || code == FileCallbacks.ERROR_REFUSED)
				radio.lastBadHtml = item.uri;
		}

		@Override
		public void onResult(ListenerStats meta)
		{
			Radio251132 radio = this.radio.get();
			if (radio == null)
				return;

			radio.showTrackInfo(item, meta);
		}
	}

	static class TrackInfoResultCallback implements TrackInfoCallback
	{
		/**
		 * Each result is handed to a new Radio251132_TrackInfoReceiver built for this item.
		 */
		private final WeakReference<Radio251132> radio;
		private final AudioItem item;

		TrackInfoResultCallback(Radio251132 radio, AudioItem item)
		{
			this.radio = new WeakReference<Radio251132>(radio);
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			Radio251132 radio = this.radio.get();
			if (radio == null)
				return;

			new Radio251132_TrackInfoReceiver(radio, item).onTrackInfo(info);
		}
	}

	static class TrackIoErrorRunnable implements Runnable
	{
		private final WeakReference<Radio251132> radio;
		private final AudioItem item;

		TrackIoErrorRunnable(Radio251132 radio, AudioItem item)
		{
			this.radio = new WeakReference<Radio251132>(radio);
			this.item = item;
		}

		@Override
		public void run()
		{
			// Shows the item's own data with empty stats after an asset could not be opened.
			Radio251132 radio = this.radio.get();
			if (radio != null)
				radio.showTrackInfo(item, ListenerStats.empty());
		}
	}

	static class ClearTrackInfoRunnable implements Runnable
	{
		private final WeakReference<Radio251132> radio;

		ClearTrackInfoRunnable(Radio251132 radio)
		{
			this.radio = new WeakReference<Radio251132>(radio);
		}

		@Override
		public void run()
		{
			// Removes the progress dialog when there was no item to fetch.
			Radio251132 radio = this.radio.get();
			if (radio != null)
				radio.removeDialog(3);
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * radio must be assigned before execute, because doInBackground reads its playlist and
		 * services.
		 */
		Radio251132 radio;

		@Override
		protected final Boolean doInBackground(Object... args)
		{
			// For each playlist item the cache service knows about, the cached flag is checked
			// against the file on disk and playback states are checked against the service. The
			// result tells onPostExecute whether to rebind rows.
			boolean changed = false;
			String requestURI;
			AudioItem trackItem;
			AudioItem serviceItem;
			CacheItem cacheItem;
			boolean inServicePlaylist;
			boolean storageAvailable;
			boolean autoDownload;
			boolean useCurrentTrack;
			CacheItem.CacheState currentState;
			CacheItem.CacheState newState;
			int trackCount;

			Playlist radioPlaylist = radio.playlist;
			if (radioPlaylist != null && radio.audioCacheService != null)
			{
				storageAvailable = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null)
				{
					inServicePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service is on another playlist, an empty item is used so that no
					// track counts as current.
					serviceItem = inServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						trackItem = radio.playlist.getItem(i);
						if (trackItem != null)
						{
							requestURI = trackItem.uri;
							useCurrentTrack = trackItem.isSameAs(serviceItem);
							if (radio.audioCacheService.isTracked(requestURI))
							{
								cacheItem = radio.audioCacheService.getCacheItem(requestURI);
								// A cached item loses its flag when caching is disabled or its
								// file is missing. A DOWNLOADED item that is not flagged gains the
								// flag when its file exists, and is otherwise reset to NONE.
								if (cacheItem.cached)
								{
									if (!storageAvailable || !radio.isCachedOnDisk(cacheItem.fileName))
									{
										radio.audioCacheService.setCachedFlag(requestURI, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && radio.isCachedOnDisk(cacheItem.fileName))
										radio.audioCacheService.setCachedFlag(requestURI, true);
									else
										radio.audioCacheService.setState(requestURI, CacheItem.CacheState.NONE);
									changed = true;
								}

								currentState = cacheItem.state;

								// Start a queued download, or stop items that are no longer the service's current track
								if (autoDownload && currentState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										radio.audioCacheService.downloadFile(trackItem.uri);
								}
								else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
								&&	(!inServicePlaylist || !useCurrentTrack))
								{
									radio.audioCacheService.setState(requestURI, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the service's playback state on its current track

							if (inServicePlaylist && useCurrentTrack)
							{
								// A playing stream is marked STREAMING and a playing file PLAYING.
								// A stopped service hits continue and leaves the state as it is.
								if (radio.audioService.isPlaying())
									newState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if (radio.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else
									continue;
								radio.audioCacheService.setState(requestURI, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Check each item's downloaded file

					trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						trackItem = radio.playlist.getItem(i);
						if (trackItem != null)
						{
							requestURI = trackItem.uri;
							if (radio.audioCacheService.isTracked(requestURI))
							{
								cacheItem = radio.audioCacheService.getCacheItem(requestURI);
								if (cacheItem.cached)
								{
									// A flagged item whose file is present is skipped without
									// counting as a change.
									if (storageAvailable && radio.isCachedOnDisk(cacheItem.fileName))
										continue;
									radio.audioCacheService.setCachedFlag(requestURI, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && radio.isCachedOnDisk(cacheItem.fileName))
										radio.audioCacheService.setCachedFlag(requestURI, true);
									else
										radio.audioCacheService.setState(requestURI, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Notify the adapter of the data set change if necessary
			if (!this.isCancelled() && changed && this.radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
