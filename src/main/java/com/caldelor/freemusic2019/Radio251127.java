/*
 * Drives a radio playlist screen: it builds a Playlist from string-array resources or has one
 * loaded, shows it in a RecyclerView through AudioListAdapter, and controls playback by starting a
 * bound AudioService with play, pause, stop, previous and next intents. Loading, expanding and
 * saving go through Radio251127_PlaylistManager, which takes and returns playlists through its
 * static setCurrentPlaylist/getCurrentPlaylist pair and reports by local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the player and cache services and registers three
 * receivers, and onStop saves, cancels the cache task, unbinds and unregisters, so broadcasts are
 * handled only between those two calls. Per-track context menu actions cover track info dialogs,
 * sharing, downloads and setting system sounds. A system-sound request survives permission prompts
 * in pendingPermissionRequest and pendingItemIndex.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and track-menu listener, which is why refreshPlaylistView passes this three times
 * when it creates the AudioListAdapter.
 */
public class Radio251127 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {

	// index of the current radio stream theme and description
	int themeIndex = -1;

	@Override
	protected void setContentView() {
		// audio_main supplies the music_controls ViewStub, the recycler view and the ad container
		// that onCreate looks up by id.
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is on, the share item is forced to show in the toolbar with the share icon.
		// Otherwise it is removed from the inflated menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so that startRefreshAnimation and stopRefreshAnimation can expand or
		// collapse it. If a refresh was requested before the menu existed, refreshAnimating is
		// still true and the animation starts here. Without the refresh action, refreshItem is set
		// to null, so later animation calls only change the flag.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static boolean m_playlist_state_changed = true;
	/**
	 * Static, so one helper is shared by every instance of this activity and survives recreation.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio251127_activity_title);

		// The stub is replaced by radio_controls. setInflatedId(NO_ID) makes the inflated layout
		// keep its own id, so the play, pause, stop, seek bar and time views inside it can be
		// found with findViewById. If inflation yields nothing, the stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View newView = stub.inflate();
			if (newView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only while its field is null, and any button found sends its
		// clicks to onClick. A layout without one of them simply lacks that control.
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

		// The recycler view is used without a null check here and in several handlers, so
		// audio_main must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the station id as not yet read. StationInfo.getStationName later uses it for
		// the default share text when no track text is available.
		if (themeIndex == -1) {
			themeIndex = StationInfo.getStationId(this);
		}

		// restore saved state, if available
		boolean trackInfoPending;
		// Restores the track-info state that onSaveInstanceState writes under the same keys. A
		// saved pendingTrack means a lookup was still running, so it counts as pending track info
		// even if the dialog was not showing. That keeps the playlist load below from using its
		// normal age limit.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last status or error text is put back into the title view, so it is not lost on
			// rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// A saved refreshAnimating lets the first onCreateOptionsMenu restart the refresh
			// spinner once the menu item exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// get the auto-play track number; the default value is -1, which means no auto-play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayOnConnect starts false on every creation, so playback when the service connects
		// depends only on an AutoPlayTrack extra of 0 or more.
		autoPlayOnConnect = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and shows
		// the refresh action. Normally the maximum age is 86,400,000 ms (24 hours). A maximum age
		// of 0 is passed while track info is showing or pending. A non-expandable playlist is
		// built right away from resources.
		if (!Radio251127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio251127_track_types, R.array.Radio251127_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// specify maximum age and load the playlist
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// build the playlist from this activity's resources on the UI thread
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Both this builder and expandPlaylistFromResources use the same path and
				// the class name as ownerClassName, so a playlist built either way carries the same
				// id.
				expander.path = "Radio251127/radio_playlist_901450_650169_251127";
				// The four arrays give each track's file, title, description and type. Order comes
				// from getShuffleMode. Here neither playlist nor audioService is set yet, since
				// binding happens in onStart, so the order falls back to SEQUENTIAL.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio251127_track_files, R.array.Radio251127_track_titles,
					R.array.Radio251127_track_descriptions, R.array.Radio251127_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();

				// Built synchronously, so the list can be shown without waiting for a manager
				// broadcast, and no PLAYLIST_LOADED or PLAYLIST_EXPANDED will arrive for it.
				playlist = resourceExpander.build();

				// show the expanded playlist
				refreshPlaylistView();
			}
		} else {
			// the playlist manager is loading or expanding
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability here. After recreation, the restored
				// NeedRefreshAction and PlaylistIsExpandable values are kept, and the playlist
				// arrives later through PlaylistManagerReceiver.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio251127_track_types, R.array.Radio251127_track_files);
			}

			// if the playlist manager is expanding the playlist, start the refresh animation
			if (Radio251127_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
		}

		// set media (music) volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad container is handed to AdManager now, and again from onDelayedAdLoad.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, linearLayout);

		// displayRotation keeps -1 when the window manager returns no default display.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the color from the toolbar theme rather than from a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tints the play, pause and stop icons and colors the title and time text. A color of -1 means
	 * read the primary color of the style referenced by toolbar_theme. If that attribute does not
	 * resolve (0), iconColor keeps its previous value, initially 0xDFFFFFFF. Any other value, such
	 * as the text color from onToolbarSwatchReady, is used as given.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRef = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRef));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		// accentColor follows the icon color unless the theme resolves, in which case
		// getAccentColor derives it from the theme style and iconColor.
		accentColor = iconColor;

		// get accent color and blend it with the icon color
		int themeRef = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRef), iconColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/// Returns the name of the type passed; used in messages.
	private String getSoundTypeLabel(int soundType) {
		// Only the three RingtoneManager types used by setSystemSound are accepted. Any other
		// value throws IllegalArgumentException, which would surface from the toast code in
		// setSystemSound.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/// Returns the name of the analytics event used for this activity.
	private static String getAnalyticsEventName() {
		// Lower-casing the fixed word gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/// Plays the selected track
	private void playTrack(int position) {
		// The playlist's current index moves even when no adapter item or service is available, so
		// a later press of play starts from the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// get the item to play
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Playback needs both an adapter item at that position and a connected service. Otherwise
		// only the index change above takes effect.
		if (item != null && audioService != null) {
			// make sure the audio service is playing from the set playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// start the service to play the item at the specified position in the playlist
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", position);
			startService(intent);
			// hide the track title so it redisplays (or not) when it becomes available
			trackTitleText = null;
			// If the binding was lost, the same play intent is used to bind again. Refreshing the
			// status then waits for onServiceConnected instead of reading a service that is not
			// yet connected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackStatus();
		}
	}

	/// Requests storage permission if needed, showing a rationale first when
	// appropriate, and sets the system sound once it is granted.
	private void requestRingtonePermissionAndSet(int requestCode, int itemIndex) {
		// The request type and item are stored before any prompt, so that
		// onRequestPermissionsResult and the rationale dialog's OK button can act on them later.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		// check whether the permission is granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// With a rationale, the system prompt appears only after OK, using the stored request
			// code. Cancel or dismissal clears both pending fields, so nothing is set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show a message explaining why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// request write permission
								ActivityCompat.requestPermissions(Radio251127.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the system prompt appears at once. The outcome comes back to
			// onRequestPermissionsResult with this request code.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// The permission is already held, so the sound is set now. Codes 1, 2 and 3 map to
		// ringtone, notification and alarm, and any other code does nothing.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Clearing here keeps a later return from the write-settings screen from repeating a
		// request that has already been carried out.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/// Handles the response by the user to the request for storage permission:
	// if the permission was granted, calls the requested action.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result carries only the request code, so the item comes from pendingItemIndex stored
		// beforehand. An empty grant array (a cancelled request) or a denial sets nothing. Unknown
		// codes go to the parent. Both pending fields are cleared in every case.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			// If the request was canceled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/// Formats (localizes) now-playing text for the item, including its URL
	// if it has one to share.
	private String formatNowPlaying(AudioItem item) {
		// Examples: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". With
		// album "LP" as well the result is "Song (LP, Band, 1999)". A remote item appends a space
		// and its uri. With no title only the uri is used. A non-empty result is passed through the
		// listening_to string; an empty one is returned as is.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			// Null and empty strings count as absent for title, album, artist and year alike.
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				// Without a title, the uri is used for local and remote items alike. With neither,
				// the text stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// Only non-empty text is wrapped, so callers can test for length 0 and fall back to the
		// station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/// Asynchronous task that brings the cache states of the playlist's items up to date.
	final class TrackCacheTask extends AsyncTask<Void, Void, Boolean> {

		/// The activity to update.
		Radio251127 activity;

		/**
		 * activity must be assigned before execute(), because this method dereferences it
		 * unconditionally. For each tracked item, a cached flag survives only when keepCache is
		 * on and the file still exists. A DOWNLOADED item without the flag is either marked cached
		 * or reset to NONE. PLAYING or STREAMING on any item other than the service's current one
		 * becomes STOPPED. The loop stops early once the task is cancelled, as onStop does.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			// Reads the activity's fields directly from the worker thread, so the playlist and the
			// services may change while the loop runs.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing is examined and false is
			// returned, so onPostExecute does not redraw.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both settings are read once per run. removeQueued comes from the auto-download
				// setting and decides whether QUEUED items are started.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean removeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and isCurrent comes from comparing each item with it.
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String uriString = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						// Untracked items skip the cache checks but can still receive a playback
						// state in the block after this one.
						if (activity.audioCacheService.isTracked(uriString)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(uriString);
							if (ci.cached) {
								if (!(keepCache && activity.cachedFileExists(ci.fileName))) {
									activity.audioCacheService.setCachedFlag(uriString, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setCachedFlag(uriString, true);
								} else {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// Example: with auto-download on, a QUEUED item that is downloadable
							// and not a live stream starts downloading. A PLAYING item that is not
							// the service's current track becomes STOPPED and marks the list as
							// changed.
							CacheItem.CacheState state = ci.state;
							if (removeQueued && state == CacheItem.CacheState.QUEUED) {
								// start downloading item
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
									&& (!playingThis || !isCurrent)) {
								// change item's state from PLAYING or STREAMING to STOPPED
								activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// set state for the track that is now playing, paused, or streaming
						if (playingThis && isCurrent) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else {
								// An item that is neither playing nor paused keeps whatever state
								// the checks above left.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setState(uriString, state);
							changed = true;
						}
					}
				} else {
					// With no player service nothing can be playing, so only the cached flag and
					// the DOWNLOADED state are reconciled, and playback states stay as stored.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String uriString = item.uri;
						if (activity.audioCacheService.isTracked(uriString)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(uriString);
							if (ci.cached) {
								if (keepCache && activity.cachedFileExists(ci.fileName)) {
									continue;
								}
								activity.audioCacheService.setCachedFlag(uriString, false);
							} else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCache && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setCachedFlag(uriString, true);
								} else {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// Boxed so AsyncTask can pass the value to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the adapter can be notified here. An
			// unchanged run leaves the list as drawn.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Contents of the track info dialog. They are filled by setTrackInfo or the tag callback,
	 * saved and restored across recreation, and read by onPrepareDialog, where a null or empty
	 * value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/// Item for which track information was requested most recently.
	AudioItem pendingTrack;

	/// Shows the track info dialog for the item with the given listener statistics.
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		// The task and pending track are cleared first, so onSaveInstanceState no longer records a
		// lookup in progress. The dialog work is posted to the handler so that it runs on the UI
		// thread whichever thread calls.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/// Fills the track info fields from the item and its listener statistics.
	private void setTrackInfo(AudioItem item, ListenerStats info) {
		String shoutcast;
		// Statistics count only when non-null and not the very ListenerStats.empty() instance,
		// which is compared by reference. The title becomes the item title, two line separators,
		// then the song title if there is one. The statistics become five lines: status (online
		// when status is non-zero), current and unique listeners, peak, maximum and bitrate.
		// Artist, album and year are always emptied, so those rows are hidden.
		if (info != null && info != ListenerStats.empty()) {
			String s = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + s + s + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// URL of the most recent failed request for track information
	volatile String lastBadHtml;

	/// Returns true if we should request track information for the URL.
	private boolean isDifferentFromLastBad(String uriString) {
		// A null uri gives false. While lastBadHtml is null, any non-null uri gives true.
		return uriString != null && !uriString.equals(lastBadHtml);
	}

	/// Task for getting track information; stored in order to be able to cancel it.
	TrackInfoTask trackInfoTask;

	private void showConfirmDialog(String message,
					DialogInterface.OnClickListener clickListener,
					DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE for OK). Cancelling the dialog goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// blinks the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time view according to blinkVisible, then flips the
			// flag for the next tick. Nothing happens before the time view has been found.
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// The timer is stopped only once the time view has been found. The view is then forced
		// visible, so blinking cannot leave it hidden.
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looked up lazily because onStop drops the cached seek bar reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Pause replaces play only when playing and the service is on this playlist, so playback
		// of another list still shows play. When both buttons exist, exactly one of them is
		// visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/// Returns true if the cached file at the given path exists.
	private boolean cachedFileExists(String path) {
		// An unbound cache service, a null path or an empty path gives false. Otherwise the
		// service's getPath turns the stored name into the file checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/// Hands the playlist to the audio service, keeping the current track in step.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service the new playlist unless the service holds a different playlist, in
		// which case the service is left alone. Callers assign this.playlist to newPlaylist first,
		// so matches compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index if the item there is still the one playing.
					// Otherwise the playing item is searched for in the new list, first by item
					// and then by uri. Example: the service plays X from index 2 but now holds Y
					// there, and the new list has X at 5, so the index becomes 5. If X is absent,
					// the new list's index is not changed.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, which savePlaybackState later
				// writes under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/// Receiver for Audio Cache Service broadcast Intents.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/// Broadcast receiver for audio service broadcasts; processed only while
	// the service plays this activity's playlist.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
				intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so every STATE_CHANGED
				// broadcast must carry a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the pause button and the service's now-playing text, and resets
				// the seek bar and time to 0:00 for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlinking();
					// reset the seek bar, if active, and time display
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// The title is blanked unless it already reads no_track, so that message stays
				// visible after stopping.
				case Stopped:
					resetProgress();
					updatePlayPauseVisibility(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackStatus();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
				// Paused makes the time display blink. Preparing, Playing and Stopped stop the
				// blinking.
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list, so each row reflects the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
				return;
			}
			// Positions move the seek bar when one exists and always update the time text,
			// formatted by TimeFormatter.
			if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
					return;
				}
				int currentPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(currentPosition));
				return;
			}
			// A missing or empty text becomes no_track. A non-empty text that arrives while the
			// service is stopped is blanked, unless the title already reads no_track.
			if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// TRACK_CHANGED takes no action here. Only ERROR puts its message in the title, and
			// only when the message is present.
			if (!"com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)
					&& "com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/// Broadcast receiver for responses of the set-ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/// Broadcast receiver for responses of the PlaylistManager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistIsSet is computed before playlist is replaced, so it compares the service's
			// list with the old one. It is true when the service has no list or was playing this
			// screen's previous instance.
			if ("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service has no playlist or already plays this one
				boolean playlistIsSet = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode is taken from the current playlist (OFF without one) and order from
				// getShuffleMode() on every load, whatever the saved file held.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getShuffleMode();
				// The manager returns the playlist through a static getter, not the intent. A null
				// result leaves the current list and the views as they are.
				Playlist loaded = Radio251127_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved back at once, so the file reflects the repeat mode
					// and order just applied.
					savePlaylist();
					// Setting it again makes the service use the new instance even when
					// syncServicePlaylist returned early because the service's list no longer
					// matched the new one.
					if (playlistIsSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackStatus();
					// A paused session of this playlist gets its blinking time display back, as it
					// does in onServiceConnected.
					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// there was no file to load; expand the playlist from the resources
				expandPlaylistFromResources();
				return;
			}
			// Same hand-over as PLAYLIST_LOADED, but without saving. The spinner stops even when
			// the manager returned no playlist.
			if ("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsSet = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist loaded = Radio251127_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playlistIsSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// stop the refresh animation
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no handling. For ERROR, only ERROR_EXPANDING has an effect: it
			// stops the refresh spinner. A missing status extra does nothing, and an unknown
			// status name makes valueOf throw.
			if (!"com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/** Audio service instance. */
	private AudioService audioService;

	/** The current playlist */
	private Playlist playlist;

	/** Player type read from the preferences */
	private PlayerType playerType = PlayerType.STREAM;

	/** Whether the activity is retaining its instance for a configuration change */
	private boolean retainingInstance;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. Dialog 3 is the progress dialog
	 * shown while a lookup runs, and dialog 2 shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Toast used for short messages */
	private Toast toast = null;

	/** Handler for posting to the UI thread */
	private final Handler handler = new Handler();

	/** Text view for the track title */
	private TextView trackTitleText;
	/** Text view for the track time */
	private TextView timeCurrentText;
	/** The play button */
	private ImageButton playButton;
	/** The pause button */
	private ImageButton pauseButton;
	/** The stop button */
	private ImageButton stopButton;
	/** Seek bar showing the track progress */
	private SeekBar seekBar;

	/** Toolbar swatch color */
	private int toolbarColor;

	/** The current status text */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** Selected icon color */
	private int iconColor = 0xDFFFFFFF;
	/** Selected accent color */
	private int accentColor = 0xDFFFFFFF;

	/** Menu item for the playlist refresh action */
	private MenuItem refreshItem;
	/** Whether the refresh animation should run once the action is ready */
	private boolean refreshAnimating;
	/** Whether the refresh menu item is shown */
	private boolean needRefreshAction;

	/** Whether the track info dialog is showing */
	boolean showingTrackInfo;
	/** Scroll position for track info display */
	int trackInfoScrollY;
	/** Dialog view */
	View trackInfoView;

	/**
	 * Storage request codes, also used as pendingPermissionRequest values. onContextItemSelected
	 * maps menu groups 1 to 3 onto them.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/** Type of the currently-pending permission request, if any. */
	private int pendingPermissionRequest = -1;
	/** Item index of the currently-pending permission request, if any. */
	private int pendingItemIndex = -1;

	/** AudioCacheService instance. */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled in onStop. TrackCacheTask checks isCancelled between items, so a run ends early.
	 */
	private TrackCacheTask cacheTask;
	private CacheHandle cacheWatcher;

	private LocalBroadcastManager broadcastManager;

	/** Whether the activity has connected to the player service */
	private boolean serviceBound = false;
	/** Whether there is a pending request to bind to the service */
	private boolean serviceBindRequested = false;
	/** Whether the activity has connected to the cache service */
	private boolean cacheBound;

	/** Whether the Set-Ringtone menu item is shown */
	private boolean ringtoneEnabled = false;
	/** Whether the Set-Notification-Sound menu item is shown */
	private boolean notificationEnabled = false;
	/** Whether the Set-Alarm-Sound menu item is shown */
	private boolean alarmEnabled = false;
	/** Whether the Share context menu item is shown */
	private boolean shareEnabled = true;
	/** Whether the Share action is shown in the options menu */
	private boolean showShareAction = true;

	/**
	 * Next visibility for the blinking time view. It starts false, so the first tick hides the
	 * time.
	 */
	private boolean blinkVisible = false;

	private int displayRotation = -1;

	/** The track to play automatically once the player service has bound */
	private int autoPlayTrack = -1;
	/** Whether playing should begin automatically when the player service has bound */
	private boolean autoPlayOnConnect;

	/** Whether the playlist can be expanded from the resources */
	private boolean playlistExpandable;

	private SharedPreferences getPlayerPreferences() {
		// Private preferences for player choices. setPlaylistMode writes PLAYLIST_MODE and
		// setRepeatMode writes REPEAT_MODE here.
		return getSharedPreferences("com.caldelor.freemusic2019" + ".AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		// The playlist's order is used first, then the service's, and SEQUENTIAL when neither is
		// available.
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			if (this.playlist != null) {
				return this.playlist.order;
			}
			if (audioService != null) {
				return audioService.getPlaylistOrder();
			}
			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Sets the order on both the activity's playlist and the service's, which may be separate
	 * instances, then stores its name with commit, which writes synchronously. The options menu
	 * passes a null message, so no toast is shown for it.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder playlistMode, String message) {
		// set the playlist instance's playlist order
		if (playlist != null) {
			playlist.order = playlistMode;
		}

		// set the service's playlist order
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = playlistMode;
		}

		// set the shared preferences
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// show a message to the user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the repeat mode through its own setter. The local playlist is updated
	 * too, because the repeat button in onClick reads the next value from it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// set the service's repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// set the playlist instance's repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// set the shared preferences
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// show a message to the user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Connecting adopts or supplies the playlist and performs any pending auto-play. Disconnecting
	 * only clears the bound flag.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, and the service instance comes from its
			// serviceReference. The status views are refreshed at once.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackStatus();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// set the time display to flash
				startBlinking();
			}

			// If the service already holds this playlist with items, the activity and the adapter
			// switch to the service's instance, so both share one current index and state. If the
			// service has no list or an empty one, it is given this screen's list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// take over the service's instance of the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// the service did not have a playlist; give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An AutoPlayTrack from the launch intent is played once and cleared, taking
				// priority over autoPlayOnConnect. Both run only when a playlist already exists;
				// otherwise refreshPlaylistView handles them once the list arrives.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
					return;
				}
				if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its reference until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the cache service switches to audio_cache.dat and merges this screen's
			// Radio251127_cache.dat into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio251127_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The watcher handle is dropped together with the binding.
			cacheBound = false;
			cacheWatcher = null;
		}
	};

	/// Updates the seek bar and time display once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service is playing, so after a pause or
			// stop the loop ends at its next tick. The delay is posted on the seek bar when there
			// is one, else on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00 in the time text.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentText.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void setTimeText(String text) {
		// Looked up lazily, because onStop does not keep views and the controls come from the
		// stub. The text is dropped if the layout has no time_current view.
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText changes even when the view is missing, so onSaveInstanceState still stores
		// the latest text.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void showToast(String message) {
		// One Toast object is reused, so a new message replaces the text of the one on screen.
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play sends this playlist to the service every time and starts at the playlist's current
		// index, or 0 without a playlist, with player type 3 as an extra.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop need a connected service and otherwise do nothing.
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the playlist's current index moves and the list redraws, without starting
			// playback. With no playlist, an error toast is shown.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL,
			// each with its toast.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
			// the mode reads as OFF, so the press sets ONE_TRACK on the service alone.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Handles the options menu: refresh, share, stop, shuffle and repeat modes;
	 * other items are passed on to the parent.
	 *
	 * @param item the item that has been selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This menu item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position and state are saved before the playlist is rebuilt from
				// resources, which also starts the spinner.
				savePlaybackState();
				expandPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Each repeat-mode item needs a playlist. Without one it counts as not handled and
				// goes to the parent.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				String nowPlaying = "";
				// With an active service, the text is listening_to with the now-playing title
				// (skipped when it reads no_track), followed by the uri of a remote current item.
				// Otherwise the playlist's current item is formatted. Example: an active service
				// showing no_track on a local item gives empty text, which falls back to the
				// station name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				// if there is no playlist text, use a default
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, themeIndex));
				}
				Intent sharingIntent = new Intent("android.intent.action.SEND");
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(sharingIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items set the order but report not handled, so the parent also
				// receives them.
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Any lookup still running is cancelled and the service reference dropped before the
		// parent tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	/// Loads the saved playlist, if any.
	private void loadPlaylist(long maxAge) {
		// Asks the manager to load Radio251127_playlist.json, passing maxAge in milliseconds. The
		// reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter making the receiver
		// expand from resources.
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.LOAD",
				null,
				this,
				Radio251127_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251127_playlist.json");
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected void onPause() {
		// Runs whenever the screen leaves the foreground. retainingInstance is reset here and set
		// again by onRetainCustomNonConfigurationInstance.
		super.onPause();

		// save the playback state of this activity locally
		savePlaybackState();

		retainingInstance = false;
	}

	/// Saves the list position and the playback state of the playlist.
	private void savePlaybackState() {
		// Nothing is written before the layout manager exists. Values go to this activity's own
		// preferences, not the player preferences.
		if (layoutManager != null) {
			// get the position of the first (full) item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// listIndex is the first fully visible row, or 0 when none is fully visible, and
			// refreshPlaylistView scrolls back to it. playerState and currentTrack are written
			// only when a playlist exists.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/// Binds to the player service and registers the broadcast receivers.
	@Override
	protected void onStart() {
		super.onStart();

		// reload playback preferences in case they have changed
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while a connection is still pending. The player
		// and cache services are bound together here and unbound together in onStop. The bind
		// intent carries the START action and player type 3.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets it to null, so a start and stop pair never registers one twice.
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
			IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caldelor.freemusic2019.Radio251127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// refresh views
		refreshPlaybackStatus();
	}

	/// Updates the status text, time display and play/pause buttons.
	private void refreshPlaybackStatus() {
		// Does nothing until the service is bound and on this playlist. The title is set from the
		// service only while the view has not been found, since broadcasts keep it current
		// afterwards.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Any queued updater is removed before posting, so only one one-second loop runs.
				if (audioService.isPlaying() && timeCurrentText != null) {
					// start progress updater
					timeCurrentText.removeCallbacks(progressUpdater);
					timeCurrentText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After onStop, an expandable list is refreshed according to the manager's recorded
		// status: EXPANDED expands it again from resources, and SAVED reloads the file with the
		// 24-hour limit. Any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio251127_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/// Determines whether the player service plays this activity's playlist.
	private boolean isPlayingPlaylist() {
		// True only when both exist and the service's list is the same playlist by
		// Playlist.isSamePlaylist, so the service's own instance of this list also counts.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/// Determines whether system settings may be written.
	private boolean canWriteSettings() {
		// From API 23 (M) the app must hold the write-settings grant. Earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/// Returns whether a phone service is available (which allows ringtones to be set).
	private boolean hasPhoneService() {
		TelephonyManager telManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE rules
		// ringtones out.
		return telManager == null
				|| telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/// Sets the selected item as ringtone, notification or alarm sound.
	private void setSystemSound(int index, int type) {
		// check whether external storage is mounted
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// Checks run in order: a playlist, a valid index, an item that is not a live stream, and
		// for ringtones a phone service. Each failure shows a toast, and success hands the work to
		// SetRingtoneService.
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				// a live stream cannot be set as a sound
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				// The service receives the item, the playlist folder and the RingtoneManager type.
				// Its replies are broadcast to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_CANNOT_WRITE_SETTINGS_PERMISSION = 50;

	/// Asks the user to grant permission to write system settings.
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Stores the request so that onActivityResult can continue with the storage step after the
		// user returns from the settings screen for this package. Cancel or dismissal clears it.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
						startActivityForResult(intent,
								REQUEST_CODE_CANNOT_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id is the action, as set by
		// onCreateTrackMenu. An id of -1 is passed to the parent. The groups are 6 for
		// info, 1 to 3 for system sounds, 4 for share, and 11 to 19 for playback and cache
		// actions.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info is fetched lazily. Storing pendingTrack and showing the progress dialog makes
		// onPrepareDialog start the lookup.
		if (groupId == 6) {
			// track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
		// With the feature flag off, the system-sound groups do nothing but still report handled.
		// When settings cannot be written yet, that grant is requested first and the storage
		// permission step follows in onActivityResult.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermissionAndSet(PERMISSION_REQUEST_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
				}
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
				}
			}
			return true;
		case 4:
			// Shares the formatted item text, or the station name when it is empty. A missing
			// playlist or item shows an error toast.
			if (shareEnabled) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String nowPlaying = formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, themeIndex));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		case 11:
			// download the track and play it when done
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Builds a PendingIntent that, once the download completes, plays this index
					// from this playlist. It carries player type 3, the playlist id, the manager's
					// action prefix, an optional title and a second PendingIntent that reloads the
					// saved playlist file. Each PendingIntent gets a fresh NotificationIds value
					// as its request code, so the two do not match each other or earlier ones.
					int requestCode = NotificationIds.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX",
							Radio251127_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", title);
					}
					Intent loadIntent = Radio251127_PlaylistManager.createLoadIntent(this,
							"Radio251127_playlist.json");
					playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

					PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (resultIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// When the cache service is bound, the download is requested directly.
					// Otherwise a DOWNLOAD intent starts the service with AUTOPLAY true and the
					// play PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, resultIntent);
					} else {
						intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
						intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", resultIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Downloads without playing. A live stream or an item that is not downloadable is skipped.
		case 12:
			// download the track
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		// Cancelling a download needs a bound cache service. Without one nothing happens.
		case 13:
			// cancel the download
			if (this.playlist != null && audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the track the service is currently playing from this list.
		// Other rows do nothing.
		case 16:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		// Resets the stored progress to 0, stopping playback first when this is the current track.
		// Without a bound cache service the current track is still stopped, while other rows are
		// left unchanged.
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					// stop the current track before removing it from the cache
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached file through the bound service, or through a DELETE intent when
		// unbound.
		case 19:
			// delete the cached file
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
						return true;
					}
					intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/// Fills the track info dialog, or starts getting the track info for the
	// pending track.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing and onCreateDialog has
			// inflated trackInfoView.
			if (!this.showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// set text from track info, or a default if none was stored
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			// Each optional field shows its heading, divider line and text only when non-empty.
			// Otherwise all three are GONE, so no empty row remains. Album, year, listener
			// statistics and description below follow the same pattern.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// scroll to the previous position in the track info description
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								// Posted so the scroll happens after layout. trackInfoScrollY is
								// read when the runnable runs, which restores the position saved
								// before recreation.
								scrollView.scrollTo(0, Radio251127.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// A live stream is looked up through FileCallbacks with the stream listener, unless
			// its uri matches the last failed one, in which case the dialog opens without
			// statistics. An asset has its tags read from the asset file. Anything else is read by
			// StreamInfoTask from its uri. The running task is kept in trackInfoTask so cancelling
			// the progress dialog can stop it.
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						this.pendingTrack = item;
						FileCallbacks streamTask = new FileCallbacks(new Radio251127_TrackInfoDownloadListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				this.pendingTrack = item;
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result becomes an empty TrackInfo, so the dialog still opens with
						// the item's own title and description.
						final TrackInfo tags = info != null ? info : new TrackInfo();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3". A null or
						// empty folder uses the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is abandoned and the dialog
						// shows the item's title and description without tags.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrack = null;
						if (handler != null) {
							// show what is known about the track without tags
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, ListenerStats.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// With no pending track, for example after the lookup finished before recreation, the
			// progress dialog is removed at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_TRACK_INFO:
			// trackInfoView is kept in a field because onPrepareDialog fills its children and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// clear the "showing" flag
						Radio251127.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and forgets the pending track, so a
			// recreated activity does not start it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel the track info task if it exists
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/// Sets up the context menu for the track at the given index.
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// The group id encodes the action and the item id the track index, and
		// onContextItemSelected decodes both. Info appears only for an existing item, ringtone
		// also needs phone service, and an invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

		// Keys mirror those read in onCreate. pendingTrack is stored only while a lookup is
		// outstanding.
		if (pendingTrack != null) {
			b.putParcelable("GettingTrackInfo", pendingTrack);
		}
		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog shows. Otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			// save the scroll view's scroll position
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);

		b.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}

	/// Saves the playlist, unbinds from the player service and unregisters
	// the broadcast receivers.
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio251127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling makes the running cache pass stop between items, and onPostExecute does not
		// redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound when either flag is set, matching onStart, which binds both
		// together.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Stops the one-second updater and the blinking. The title and seek bar references are
		// dropped and found again on demand.
		if (timeCurrentText != null) {
			timeCurrentText.removeCallbacks(progressUpdater);
		}
		stopBlinking();

		trackTitleText = null;
		seekBar = null;
			
		// stop the refresh animation if playing
		stopRefreshAnimation();
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) { return; }
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/// Starts the refresh animation if the action item exists; otherwise
	// remembers to start it once the item is ready.
	private void startRefreshAnimation() {
		// refreshAnimating ends up true only when the menu item is missing, and it is saved across
		// recreation under StartProgressWhenActionReady.
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshAnimating = pending;
	}
	
	/// Stops the refresh animation and clears the refreshAnimating flag.
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/// Asks the PlaylistManager to expand the playlist from the resources.
	private void expandPlaylistFromResources() {
		// setCurrentPlaylist runs before startService, so the playlist is stored before the manager
		// can receive the intent. The track arrays travel as resource ids in the extras.
		// SAVE_AFTER_EXPANDING makes the manager save the result, which is why the
		// PLAYLIST_EXPANDED branch does not.
		Intent intent = new Intent(
				"com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio251127_PlaylistManager.class);
		// The manager receives this playlist before the intent is sent, and expands it from the
		// resource arrays named in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio251127/radio_playlist_901450_650169_251127";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio251127_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251127_track_files);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251127_track_titles);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251127_track_descriptions);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251127_track_types);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251127_playlist.json");
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
		startRefreshAnimation();
	}

	/// Shows the playlist, scrolls to the saved position and starts any
	// requested auto-play.
	private void refreshPlaylistView() {
		if (recyclerView == null) { return; }
		// The adapter is created once and afterwards only given the new playlist, keeping the same
		// adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251127));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// get the saved list index from the activity preferences
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex comes from savePlaybackState, and 0 if it was never saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play is considered only when both the playlist and the service exist. A requested
		// track plays when the service is stopped, or is paused on another playlist. A paused
		// session of this playlist is left alone. The request is consumed in either case.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean restored = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restored)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnConnect) {
					return;
				}
				boolean restored = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restored)) {
					playTrack(0);
				}
			}
			autoPlayOnConnect = false;
		}
	}

	/// Saves the playlist in its current state.
	private void savePlaylist() {
		// The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent.
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251127.PlaylistManager.action.SAVE",
				null,
				this,
				Radio251127_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251127_playlist.json");
		Radio251127_PlaylistManager.setCurrentPlaylist(playlist);
		// The SAVE action writes Radio251127_playlist.json from the playlist handed over here. The
		// receiver ignores PLAYLIST_SAVED and ignores ERROR_SAVING.
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged. A text color of -1 makes
		// applyToolbarTheme fall back to the theme color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, only canWriteSettings is consulted, not the
		// result code. If the grant is now present, the stored request continues through the
		// storage permission step. Otherwise it is dropped.
		if (requestCode == REQUEST_CODE_CANNOT_WRITE_SETTINGS_PERMISSION) {
			// if settings can now be written, continue with the pending request
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestRingtonePermissionAndSet(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags a retain for a configuration change. onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
