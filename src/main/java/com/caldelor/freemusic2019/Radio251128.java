/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop controls, a share action and a per-track context menu.
 * The playlist is built in place from resource arrays, or, when it is expandable, is loaded,
 * expanded and saved by Radio251128_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist field. onStart binds AudioService and
 * AudioCacheService and registers three local receivers; onStop undoes all of it, so broadcasts
 * and service calls only reach this screen while it is started. AudioServiceReceiver and a
 * self-reposting progress runnable keep the title, time, seek bar and button visibility in step
 * with the service, but only while the service plays this screen's own playlist. Track details go
 * through two managed dialogs: id 3 shows progress while a background lookup runs, and id 2 shows
 * the result from fields that survive recreation.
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

/**
 * Acts as click listener for the control buttons and as the adapter's listener for row taps and
 * per-row context menus, so the adapter reports every row event back to this one activity.
 */
public class Radio251128 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {

	/**
	 * The list the adapter shows and the service is handed. It is replaced whole when the playlist
	 * manager broadcasts a result, and on service connection it can be swapped for the service's
	 * own instance so both share one current index.
	 */
	private Playlist playlist;

	private static boolean enabled = true;
	
	/**
	 * Inflated by onCreateDialog(2), filled by onPrepareDialog(2) and read by onSaveInstanceState
	 * for the scroll offset of the details text.
	 */
	private View trackInfoView;
	
	/**
	 * Restored from the bundle key "LastBad7Html"; when a live stream's URI equals it, the details
	 * lookup is skipped and empty listener stats are shown instead.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when Playlist.isExpandable reports so for the resource arrays; decides whether the
	 * playlist goes through the manager service (load, expand, save) or is built directly in
	 * onCreate, and gates the work in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; onCreate resets
	 * it to false and updateAdapter or onServiceConnected clear it after use.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Set true while the framework retains state across a configuration change and reset to false
	 * in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action, kept only while refreshPending is true; its action view is expanded and
	 * collapsed to show that an expand is running.
	 */
	private MenuItem refreshItem;

	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds and which groups
	 * onContextItemSelected acts on; with the values here only share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; true only for expandable playlists.
	 */
	private boolean refreshPending;

	/**
	 * This block holds what the track-details dialog shows; all of it is written to the bundle so
	 * dialog 2 can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Last text passed to setTrackTitle, even when no view was found; saved and restored so the
	 * title reappears after recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * Reference to the player taken from its binder; it stays set after a disconnect and is
	 * dropped only in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding goes true when bindService is called and serviceBound when the connection
	 * arrives; onStop clears both, and the pair keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 until onCreate reads it from StationInfo; used for the station name in the share
	 * fallback.
	 */
	int stationIndex = -1;
	
	/**
	 * The running details lookup and the item it is for; trackInfoItem is saved as
	 * "GettingTrackInfo" so a recreated activity restarts the lookup when dialog 3 is prepared
	 * again.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent extra "AutoPlayTrack"; -1 means none, and it is reset
	 * to -1 once played by onServiceConnected or updateAdapter.
	 */
	private int autoPlayTrack = -1;
	
	private SeekBar progressBar;

	private TextView timeCurrentView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private CacheHandle cacheState;
	/**
	 * Started elsewhere with its activity field set; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm, plus the track index; both stay set across
	 * the permission dialog, the system settings screen or the runtime permission request, and go
	 * back to -1 when the request ends either way.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * One Toast reused by showToast, so each new message sets text on the same instance rather
	 * than creating another.
	 */
	private Toast toast = null;

	/**
	 * Flipped on every blinker tick.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks
	 * touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	// toggles the visibility of the current time to make it blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The view takes the state held before the flip: starting from false the ticks
				// give INVISIBLE, VISIBLE, INVISIBLE and so on.
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		// Both analytics hooks report a fixed title from resources and the type "Radio".
		return getString(R.string.Radio251128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Gives "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the views looked up later: the music_controls stub, the
		// recycler, track_title, time_current, seekbar and contentAdLayout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: the controls stub is inflated before the buttons are looked up,
		// the list exists before any updateAdapter call, and saved state is read before the
		// playlist path is chosen because it changes the load's max age.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio251128_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// Controls come from a ViewStub filled with radio_controls; if inflation gives no view
			// the stub is hidden so no empty bar takes space.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout with the id it declares itself.
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are found once and cached; updatePlayPauseButtons looks them up again only if
		// they are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		list = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when adapter contents change, which
		// happens on every playback broadcast.
		list.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);

		// Read only when still -1, so one instance looks it up once.
		if (stationIndex == -1) {
			stationIndex = StationInfo.getStationId(this);
		}

		// True when a details lookup was running before recreation; that forces a max age of 0 on
		// the playlist load below.
		boolean skipPlaylistLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item is what makes onPrepareDialog(3) start the lookup again after
			// recreation.
			skipPlaylistLoad = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");	
			// Restored text is shown right away, before the service connects and refreshes it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, meaning nothing to play automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// When the manager is already loading or expanding, no new load is started; the running
		// one will broadcast its result to PlaylistManagerReceiver.
		if (Radio251128_PlaylistManager.isLoadingOrExpanding(this)) {
			// The expandable flag is recomputed only on a fresh start; after recreation the saved
			// value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						  R.array.Radio251128_track_types, R.array.Radio251128_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio251128_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet, so this only sets progressPending for
				// onCreateOptionsMenu to act on.
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					  R.array.Radio251128_track_types, R.array.Radio251128_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Max age is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) on a plain start, and 0
				// when a details lookup or the details dialog is being restored.
				loadPlaylist(!skipPlaylistLoad && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0);
			} else {
				// A non-expandable playlist is built right here from the resource arrays, with
				// shuffle order from preferences and repeat off, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio251128/radio_playlist_901450_650169_251128";
				Playlist.PlaylistExpander withResources = expander.withResources(this,
						R.array.Radio251128_track_files, R.array.Radio251128_track_titles,
						R.array.Radio251128_track_descriptions, R.array.Radio251128_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.order = getShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.ownerClassName = this.getClass().getName();
				playlist = withResources.build();

				updateAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);	
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		
		// -1 means no background color came with the swatch; otherwise the controls bar takes the
		// toolbar color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onDestroy() {

		// The lookup is cancelled so its callback does not post dialog work for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);


		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the details dialog shows; otherwise the key is
		// left out and restore reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being carried across a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		 
		// Player type is refreshed on each start, so changes made on other screens apply when
		// returning.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Both services bind together on the first start after an onStop; BIND_AUTO_CREATE starts
		// a service if it is not running. Player type 3 is the same value this class sets on
		// audioService.playerType elsewhere.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so one start never registers a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls now in case the service was already bound; otherwise
		// onServiceConnected does it.
		updatePlayerState();
		
	}
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String soundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE : 
				stringId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION :
				stringId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM : 
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringId);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Each branch acts only when the service is connected, except shuffle, repeat and the
		// local prev/next moves, which work on the activity's own playlist.
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			// Hands the whole playlist to the service first, then starts the play action at the
			// current index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null,
										   this, audioService.getClass());
				intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, prev and next go through the service;
			// otherwise only the local cursor moves and the list redraws to show the new current
			// row.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and is persisted by setShuffleMode.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it reads as OFF,
			// so a tap sets ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF : 
					// not repeating
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK : 
					// repeating one
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS : 
					// repeating all
					setRepeatMode(Playlist.RepeatMode.OFF, 
								  getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
		
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// details) and its item id carries the row position, which onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a phone radio; hasCellularPhone is false on devices
			// reporting PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, each with its own toast: storage mounted,
	 * playlist present, item at the index, not a live stream, and for ringtones a phone radio.
	 * Only then is SetRingtoneService started with the item, folder and type; it reports back
	 * through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG).show();

					} else if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Before Android M the write-settings permission is granted at install, so the result is true;
	 * from M on the system is asked each time.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Defaults to true when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellularPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasCellularPhone = false;
			}
		}
		
		return hasCellularPhone;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Share stays in the menu with an icon when shareVisible is set and is removed otherwise.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; if progress was requested before
		// the menu existed, it starts now that refreshItem is set.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		
        // Repeat choices need a playlist to count as handled; the shuffle choices leave result
        // false, so those items are also passed to super.
        switch (menuItem.getItemId()) {
			case R.id.repeat_mode_off : 
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all : 
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
	        
			// The text is chosen in order: the service's now-playing text plus the stream URI for
			// remote items, then the local current item, then "listening to" with the station
			// name. Example: now playing "Live" on a remote item gives the listening_to text for
			// "Live" followed by a space and the URI.
			case R.id.share :
				String shareString = "";
				if ((audioService != null) && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += item.uri;
					}
					
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareString = buildListeningText(playlist.getCurrentItem());

				}
				
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);

				result = true;
				break;

			case R.id.refresh :
				// Saves the scroll position and player state before asking the manager to rebuild
				// the playlist.
				savePreferences();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
	
				result = true;
        		break;

			case R.id.goto_current_track :
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        result = true;
		        break;

			case R.id.stop : 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				result = true;
				break;

			default:
				break;
        }
        
        if (!result) {
        	result = super.onOptionsItemSelected(menuItem);
        } 
        
        return result;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		
		// The item id is the track position set when the menu was built; -1 means the item did not
		// come from that menu.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1 : // ringtone
				// Writing a system sound needs write-settings access; without it the request is
				// parked and the user is sent to the settings screen first, and onActivityResult
				// resumes it.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAction(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
				
			case 2 : // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAction(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
				
			case 3 : // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAction(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
				
			case 4 : { // share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = buildListeningText(item);
							// An item that gives no text falls back to the station name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										StationInfo.getStationName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText); 
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
				
			case 6 : { // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Shows the progress dialog; onPrepareDialog(3) starts the lookup for
						// trackInfoItem.
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			}
				
			case 11 : { // download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only downloadable, non-live items can be fetched.
					if ((item != null) && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from
						// NotificationIds.next(): with flags 0 a matching existing PendingIntent
						// would be returned with its old extras, so reused codes could play the
						// wrong track.
						int intentId = NotificationIds.next();
						Playlist playlistToPlay = playlist;
						String itemTitle = item.title;
						Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", 
													   null, this, AudioService.class);
						playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
						
						if (playlistToPlay != null) {
							playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID",
									playlistToPlay.id);
						}

						playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX",
										 Radio251128_PlaylistManager.getActionPrefix());
						
					    if ((itemTitle != null) && !itemTitle.isEmpty()) {
					    	playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", itemTitle);
					    }
					    
					    // The nested load intent lets the play request reload the saved playlist
					    // JSON when it fires, since the activity may be gone by then.
					    Intent loadIntent = Radio251128_PlaylistManager.createLoadIntent(this,
					    		"Radio251128_playlist.json");
					    playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
					    				 PendingIntent.getService(this, NotificationIds.next(),
					    										  loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

						if (pendingPlayIntent != null) {
							// The bound cache service is used directly when present; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI and autoplay extras.
							if (cacheService != null) {
								cacheService.download(item.uri,
													  false,
													  true,
													  pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
								downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								
								startService(downloadIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
				
			case 12 : { // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
															   null, getApplicationContext(),
															   AudioCacheService.class);
							downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
				
			case 13 : { // cancel download
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
				
			case 14 :
			case 15 : // play track
				playTrack(trackIndex);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			case 16 : // pause
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop apply only when the service holds this playlist and the
					// chosen row is its current track; otherwise nothing is sent.
					if ((playlist.isSamePlaylist(audioService.getPlaylist())
						 && playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17 : // stop
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())
						 && playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18 : { // set priority
				if ((audioService != null) && (playlist != null)) {
					// Playback stops if the row is the service's current track, and the row's
					// cached progress is reset to 0 when the cache service is bound; the list
					// redraws if either happened.
					boolean skip = ((playlist.isSamePlaylist(audioService.getPlaylist()))
									 && playlist.isCurrentIndex(trackIndex));
					if (skip) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
					}

					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						skip = true;
					}
					
					if (skip) {
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				
				}
				break;
			}
				
			case 19 : { // delete cached file
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE",
															   null, getApplicationContext(),
															   AudioCacheService.class);
							deleteIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Every handled group, including one that did nothing because its flag was off, consumes
		// the selection.
		return true;
	}

	/**
	 * Examples: title "Song", artist "A", album "B" gives "Song (A, B)". Title alone gives "Song".
	 * Remote items append their URI after a space. Without a title only the URI is used. A
	 * non-empty result is wrapped in the listening_to string; otherwise an empty string is returned.
	 */
	private String buildListeningText(AudioItem item) {
		StringBuilder shareString = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				// The third part in the parentheses is the item's year; title "Song", album "B",
				// year "1999" gives "Song (B, 1999)".
				String composer = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasComposer = (composer != null) && (composer.length() > 0);

				if (hasArtist || hasAlbum || hasComposer) {
					shareString.append(title).append(" (");
					
					if (hasArtist) {
						shareString.append(artist);
						
						if (hasAlbum) {
							shareString.append(", ").append(album);
						}
						if (hasComposer) {
							shareString.append(", ").append(composer);
						}
					
					} else if (hasAlbum) {
						shareString.append(album);
						
						if (hasComposer) {
							shareString.append(", ").append(composer);
						}
					
					} else if (hasComposer) {
						shareString.append(composer);
					}
					
					shareString.append(")");
				
				} else {
					shareString.append(title);
				}
				
				if (item.isRemote()) {
					// The length check only guards the separator; a title is always present at
					// this point, so the URI follows a space.
					if (shareString.length() > 0) {
						shareString.append(" ");
					}
					shareString.append(item.uri);
				}
				
			} else {
				// Without a title only a non-empty URI is used, so an item with neither gives an
				// empty string.
				String filename = item.uri;
				if ((filename != null) && (filename.length() > 0)) {
					shareString.append(item.uri);
				}
			}
		}
		
		return (shareString.length() > 0) ? getString(R.string.listening_to, shareString.toString()) : "";
	}

	/**
	 * True only when the service is connected, a playlist exists, and the service holds the same
	 * playlist as isSamePlaylist defines; playback broadcasts and service-routed controls depend
	 * on it.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null)
				 && (playlist != null)
				 && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Step one of setting a sound: the request is remembered, then the dialog offers the system
	 * write-settings screen for this package. Its result arrives in onActivityResult with code 50,
	 * which re-enters requestRingtoneAction.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionItem = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons (see showPermissionDialog), so which tells OK
				// from Cancel; anything but OK clears the pending request.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
						startActivityForResult(intent, 50);
						break;

					default :
					case DialogInterface.BUTTON_NEGATIVE :
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}
	
	/**
	 * Step two: storage permission. Without it, either a rationale dialog runs first or the
	 * runtime request goes out at once, using 1, 2 or 3 as its code so onRequestPermissionsResult
	 * knows the sound type; with it, the sound is set now and the pending request cleared.
	 */
	private void requestRingtoneAction(final int requestCode, final int trackIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionItem = trackIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Radio251128.this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							default :
							case DialogInterface.BUTTON_NEGATIVE :
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});

			} else {
				// The pending fields stay set here because onRequestPermissionsResult reads the
				// track index from them.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		} else {
			// request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (requestCode) {
				case 1 : 
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 : 
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as denied.
		boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		int trackIndex = pendingPermissionItem;
		
		switch (requestCode) {
			case 1 :
				if (granted) {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2 :
				if (granted) {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3 :
				if (granted) {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared whatever the outcome, so a later result cannot reuse a
		// stale track index.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The settings screen gives no useful result code, so access is checked again
			// directly; granted and pending requests move on to the storage step.
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1)
					 && (pendingPermissionItem != -1)) {
					requestRingtoneAction(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll position and player state each time the screen leaves the foreground.
		savePreferences();
		
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On returning from the background the manager's status decides: EXPANDED rebuilds again,
		// SAVED reloads with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio251128_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved through the manager unless it is already saving or expanding,
		// which would also write the file.
		if (playlistExpandable && !Radio251128_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding both and clearing both flags lets the next onStart bind afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		

		// Blinking stops and the time is left visible so it does not stay hidden mid-blink.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes later calls look them up again; updatePlayerState also
		// uses a null trackTitleView as its cue to refresh the title.
		trackTitleView = null;
		progressBar = null;
		

		stopRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The playlist object is handed over through a static setter because the intent only names the
	 * JSON file; the manager reports with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251128.PlaylistManager.action.SAVE", null,
				this, Radio251128_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
				"Radio251128_playlist.json");
		Radio251128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A path resolves through the cache service; false without a bound cache service or for a null
	 * or empty name.
	 */
	private boolean cachedFileExists(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getPath(path)).exists();
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with files on disk and with
	 * what the player is doing, off the main thread. The activity field must be set before
	 * execute, and the Boolean result tells onPostExecute whether anything changed and the list
	 * must redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio251128 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean any = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null)) {
				// Caching and auto-download settings are read once for the whole pass.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				// With the player connected, playback states are reconciled too; without it only
				// the cached flags are checked.
				if (activity.audioService != null) {
					boolean forService = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (forService) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, match has no effect, because
						// every use of it is combined with forService.
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					// Cancellation is checked before each item, so onStop stops the pass within
					// one item.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean match = item.isSameAs(currentItem);
							
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached item loses its flag when caching is off or its file is
								// gone; a DOWNLOADED item without the flag gains it if the file is
								// there, or drops back to NONE.
								if (cacheItem.cached) {
									if (!(enabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCachedFlag(uri, false);
										any = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									any = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on; PLAYING
								// or STREAMING on any row other than the player's current one is
								// stale and becomes STOPPED.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
											|| (cacheState == CacheItem.CacheState.STREAMING))
										&& !(forService && match)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									any = true;
								}
							}
							
							// The player's current row mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, left as is otherwise.
							if (forService && match) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri,
																			CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri,
																			CacheItem.CacheState.PLAYING);
									}
									any = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									any = true;
								}

							}
						}
					}
					
				} else {
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(enabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCachedFlag(uri, false);
										any = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(uri, true);
									} else {
										activity.cacheService.setState(uri,
																			CacheItem.CacheState.NONE);
									}
									any = true;
								}
							}

						}
					}

				}
				
			}
			
			return Boolean.valueOf(any);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because doInBackground always returns a Boolean.
			Boolean updated = (Boolean) result;
			if (!isCancelled()) {
				if (updated.booleanValue()) {
					if (activity.list != null) {
						RecyclerView.Adapter adapter = activity.list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			
		}
	}

	
private ServiceConnection playerConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// The service instance comes from the binder's serviceReference.
		ServiceBinder playerBinder = (ServiceBinder) binder;
		
		audioService = (AudioService) playerBinder.serviceReference.get();
		serviceBound = true;
		
		// Refreshes the controls now that the service can be queried; the blinker restarts if
		// playback was left paused on this playlist.
		updatePlayerState();
		
		// The blinker is started when the service is paused on this playlist.
		if ((audioService != null) && isPlayingPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
			if (blinker != null) {
				blinker.start();
			}
		}
		
		if ((playlist != null) && (audioService != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A non-empty service playlist that is the same as ours is adopted, so activity and
			// service share one object and one current index; a missing or empty one is replaced
			// by ours.
			if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
				if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			
			// Autoplay runs here when the service connects after the playlist is ready; an
			// explicit track wins over pendingAutoPlay, and both are consumed.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// audioService keeps its reference after a disconnect; only the flag changes.
		serviceBound = false;
	}
};

private ServiceConnection cacheConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		ServiceBinder playerBinder = (ServiceBinder) binder;
		
		cacheService = (AudioCacheService) playerBinder.serviceReference.get();
		cacheBound = true;

		// Points the cache at the shared cache file, then merges this station's own cache file
		// into it.
		cacheService.setCurrentFile("audio_cache.dat");
		cacheService.mergeCacheFile("Radio251128_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		cacheBound = false;
		// The cacheService reference is kept; only the flag and cacheState are cleared.
		cacheState = null;
	}
};

	/**
	 * Asks the manager to read the saved playlist JSON if it is no older than maxAge milliseconds;
	 * the answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251128.PlaylistManager.action.LOAD", null,
								   this, Radio251128_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
				"Radio251128_playlist.json");
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251128.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Radio251128_PlaylistManager.class);

		// The manager receives a bare playlist with path, order, repeat mode and owner set, and
		// builds the tracks from the resource ids in the extras; it is told to save after
		// expanding, so the EXPANDED branch of the receiver does not save again.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio251128/radio_playlist_901450_650169_251128";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio251128_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio251128_track_files);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio251128_track_titles);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio251128_track_descriptions);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio251128_track_types);

		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
				"Radio251128_playlist.json");

		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// Progress stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshProgress();

	}

	private void startRefreshProgress() {
		boolean enable = false;
		
		// With the menu item present its action view expands now and nothing stays pending;
		// without it progressPending is set for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			enable = true;
		}
		
		progressPending = enable;
	}
	
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}
	
	private void savePreferences() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION (-1), as with an empty list, is
			// stored as 0.
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == RecyclerView.NO_POSITION) {
				offset = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", offset);
					
					// Player state and current index are written only when a playlist exists, in
					// the activity's private preferences; commit writes before returning.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
		        	editor.commit();

				}
				
			}
		}
	}
	
	private void updateAdapter() {
		if (list == null) {
			return;
		}
		
		// The adapter is created on the first call and only given the new playlist after that, so
		// scroll state and the adapter's listeners survive playlist swaps.
		if (list.getAdapter() == null) {
			list.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251128));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePreferences, 0 if none was saved.
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(offset);
			}
		}
		
		if (playlist != null) {
			// Autoplay waits for the service: if it is not connected yet, autoPlayTrack and
			// pendingAutoPlay stay set for onServiceConnected.
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean startPlayer = false;

					Playlist servicePlaylist = audioService.getPlaylist();
					boolean forService = playlist.isSamePlaylist(servicePlaylist);
					
					// Playback starts only when the service is stopped, or paused on a different
					// playlist; playback already running or paused on this playlist is left alone.
					// autoPlayTrack is consumed either way.
					if (audioService.isStopped()) {
						startPlayer = true;
					} else if (audioService.isPaused()
							&& !forService) {
						startPlayer = true;
					}

					if (startPlayer) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					boolean startPlayer = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean forService = playlist.isSamePlaylist(servicePlaylist);
					
					if (audioService.isStopped()) {
						startPlayer = true;
					} else if (audioService.isPaused()
							&& !forService) {
						startPlayer = true;
					}
					
					if (startPlayer) {
						playTrack(0);
					}
				}
				
				pendingAutoPlay = false;
			}
		}
	}

	// brings the service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both guards must pass; with a service but no service playlist the new one is handed over
		// straight away.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// The field playlist already holds newPlaylist when the receiver calls this. A
				// service playlist that matches is handed over unchanged apart from player state;
				// one that differs and is not the same playlist is left with the service and
				// nothing is handed over.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the item being played;
					// otherwise that item is looked up in the new playlist, first as an item and
					// then by URI. Example: the service plays an item at index 4 that moved to
					// index 7 in the reloaded list, so the new playlist's current index becomes 7.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// An index of -1 or beyond the new list leaves the new playlist's current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so rows show the right icon
				// at once.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Mirrors the player's broadcasts into the controls. Every broadcast is dropped unless the
	 * service plays this screen's playlist, so a player busy with another screen's list never
	 * changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;
			
			if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
				
				intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
				
				// The state extra must name a PlaybackState constant; a missing extra makes
				// valueOf throw NullPointerException and an unknown name IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stateName)) {

					// Preparing resets the seek bar and time to zero and stops blinking; Playing
					// reruns updatePlayerState, which also restarts the progress runnable.
					case Preparing : 
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing : 
						updatePlayerState();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
						
					case Paused : 
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets position and buttons, and blanks the title unless it already
					// shows no_track.
					case Stopped : 
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					default:
						break;
				}
				
				// Each state change redraws the list so row icons follow the player.
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			
			} else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position extra defaults to 0; the time text updates even when no seek
					// bar has been found.
					int pos = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			
			} else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; a non-empty one is blanked when the player is
				// stopped and the title is not already no_track, so stale text does not come back
				// after stop.
				if ((title == null) || (title.length() == 0)) {
				    title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);

				
			} else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {

				
			} else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				
			}
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's current index is set first so the service sees the chosen track when
			// handed the playlist.
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
		// The row is read from the adapter; without an adapter, an item or a connected service
		// nothing is sent, though the local index has already moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
									   this, audioService.getClass());
			intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the cached title view makes the next updatePlayerState fetch the view and
			// set the now-playing text again.
			trackTitleView = null;
			// If not bound, the same play intent is used to bind, and onServiceConnected refreshes
			// the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerState();
			}
		}
	}

	private void setCurrentTime(String time) {
		// The time view is looked up on first use and cached until onStop clears it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored before any view check so it can be saved and restored even without a
		// view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops rescheduling once it is
	 * not; updatePlayerState starts it. A position of -1 shows "0:00"; 90000 ms, for example,
	 * shows whatever TimeFormatter makes of it.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
					    progressBar.setProgress(position);
					    setCurrentTime(TimeFormatter.format(position));
					} else {
					    progressBar.setProgress(position);
					    setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				
				}
			}
		}
	};

	private void setShuffleMode(Playlist.PlaylistOrder order, String toast) {
		if (playlist != null) {
		    // Order is set on both the local and the service playlist, since they can be separate
		    // objects.
		    playlist.order = order;
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		} 
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the shared audio preferences, where getShuffleMode
				// reads it first.
				editor.putString("PLAYLIST_MODE", order.name());

	        	editor.commit();
			}
		}
		
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * One preferences file named after the audio activity class name holds the shuffle and repeat
	 * modes for every screen that uses it.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;
		// A saved name wins; a name that is not a PlaylistOrder constant makes valueOf throw
		// IllegalArgumentException. Without one the order falls back to the playlist, then the
		// service, then SEQUENTIAL.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.PlaylistOrder.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved REPEAT_MODE wins over the playlist's own value; without either it is OFF.
		String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
		if (savedMode != null) {
			return Playlist.RepeatMode.valueOf(savedMode);
		}
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service gets the mode through its setter while the local playlist field is set
		// directly; both are updated because they may be separate objects.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

	        	editor.commit();
			}
		}
		
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}
	
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts; both branches are empty, so
	 * these broadcasts have no visible effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Adopts playlists produced by the manager service. Shuffle and repeat come from saved
	 * preferences, not from the file, so the user's choice survives reloads.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced, so it compares the service with the old
				// playlist: true when the service had none or was on the same one.
				boolean forService = false;
    			if (audioService != null) {
		    		if ((audioService.getPlaylist() == null)
		    				|| audioService.getPlaylist().isSamePlaylist(playlist)) {
						forService = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				// The result is read from the manager's static holder, not from the intent; a null
				// there leaves everything unchanged.
				Playlist loadedPlaylist = Radio251128_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					
					syncServicePlaylist(playlist);

					updateAdapter();

	        		// A loaded playlist is saved straight back through the manager.
	        		savePlaylist();

					if (forService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
    				}

					updatePlayerState();

					// After the swap, blinking resumes if the service was left paused on this
					// playlist.
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				
			} else if ("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, or it was too old, so the playlist is rebuilt from
				// resources.
				expandPlaylist();
				
			} else if ("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean forService = false;
    			if (audioService != null) {
		    		if ((audioService.getPlaylist() == null)
		    				|| audioService.getPlaylist().isSamePlaylist(playlist)) {
						forService = true;
					}
				}
				
				// Same steps as a load except no save, since expandPlaylist asked the manager to
				// save after expanding; refresh progress stops either way.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio251128_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					
					syncServicePlaylist(playlist);

					updateAdapter();

					if (forService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
    				}
				}
				
				stopRefreshProgress();
				
			} else if ("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				

			} else if ("com.caldelor.freemusic2019.Radio251128.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name; only an expand
					// error needs handling here, to stop the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING : 
						case ERROR_SAVING : 

							break;
							
						case ERROR_EXPANDING : 
							stopRefreshProgress();
							break;

						default : 
							break;
					}
				}
				
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	/**
	 * False for null or for the URI recorded in lastBadHtml.
	 */
	private boolean differsFromLastBad(String title) {
		return (title != null) && !title.equals(lastBadHtml);
	}

	/**
	 * Builds the details dialog for a live stream from listener stats. Task fields are cleared at
	 * once, then the rest runs on the main thread: the progress dialog goes, the text fields are
	 * filled, and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					String description = "";
					// stats is compared by reference with ListenerStats.empty(); anything else is
					// treated as real data.
					if ((stats != null) && (stats != ListenerStats.empty())) {
						String eol = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// With a song title the description is the stream title, a blank line,
							// then the song.
							description = item.title + eol + eol + stats.getSongTitle();
						} else {
							description = item.title;
						}

						// The block lists online or offline (any non-zero status is online),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						int status = (stats.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						StringBuilder li = new StringBuilder()
								.append(getString(status))
								.append(eol).append(getString(R.string.metadata_current_listeners,
										stats.currentListeners, stats.uniqueListeners))
								.append(eol).append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
								.append(eol).append(getString(R.string.metadata_max_listeners, stats.maxListeners))
								.append(eol).append(getString(R.string.metadata_bitrate, stats.bitrate));
						shoutcast = li.toString();
						
					} else {
						description = item.title;
						shoutcast = "";
					}
					
					trackInfoTitle = description;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Both dialogs are managed, so the framework shows them again after recreation and
		// onPrepareDialog refills them from the saved fields.
		switch (id) {
			case 2 : 
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Closing by OK or cancel clears showingTrackInfo so a later
							// recreation does not reopen it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			case 3 : 
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running lookup so its callback does not open
				// dialog 2 later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
				
			default : 
				dialog = super.onCreateDialog(id);				
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2 : 
				// Nothing is filled unless the dialog should be showing and its view exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}
				
				TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (label != null) {
					// An empty title shows track_has_no_title instead of a blank heading.
					label.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, listener stats, description) hides heading,
				// divider and text when its value is empty and shows them with the text otherwise.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}					
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}					
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}					
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}					
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}					
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}					
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}					
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}					
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}					
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout through post, because
						// scrolling before layout has no effect; only a non-empty description
						// triggers this.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}					
				}

				break;
				
			case 3 : 
				// Runs every time dialog 3 is prepared, including after recreation, when
				// trackInfoItem came back from the bundle.
				final AudioItem item = trackInfoItem;
				// With no item, the dialog is removed and an error shown from a posted runnable,
				// since removal cannot happen while it is being prepared.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
				                Toast.makeText(Radio251128.this,
				                			   R.string.error_could_not_get_selected_item,
				                			   Toast.LENGTH_LONG).show();
							}
						});
					}
					break;
				}
				if (item.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml gets an empty-stats dialog without a
					// download; any other stream URI is fetched by FileCallbacks.
					if (!differsFromLastBad(item.uri)) {
						showTrackInfo(item, ListenerStats.empty());
						break;
					}

					trackInfoItem = item;
					FileCallbacks shoutcastTask = new FileCallbacks(new Radio251128_TrackInfoDownloadListener(this, item));
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(item.uri);
					break;
				}

				trackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
							// A null result becomes an empty TrackInfo, and a missing tag title
							// falls back to the playlist title.
							final TrackInfo tags = (info != null) ? info : new TrackInfo();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									trackInfoTitle = (tags.title != null) && (tags.title.length() > 0) ? tags.title : item.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are opened from the playlist folder: folder "music" and uri "a.mp3" give
				// "music/a.mp3", and a null or empty folder uses "a.mp3" alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
					                Toast.makeText(Radio251128.this,
					                			   R.string.error_could_not_get_selected_item,
					                			   Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					break;
				}

				// Anything neither a live stream nor an asset is read by StreamInfoTask from its
				// URI.
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(item.uri);
				break;

			default:
				break;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		// One of the two is always GONE.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void showPermissionDialog(String string, DialogInterface.OnClickListener okClickListener,
						       DialogInterface.OnCancelListener cancelListener) {
		
		// The same listener serves OK and Cancel, so callers tell them apart by the which
		// argument; back or tapping outside calls cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(string)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String string) {
		// Null or empty text shows nothing.
		if ((string != null) && (string.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}
	
	private void applyToolbarColors(int textColor) {
		// -1 asks for the toolbar theme's primary color; if the theme attribute resolves to 0 the
		// text color keeps its previous value.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarTextColor = textColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			toolbarTextColor = textColor;
		}

		// Accent starts as the text color and takes the theme's accent when a toolbar theme
		// exists.
		toolbarAccentColor = toolbarTextColor;
		int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme),
									  toolbarTextColor);
		}
		
		// Play, pause and stop are tinted with the text color and the title and time take it as
		// text color, so the controls bar matches the toolbar.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

	}
	
	private void updatePlayerState() {
		// Changes nothing unless the service is on this playlist, so another screen's playback
		// never shows here.
		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.isActive()) {
				// The title is set only when the view is not cached, which is the case after
				// onStop or playTrack cleared it; otherwise broadcasts keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				setCurrentTime((position != -1)
									   ? TimeFormatter.format(position)
									   : "0:00");

				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Removing before posting keeps a single progress chain running when this
					// method is called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setCurrentTime("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
