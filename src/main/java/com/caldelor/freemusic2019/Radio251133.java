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
 * Acts as click listener for the transport buttons and as the adapter's item-click and per-track
 * context menu callback, so list rows and controls both feed the same playTrackAt and menu
 * handlers.
 */
public class Radio251133 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener
{
	private static boolean enableLogging = true;
	/**
	 * Group ids for the track context menu. onCreateTrackMenu passes the category as the group and
	 * the track index as the item id, and onContextItemSelected switches on the group id to pick
	 * the action.
	 */
	private static final int MENU_CATEGORY_RINGTONE = 1;
	private static final int MENU_CATEGORY_NOTIFICATION = 2;
	private static final int MENU_CATEGORY_ALARM = 3;
	private static final int MENU_CATEGORY_SHARE = 4;
	private static final int MENU_CATEGORY_DOWNLOAD_TRACK_AND_PLAY = 11;
	private static final int MENU_CATEGORY_DOWNLOAD_TRACK = 12;
	private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CATEGORY_PLAY_TRACK = 14;
	private static final int MENU_CATEGORY_RESTART_TRACK = 15;
	private static final int MENU_CATEGORY_PAUSE_TRACK = 16;
	private static final int MENU_CATEGORY_STOP_TRACK = 17;
	private static final int MENU_CATEGORY_REFRESH_TRACK = 18;
	private static final int MENU_CATEGORY_DELETE_CACHED = 19;
	private static final int MENU_CATEGORY_TRACK_INFO = 6;
	/**
	 * Request codes 1 to 3 serve both as permission request codes for requestPermissions and as
	 * the pendingPermissionRequest value. Code 50 identifies the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Ringtone kinds passed to SetRingtoneService as the RINGTONE_TYPE extra and to
	 * getRingtoneTypeName, which throws for any value other than these three.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * Written into audioService.playerType and into the PLAYER_TYPE extra of each play or bind
	 * intent sent from this screen.
	 */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The GATHERING
	 * progress dialog starts the lookup when it is prepared, and TRACK_INFO_DIALOG shows the
	 * gathered text.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_GATHERING = 3;
	/**
	 * Stays -1 until onCreate reads it from StationInfo. It names the station in the share text
	 * fallback used when no track text can be built.
	 */
	int stationId = -1;
	/**
	 * Item whose track info lookup is running. It is saved in the instance state, so a non-null
	 * value after recreation tells onCreate that a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Content view of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Text shown by the track info dialog. Each field is saved and restored through the Bundle so
	 * the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private String statusText;
	/**
	 * These receivers are non-null only between onStart and onStop. The null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Activity's playlist. onServiceConnected may swap in the service's own instance when both
	 * describe the same playlist, so that index changes made by the service are seen by the
	 * adapter.
	 */
	private Playlist playlist;
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheHandle nowPlayingLoader;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast;
	/**
	 * True while the track info dialog is up. It is saved in the Bundle, and the dialog's OK and
	 * cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Uri of the last track whose info lookup failed. isNewTrackHtml compares against it so a live
	 * stream that just failed is not fetched again. A successful lookup clears it.
	 */
	volatile String lastBadHtml;
	private static final AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	private boolean playlistExpandable;
	/**
	 * Which request (1 to 3) and which track index wait on a permission round trip. The value -1
	 * means nothing is pending. Each path through the dialogs, the settings screen or the
	 * permission result resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private int toolbarColor;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Defaults used until applyToolbarTheme derives colours from the toolbar theme or from the
	 * swatch passed in by onToolbarSwatchReady.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBindRequested is set before bindService returns, so a second onStart does not bind
	 * again while the connection is still pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean startFromTop;
	private boolean retainingInstance;
	/**
	 * Decide which entries onCreateTrackMenu adds. onContextItemSelected checks them again before
	 * acting, so a disabled entry does nothing even if its group id arrives.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when a refresh animation was asked for before the menu existed. onCreateOptionsMenu
	 * starts the animation and resets the flag once refreshMenuItem is available.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh entry in the options menu. onCreate sets it from whether the resource
	 * playlist is expandable, and it is saved across recreation.
	 */
	private boolean refreshAvailable;
	private MenuItem refreshMenuItem;
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate. Changing a key string stops state
	 * saved under the old key from being restored.
	 */
	private static final String BUNDLE_LAST_BAD_HTML_TAG = "LastBad7Html";
	private static final String BUNDLE_GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR_TAG = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
	private static final String BUNDLE_REFRESH_ANIMATING_TAG = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_AVAILABLE_TAG = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT_TAG = "StatusText";
	private int displayRotation = -1;
	/**
	 * Tells the blink runnable which visibility to apply on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * While playback is paused on this playlist, the timer runs a task that toggles the
	 * elapsed-time view between visible and invisible. It is stopped on other states and in
	 * onStop.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * The Handler is bound to the thread that constructs the activity. Dialog work from track info
	 * callbacks is posted to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * used once, by refreshPlaylistAdapter or onServiceConnected, and then reset to -1 so the
	 * track is not started twice.
	 */
	private int autoPlayTrack = -1;

	/**
	 * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for a track. With title T, album A, artist R and year Y, the text is
	 * "T (A, R, Y)". Without an album it is "T (R, Y)", and with only a year it is "T (Y)". When
	 * the item has a display name, its uri is appended after a space. An empty title falls back to
	 * the uri alone; with neither, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Stays empty for a null item or for an item with neither title nor uri. The method then
		// returns "", and callers substitute the station name.
		String text = "";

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

				// Trace: title "Song", no album, artist "Band", year "1999" skips the album branch
				// and gives "Song (Band, 1999)". With nothing but a year it gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				// The uri is added only when isRemote() is true. For example, "Song (Band)"
				// becomes "Song (Band) " followed by the uri.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			}
			else
			{
				// Without a title, the uri alone becomes the text, and the isRemote check is not
				// applied here.
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
					text = title;
				}
			}
		}

		// The built text is the format argument of the listening_to string. An empty text returns
		// "" instead of a half-filled sentence.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check only
	 * applies from M on.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Second stage of ringtone assignment, after canWriteSettings holds. It records the request
	 * and track index, then needs WRITE_EXTERNAL_STORAGE. If the permission is missing, the system
	 * prompt's answer arrives in onRequestPermissionsResult with type as the request code. If it
	 * is already granted, the item is assigned here.
	 */
	private void requestRingtonePermission(int type, int childIndex)
	{
		// Stored before the permission check because onRequestPermissionsResult and the rationale
		// dialog read the track index from these fields, not from the arguments.
		pendingPermissionRequest = type;
		pendingPermissionType = childIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Android returns true here after the user has refused once without choosing not to be
			// asked again, so an explanation is shown before the second prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio251133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

			// Returning here leaves the pending fields set so the permission result handler knows
			// which track and kind to assign.
			return;
		}

		// Maps the request to a ringtone kind: 1 to ringtone (1), 2 to notification (2), 3 to
		// alarm (4). Any other value assigns nothing, but the pending fields are still cleared
		// below.
		switch (type)
		{
			case REQUEST_RINGTONE_PERMISSION:
				assignAudioAs(childIndex, RINGTONE_TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				assignAudioAs(childIndex, RINGTONE_TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				assignAudioAs(childIndex, RINGTONE_TYPE_ALARM);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * First stage of ringtone assignment on API 23+. It explains the need, then opens the system
	 * write-settings screen. onActivityResult with code 50 continues to requestRingtonePermission
	 * if the user granted access there.
	 */
	private void requestWriteSettingsPermission(int type, int childIndex)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = childIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by its which argument. The
	 * cancel listener covers back presses and taps outside, so both paths can reset pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored. A single Toast is created on first use and reused, with
	 * only its text replaced each time.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, which may be the
	 * same object. It then stores the enum name under PLAYLIST_MODE in the shared preferences
	 * file. commit writes synchronously.
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String message)
	{
		if (playlist != null)
			playlist.order = order;

		if (audioService != null)
		{
			// This local shadows the playlist field and refers only to the service's playlist.
			Playlist playlist = audioService.getPlaylist();

			if (playlist != null)
				playlist.order = order;
		}

		// remember the order in the preferences
		SharedPreferences settings = getAppPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is updated through its setter and the local playlist through its field. Storing
	 * mode.name() means renaming an enum constant would change what is persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// remember the repeat mode in the preferences
		SharedPreferences settings = getAppPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Gives the localized name used in the "unable to set" messages. Any value other than the
	 * three RINGTONE_TYPE constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;

		switch (type)
		{
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Can be called from lookup callbacks, so the dialog work is posted to the handler. The task
	 * and pending item are cleared at once, and the gathering dialog is removed inside the posted
	 * block before the result dialog is shown.
	 */
	void showTrackInfo(AudioItem audioItem, ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_GATHERING);

					String shoutcastInfo = "";

					// Stats other than the empty() value put the stream's song title under the
					// item title after a blank line. They also add five status lines: online
					// state, current and unique listeners, peak, maximum and bitrate.
					if (stats != null && stats != ListenerStats.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle() : audioItem.title;
						shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
						trackInfoTitle = audioItem.title;

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those rows. Only
					// title, description and stream stats are shown for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewTrackHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The pause button is shown only when the flag says playing and the service is on this
	 * playlist. Otherwise play is shown. Exactly one of the two is visible, and both views are
	 * looked up lazily.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPauseButton = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the new playlist. It restores the
	 * scroll row saved by savePlaybackState, then consumes a pending autoPlayTrack or startFromTop
	 * request when both playlist and service exist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251133));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences is the file private to this activity, separate from getAppPreferences,
		// and holds listIndex, playerState and currentTrack.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int y = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(y);
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

				// A pending start is honoured only if the service is stopped, or paused on another
				// playlist. A pause on this same playlist is left alone. Example: autoPlayTrack 3
				// while the service is paused on another list plays track 3.
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				startFromTop = false;
			}
			else if (startFromTop)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matches))
				{
					playTrackAt(0);
				}
				startFromTop = false;
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore the title after recreation.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Sets the playlist index, gives the service this playlist, and sends the play action with
	 * TRACK_INDEX. It needs playlistView's adapter to resolve the item, and does nothing if the
	 * index has no item or the service is not connected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes syncPlaybackUi fetch it again and rewrite the title
			// from the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				// When not yet bound, the UI is synced from onServiceConnected instead.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
	}

	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service is on this playlist. A position of -1 shows "0:00". While
	 * playing, the progress chain is restarted after removing any pending run, so two chains never
	 * tick together.
	 */
	private void syncPlaybackUi()
	{
		if ((audioService != null) && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is rewritten only when the view reference was cleared (by playTrackAt
				// or onStop). Other calls keep whatever the broadcasts last set.
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());

				int pos = audioService.getPosition();

				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * A toolbarColor of -1 means the primary colour is taken from the toolbar theme attribute. If
	 * that theme id is 0, primaryColor keeps its earlier value. The accent is derived from the
	 * theme and primary. The play, pause and stop icons and the two text views are tinted with
	 * primaryColor.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
				primaryColor = toolbarColor;
			}
		}
		else
			primaryColor = toolbarColor;

		accentColor = primaryColor;
		int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);

		if (themeId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(primaryColor);

		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index has an item, the
	 * item is not a live stream, and a ringtone target has telephony. Each failure shows its own
	 * toast. On success SetRingtoneService does the work, and its broadcasts go to
	 * SetRingtoneReceiver.
	 */
	private void assignAudioAs(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone kind needs telephony. Notification and alarm sounds are
					// allowed on devices where hasPhoneService is false.
					if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	// updates the seek bar and elapsed time every second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each pass reads the position again and posts itself for one second later only while
			// the service is playing. The chain ends on pause or stop, or when onStop removes it.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = audioService.getPosition();

					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Saves the first fully visible row, using 0 when there is none (NO_POSITION, as with an empty
	 * list). With a playlist, it also saves player state and current index. It runs on every
	 * onPause and before a manual refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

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

	/**
	 * Sends the manager a base playlist descriptor and the resource array ids so it can build the
	 * full list. SAVE_AFTER_EXPANDING asks it to write the JSON file afterwards. The result
	 * returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251133_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio251133/radio_playlist_901450_650169_251133";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The descriptor is set as the manager's current playlist before the EXPAND intent is
		// sent.
		Radio251133_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251133_track_files);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251133_track_titles);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251133_track_descriptions);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251133_track_types);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251133_playlist.json");
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Named preferences file where playlist order and repeat mode are stored, apart from the
	 * per-activity file used for scroll position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum acceptable age. onCreate
	 * passes 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. PLAYLIST_NOT_LOADED then leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251133.PlaylistManager.action.LOAD", null, this, Radio251133_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251133_playlist.json");
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251133.PlaylistManager.action.SAVE", null, this, Radio251133_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251133_playlist.json");
		// The current playlist is handed to the manager first so the SAVE request writes this
		// object.
		Radio251133_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Priority is the activity's playlist, then the service's playlist order, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlaylistOrder getPlaylistOrder()
	{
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

	/**
	 * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present the action view is expanded now. Otherwise the flag defers the
	 * animation to onCreateOptionsMenu, and it stays false after an immediate start.
	 */
	private void startRefreshAnimation()
	{
		boolean animateLater = false;

		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		else
			animateLater = true;

		refreshAnimating = animateLater;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * Callers set the playlist field to newPlaylist first, so the matches check compares the
	 * service's list with the new one. If the service holds an unrelated playlist, the method
	 * returns without replacing it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.prepare();

				if (!audioPlaylist.matches(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service list's index is trusted only if its item there equals the
					// service's current item. Otherwise the current item is searched in
					// newPlaylist, first by item and then by uri.
					int matchIndex = audioPlaylist.getCurrentIndex();

					if ((matchIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(matchIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							matchIndex = newPlaylist.indexOf(audioItem);

							if (matchIndex == -1)
								matchIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							matchIndex = -1;
					}

					// A -1 or out-of-range result leaves newPlaylist's own index unchanged.
					if (newPlaylist.isValidIndex(matchIndex))
						newPlaylist.setCurrentIndex(matchIndex);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Builds both service connections and the blink timer up front. Once onStart binds, the
	 * connection callbacks can run at any time and use the fields they set up.
	 */
	public Radio251133()
	{
		playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				// The service comes from the binder's reference and may be null. Later steps check
				// audioService before use.
				audioService = (AudioService) binder.serviceReference.get();

				serviceBound = true;
				syncPlaybackUi();

				if (audioService != null && isPlayingPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					// An empty service playlist receives this screen's playlist with auto-play
					// off. When both describe the same playlist, the activity adopts the service's
					// instance and points the adapter at it so both share one object.
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						// the service has no playlist yet, so hand it ours without starting playback
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}

					// Pending starts are also consumed here, and unlike refreshPlaylistAdapter no
					// stopped or paused check is applied. Resetting the request prevents a second
					// start from the other path.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						startFromTop = false;
					}
					else if (startFromTop)
					{
						playTrackAt(0);
						startFromTop = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag changes. audioService keeps its last reference until onDestroy
				// clears it.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				// Points the cache service at audio_cache.dat and merges this screen's
				// Radio251133_cache.dat into it once the binding is live.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCacheFile("Radio251133_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				nowPlayingLoader = null;
			}
		};
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				// Each tick flips the time view between visible and invisible. blinkVisible
				// records which state the next tick applies.
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		// onCreate later inflates radio_controls into this layout's music_controls stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings round trip is handled here. If access is now granted and a
		// request is pending, the flow continues to the storage permission step. Otherwise the
		// pending request is dropped. Every result still reaches super.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play sends this screen's playlist to the service and starts at its
						// current index, or 0 without a playlist, through a start intent rather
						// than the binding.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", PLAYER_TYPE);
						startService(intent);

						buildEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// When the service is on this playlist it moves and plays. Otherwise only the
					// local index moves and the list redraws, with no playback started. The same
					// applies to next.
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					break;

				case R.id.indicator_shuffle:
					// Toggles SEQUENTIAL to SHUFFLE. Any other order goes back to SEQUENTIAL.
					if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
						setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist, OFF is
					// assumed, so the first tap selects ONE_TRACK.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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

					break;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as NO_POSITION from a row being removed, are ignored.
		if (index < 0)
			return;

		playTrackAt(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry carries the track index as its item id, which onContextItemSelected reads
		// back. The info entry is added only when the index resolves to an item.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_CATEGORY_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs telephony, matching the check in assignAudioAs.
		if (ringtoneMenuEnabled && hasPhoneService())
			menu.add(MENU_CATEGORY_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(MENU_CATEGORY_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(MENU_CATEGORY_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

		if (shareTrackEnabled)
			menu.add(MENU_CATEGORY_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is kept as an always-visible action with its icon, or removed entirely when
		// showShareAction is false.
		if (showShareAction == true)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is remembered so startRefreshAnimation and stopRefreshAnimation can
		// expand and collapse it. A deferred animation request is applied now that the item
		// exists.
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				startRefreshAnimation();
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
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";

				// An active service supplies the text, skipping its no_track placeholder, and a
				// remote current item adds its uri. The service branch does not check which
				// playlist it plays. Without an active service, the text comes from this
				// playlist's current item.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null)
					{
						if (nowPlaying.length() > 0)
						{
							if (!nowPlaying.equals(getString(R.string.no_track)))
								text = getString(R.string.listening_to, nowPlaying);
						}
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null)
					{
						if (item2.isRemote())
						{
							if (text.length() > 0)
								text += " ";

							text += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}

				// Falls back to "listening to" plus the station name when nothing else produced
				// text.
				if (text.length() == 0)
					text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				processed = true;
			}
			break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistAdapter can
				// restore it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}

				break;

			// The shuffle entries leave processed false, so the item also goes to
			// super.onOptionsItemSelected, whose result decides the return value.
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				processed = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}

		// Unhandled items go to the base class, and its false result is passed on.
		if (!processed)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Read on each start so a changed preference applies when the user returns.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Both services are bound under the same guard so onStop can unbind them together.
		// BIND_AUTO_CREATE creates a service that is not yet running. The audio bind carries the
		// START action and PLAYER_TYPE extra.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// localBroadcastManager is set in onCreate, which runs before onStart, so it is
			// available here.
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Refreshes the controls right away when the service was already bound from an earlier
		// start.
		syncPlaybackUi();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index set in onCreateTrackMenu.
		int position = item.getItemId();

		// Non-negative ids are handled here. Groups not listed in the switch still go to super.
		if (position != RecyclerView.NO_POSITION)
		{
			boolean doEventLog = false;
			Intent shareIntent = null;

			switch (item.getGroupId())
			{
				// Only records the item and shows the progress dialog. onPrepareDialog for
				// TRACK_INFO_GATHERING starts the actual lookup.
				case MENU_CATEGORY_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(TRACK_INFO_GATHERING);
						}
					}
					break;

				// On API 23+ without write-settings access, the system settings screen comes
				// first. Otherwise the flow goes straight to the storage permission step.
				case MENU_CATEGORY_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						if (!canWriteSettings())
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
						else
							requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
					}
					break;

				case MENU_CATEGORY_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
						}
						else
							requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
					break;

				case MENU_CATEGORY_ALARM:
					if (alarmMenuEnabled)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
						}
						else
							requestRingtonePermission(REQUEST_ALARM_PERMISSION, position);
					}
					break;

				case MENU_CATEGORY_SHARE:
					if (shareTrackEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);

								if (text.length() == 0)
									text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				// Starts a cached download whose completion fires a prepared play intent. That
				// intent carries track index, player type, playlist id, the manager's action
				// prefix, the title, and a PendingIntent that reloads the playlist file. Live
				// streams and items that are not downloadable are skipped.
				case MENU_CATEGORY_DOWNLOAD_TRACK_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// start caching now, with a play intent to run once the download finishes

							int cacheNotificationId = NotificationIds.next();
							Playlist cachePlaylist = playlist;
							String s = audioItem.title;
							Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", PLAYER_TYPE);

							if (cachePlaylist != null)
								playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", cachePlaylist.id);

							playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251133_PlaylistManager.getActionPrefix());

							if (s != null && !s.isEmpty())
								playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", s);

							Intent playlistIntent = Radio251133_PlaylistManager.createLoadIntent(this, "Radio251133_playlist.json");
							PendingIntent pen = PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0);
							playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT", pen);
							// A fresh request code from NotificationIds.next() keeps this
							// PendingIntent separate from those for other tracks, because
							// PendingIntents whose intents differ only in extras are otherwise
							// matched and shared.
							PendingIntent autoPlay = PendingIntent.getService(this, cacheNotificationId, playIntent, 0);
							boolean validIntent = autoPlay != null;

							if (!validIntent)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}

							// A bound cache service is called directly. When it is unbound, the
							// same download is requested through a DOWNLOAD start intent with the
							// autoplay extras.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, autoPlay);
							else
							{
								Intent cacheIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", autoPlay);
								startService(cacheIntent);
							}

							doEventLog = true;
						}
					}
					break;

				case MENU_CATEGORY_DOWNLOAD_TRACK:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.downloadFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MENU_CATEGORY_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;

				case MENU_CATEGORY_REFRESH_TRACK:
					if ((playlist != null) && (audioService != null))
					{
						boolean needRefresh = false;

						// When the track is the service's current one on this playlist, playback
						// is stopped before its cached progress is reset to 0. Other tracks have
						// only their progress reset, and that needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(position), 0);

							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(position), 0);
							needRefresh = true;
						}

						if (needRefresh)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENU_CATEGORY_DELETE_CACHED:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCached(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case MENU_CATEGORY_PAUSE_TRACK:
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only on the track the service currently plays from
						// this playlist. Any other row is ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_CATEGORY_STOP_TRACK:
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_CATEGORY_PLAY_TRACK:
				case MENU_CATEGORY_RESTART_TRACK:
					// Play and restart both go through playTrackAt, which starts the track from
					// the service's play action.
					playTrackAt(position);
					doEventLog = true;
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (doEventLog)
			{
				buildEventName();
				getActivityTitleForAnalytics();
			}

			// Handled categories return true even when a guard skipped the action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio251133_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of assigning
			// one from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();

			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationInfo.getStationId(this);

		boolean wasShowingTrackInfo = false;
		boolean wasGettingTrackInfo = false;

		// A restored pendingTrackItem means a lookup was running when the state was saved. That
		// changes the playlist load age below.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO_TAG);
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML_TAG);
			pendingTrackItem = savedInstanceState.getParcelable(Radio251133.BUNDLE_GETTING_TRACK_INFO_TAG);

			if (pendingTrackItem != null)
				wasGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_TITLE_TAG);
			trackInfoAlbum = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_ALBUM_TAG);
			trackInfoArtist = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_ARTIST_TAG);
			trackInfoYear = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_YEAR_TAG);
			trackInfoShoutcast = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_SHOUTCAST_TAG);
			trackInfoDescription = savedInstanceState.getString(Radio251133.BUNDLE_TRACK_INFO_DESCRIPTION_TAG);
			trackInfoScrollY = savedInstanceState.getInt(Radio251133.BUNDLE_TRACK_INFO_SCROLL_Y_TAG, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT_TAG);

			if (statusText != null)
				setTrackTitleText(statusText);

			refreshAnimating = savedInstanceState.getBoolean(BUNDLE_REFRESH_ANIMATING_TAG);
			refreshAvailable = savedInstanceState.getBoolean(BUNDLE_REFRESH_AVAILABLE_TAG);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE_TAG);
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// An AutoPlayTrack extra of -1 or absent means no track is started automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromTop = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file, with a
		// one-day maximum age or 0 when a track info dialog is being restored. A playlist that
		// cannot expand is built synchronously.
		if (!Radio251133_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio251133_track_types, R.array.Radio251133_track_files);

			if (playlistExpandable)
			{
				refreshAvailable = true;
				long maxAge = (wasShowingTrackInfo || wasGettingTrackInfo) ? 0 : 86400000L;
				loadPlaylistFile(maxAge);
			}
			else
			{
				// nothing to expand, so build the playlist from the resources right away

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio251133/radio_playlist_901450_650169_251133";
				expander = expander.withResources(this, R.array.Radio251133_track_files, R.array.Radio251133_track_titles, R.array.Radio251133_track_descriptions, R.array.Radio251133_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.order = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// When the manager is busy, the expandable flags are recomputed only on a fresh start,
			// since after recreation they come from the Bundle. The spinner is restarted while
			// expanding, and the result arrives through the receiver registered in onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio251133_track_types, R.array.Radio251133_track_files);
				refreshAvailable = playlistExpandable;
			}

			if (Radio251133_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarTheme take colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO_TAG, pendingTrackItem);

		outState.putString(BUNDLE_LAST_BAD_HTML_TAG, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO_TAG, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE_TAG, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST_TAG, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR_TAG, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
		outState.putBoolean(BUNDLE_REFRESH_ANIMATING_TAG, refreshAnimating);
		outState.putBoolean(BUNDLE_REFRESH_AVAILABLE_TAG, refreshAvailable);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE_TAG, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT_TAG, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The info view is inflated here and kept in trackInfoView so onPrepareDialog can fill
			// it on each show. Both OK and cancel clear showingTrackInfo.
			case TRACK_INFO_DIALOG:
				{
					LayoutInflater inflater = LayoutInflater.from(this);

					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

					builder.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							});

					dialog = builder.create();
				}
				break;

			case TRACK_INFO_GATHERING:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);

					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops a running lookup and drops the
							// pending item. Without a task, only the dialog's own dismissal
							// happens.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(TRACK_INFO_GATHERING);
							}
						}
					});

					dialog = progressDialog;
				}

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the title, falling back to a "no title" string. Artist, album, year, stream stats
		// and description each show heading, divider and text when the value is non-empty, and all
		// three are hidden otherwise.
		if (id == TRACK_INFO_DIALOG)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
				textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);

				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);

				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);

				if (artistLine != null)
					artistLine.setVisibility(View.GONE);

				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);

				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);

				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);

				if (albumLine != null)
					albumLine.setVisibility(View.GONE);

				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);

				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);

				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);

				if (yearLine != null)
					yearLine.setVisibility(View.GONE);

				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);

				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);

				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);

				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);

				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						// Posted so the saved offset is applied after the new text has been laid
						// out, because scrolling a view that has not been laid out yet has no room
						// to move.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);

				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);

				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == TRACK_INFO_GATHERING)
		{
			// Starts the lookup for the pending item. Live streams go through FileCallbacks with
			// the download listener, assets are read from the APK, and other items are read from
			// their uri. Each outcome clears the pending state and removes this progress dialog.
			final AudioItem audioItem = pendingTrackItem;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// skip the lookup for a stream that failed last time
					if (isNewTrackHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;

						FileCallbacks.ResultListener callbacks = new Radio251133_TrackInfoDownloadListener(this, audioItem);

						FileCallbacks task = new FileCallbacks(callbacks);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, ListenerStats.empty());
				}
				else
				{
					pendingTrackItem = audioItem;

					TrackInfoCallback callbacks = new TrackInfoCallback()
					{
						public void onPreExecute()
						{

						}

						public void onCancelled()
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_GATHERING);
						}

						public void onTrackInfo(TrackInfo info)
						{
							// Success clears the remembered failure so a later failure for any uri
							// is recorded fresh.
							lastBadHtml = null;

							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_GATHERING);
							new Radio251133_TrackInfoReceiver(Radio251133.this, audioItem).onTrackInfo(info);
						}

						public void onTaskError(int resId)
						{
							// The uri is remembered as failed. The dialog still opens with item
							// data, and showTrackInfo clears pendingTrackItem.
							lastBadHtml = audioItem.uri;
							trackInfoTask = null;
							removeDialog(TRACK_INFO_GATHERING);
							showTrackInfo(audioItem, ListenerStats.empty());
						}
					};

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callbacks);
						trackInfoTask = task;

						try
						{
							String s = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							// A null or empty folder uses the uri as the asset path. Folder
							// "music" with uri "a.mp3" opens "music/a.mp3".
							if (folder != null && !"".equals(folder))
								s = folder + "/" + s;

							// openFd throws IOException for a missing asset or one stored
							// compressed, and that leads to the catch below.
							task.execute(this.getAssets().openFd(s));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							// The fallback is posted so the dialog swap runs after the current
							// showDialog call has returned.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_GATHERING);
										showTrackInfo(audioItem, ListenerStats.empty());
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callbacks);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to look up, so the progress dialog is
				// removed right after it appears.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(TRACK_INFO_GATHERING);
						}
					});
				}
			}
		}
	}

	private boolean isNewTrackHtml(String html)
	{
		// False for a null uri, and false for the uri that failed last. True for any other.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
		// SAVED reloads the file with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio251133_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll row and playlist state are saved on every pause so a later
		// refreshPlaylistAdapter can restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled, and the service reference is dropped as the
		// activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio251133_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from requestRingtonePermission. A grant assigns the stored
		// track index as the matching kind. A denial, or an empty result from a cancelled prompt,
		// assigns nothing. The pending fields are cleared for every code, including those passed
		// to super.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					assignAudioAs(pendingPermissionType, RINGTONE_TYPE_RINGTONE);

				break;

			case REQUEST_ALARM_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					assignAudioAs(pendingPermissionType, RINGTONE_TYPE_ALARM);

				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					assignAudioAs(pendingPermissionType, RINGTONE_TYPE_NOTIFICATION);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Radio251133_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also happens when a bind was only requested, since both connections were
		// already passed to bindService in onStart.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		if (blinkTimer != null)
			blinkTimer.stop();

		// The progress chain is removed and the time view is made visible again, in case the blink
		// task left it hidden.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clearing the view references makes the next syncPlaybackUi look them up again and
		// rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int white, int primary)
	{
		// A white value of -1 means no swatch colour, so the controls background is left as is.
		// The primary value goes to applyToolbarTheme, where -1 falls back to the theme.
		if (white != -1)
		{
			toolbarColor = white;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(primary);
	}

	/**
	 * Installs playlists produced by the manager. A loaded or expanded list replaces the field,
	 * keeps the current repeat mode and order, is synced into the service and adapter, and pending
	 * auto-play requests may start there. A missing file triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked against the old playlist before it is replaced. A service with no
				// playlist also counts.
				boolean wasPlayingMyPlaylist = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
					wasPlayingMyPlaylist = true;

				// Captured before the swap so the new list inherits the settings the user had.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist p = Radio251133_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					// A loaded playlist keeps the current repeat mode and the order from
					// getPlaylistOrder, whatever the file stored.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Saving right after a load writes the adjusted order and repeat mode back to
					// the file.
					savePlaylist();

					// The service takes the new object when it was on the old list or had none,
					// even where syncServicePlaylist left it alone.
					if (wasPlayingMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingMyPlaylist = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
					wasPlayingMyPlaylist = true;

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist p = Radio251133_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (wasPlayingMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.caldelor.freemusic2019.Radio251133.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Of the handled statuses, only ERROR_EXPANDING acts,
					// by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					if (status != null)
					{
						switch (status)
						{
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;

							case ERROR_LOADING:
								break;

							case ERROR_SAVING:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * In the background, reconciles the cache service's records for each track of the activity's
	 * playlist with the files on disk and with the player's state. It returns true when any record
	 * changed, and onPostExecute then redraws the list. Cancellation is checked between tracks.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio251133 activity;

		@Override
		protected final Boolean doInBackground(Void... values)
		{
			boolean cacheChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if ((activity.audioService != null))
				{
					boolean playingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against each item in place of the service's current item.
					AudioItem playerItem = playingMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int tracks = activity.playlist.size();

					for (int i = 0; i < tracks && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean playerTrack = item.isSameAs(playerItem);

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean isCached;

								// A cached flag is cleared when caching is off or the file is
								// missing. A DOWNLOADED record not yet flagged gets the flag if
								// its file exists, and is reset to NONE otherwise.
								if (cacheItem.cached)
								{
									isCached = keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

									if (!isCached)
									{
										activity.cacheService.setCachedFlag(uri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									isCached = keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

									if (isCached)
										activity.cacheService.setCachedFlag(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);

									cacheChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									// live streams are never downloaded
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// mark items the player is no longer on as stopped
									if (!playingMyPlaylist || !playerTrack)
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// The service's current track on this playlist gets STREAMING or
							// PLAYING while playing and PAUSED while paused. A stopped player
							// leaves its record unchanged.
							if (playingMyPlaylist && playerTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);

									cacheChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. Download queueing and player
					// states are not touched.
					int tracks = activity.playlist.size();

					for (int i = 0; i < tracks && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean isCached;

								if (cacheItem.cached)
								{
									isCached = keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

									if (!isCached)
									{
										activity.cacheService.setCachedFlag(uri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									isCached = keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();

									if (isCached)
										activity.cacheService.setCachedFlag(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);

									cacheChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Boolean cacheChanged)
		{
			// The adapter is redrawn only for a run that finished uncancelled and changed at least
			// one record.
			if (!isCancelled())
			{
				if (cacheChanged)
				{
					if (activity.playlistView != null)
					{
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts into the controls. Every broadcast is ignored while the service
	 * plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
				intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the new title and the pause button, stops any blinking, and
					// resets progress to 0:00 before playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused swaps to the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Stopped looks up the seek bar lazily, resets progress, and blanks the title
					// unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");

						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row shows its current playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
					int pos = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track string. While stopped, any other title is
				// blanked, matching what the Stopped branch leaves.
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					s = "";

				setTrackTitleText(s);
			}
			else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title text until the next title change.
				String s = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");

				if (s != null)
					setTrackTitleText(s);
			}
		}
	}
}
