/*
 * Drives a radio-style player screen: it shows a playlist in a RecyclerView, plays it through a
 * bound AudioService, and keeps cache records in line through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio251124_PlaylistManager. That manager hands the result back through its static current
 * playlist and a local broadcast. The playlist, audioService and the serviceBound/serviceBinding
 * flags are shared by the receivers, the connection callbacks and the UI handlers. onCreate sets
 * up views and starts the load, onStart binds the services and registers receivers, and onStop
 * saves, unbinds and unregisters. Tone actions pass a write-settings check and a storage
 * permission check before setAsTone starts SetRingtoneService.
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
 * The list adapter calls back into this activity through onItemClick and onCreateTrackMenu, and
 * the control buttons route through onClick, so all three entry points act on the same playlist
 * and audioService fields.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Radio251124 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener,
		AudioListAdapter.OnTrackMenuListener {
	// Passed as the maximum age to loadPlaylist in onCreate, which is 86,400,000 ms, the same
	// value onRestart passes as a literal; onCreate passes 0 instead when track-info state was
	// restored.
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day, in ms

	// Request code for the system write-settings screen, checked in onActivityResult; it stays
	// apart from the codes 1 to 3 that applyToneWithPermission uses for runtime permission
	// requests.
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	private static boolean firstLaunch = true;
    // Shared by every instance because it is static; isParentReachable is its only user here.
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
	// does not clear it, so every use checks it for null instead of relying on serviceBound.
	private AudioService audioService;
	private Playlist playlist;
	// -1 means the station id has not been read yet; onCreate fills it from StationInfo, and the
	// share actions use it for the fallback station name.
	int stationId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeView, titleView;
	private String statusText;
	private ImageButton playButton, pauseButton, stopButton;
	// Refreshed from PodcastPreferences on every onStart.
	private PlayerType playbackMode = PlayerType.STREAM;
	private CacheHandle cacheMonitor;
	private LocalBroadcastManager broadcastManager;

	// serviceBinding turns true as soon as bindService is requested and serviceBound when the
	// connection arrives; onStart binds only when both are false, and onStop unbinds when either
	// is true and then clears both, so the services are never bound twice.
	private boolean serviceBound = false, serviceBinding = false;

    // Flipped on every blinker tick, so the time view alternates between hidden and shown.
    private boolean blinkVisible = false;
	private boolean showShareAction = true;

	private final Handler handler = new Handler();

	// refreshNeeded decides whether the refresh menu item is kept at all; startProgressWhenReady
	// records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
	// expand the item later.
	private boolean refreshNeeded, startProgressWhenReady;
	private MenuItem refreshMenuItem;

	// True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	private boolean retainingInstance;

	// Toggles the visibility of the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The first tick runs with blinkVisible false, so it hides the time and sets the flag;
			// the second tick shows it again, and so on until stopBlinking forces it visible.
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Reconciles the activity's playlist with the one the service holds and then runs any autoplay
	// that was waiting for the connection.
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service's onBind to return a ServiceBinder; any other binder
			// type throws ClassCastException here.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs before the playlist reconciliation, and it updates the controls only when the
			// service already plays this playlist.
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// There are three cases. If the service has no list, it receives ours. If it
					// holds the same playlist, we adopt its object so the current index and state
					// match. If it holds another playlist, both lists are left alone.
					if (serviceList == null || serviceList.size() == 0) {
						// Service has no playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(serviceList)) {
						// Service already holds this playlist, so use its copy
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter must be pointed at the adopted object, or the rows would
						// keep showing the old copy's index and state.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
					// An explicit AutoPlayTrack index wins over autoPlayPending, and both are
					// cleared once used so a later reconnect does not start playback again; this
					// block runs only when the playlist already exists, and refreshList covers the
					// case where it arrives later.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Maps a RingtoneManager type to its display name for the toast messages. Any value other than
	// the ringtone, notification and alarm types throws IllegalArgumentException; setAsTone only
	// passes those three.
	private String getToneTypeName(int toneType) {
		int typeId;
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return getString(typeId);
	}

	// These flags gate both the context-menu entries in onCreateTrackMenu and their handling in
	// onContextItemSelected; with these values, sharing is the only action enabled.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// While a permission prompt is open, permissionRequestCode holds the tone group (1 ringtone, 2
	// notification, 3 alarm) and permissionRequestType holds the list position; -1 in both means
	// nothing is pending.
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251124_activity_title);
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indexes come from rows with no adapter position and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

    // Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // track info) and its item id carries the list index, which onContextItemSelected decodes.
    // Nothing is added for an invalid index. The info entry needs a non-null item, and without one
    // the header falls back to a generic title.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone entry also needs a phone radio, whereas notification and alarm sounds
                // do not.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Defaults to true when no TelephonyManager is available; it returns false only when the phone
    // type reports PHONE_TYPE_NONE.
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    // Checks run in order: external storage must be mounted, a playlist must exist, the index must
    // give an item, that item must not be a live stream, and a ringtone also needs telephony. Each
    // failure shows its own toast. On success the item, playlist folder and tone type go to
    // SetRingtoneService, which does the work outside the activity.
    private void setAsTone(int index, int toneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
					    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)),
                                Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || (toneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE",
                                toneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	// Before API 23 the write-settings permission is granted at install time, so true is returned;
	// from API 23 on, Settings.System.canWrite gives the answer.
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Stores the pending group and position, then asks the user; OK opens the system
	// write-settings screen and onActivityResult resumes from the stored pair. Cancel, any other
	// button or dismissing the dialog clears the pair.
	private void requestWriteSettingsPermission(int viewId, int listPosition) {
		permissionRequestCode = viewId;
		permissionRequestType = listPosition;

		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for the package named in this URI,
								// so it must stay equal to the app's package name.
								intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				}
		);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)  {
			String action = intent.getAction();
			if (!"com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// For PLAYLIST_LOADED and PLAYLIST_EXPANDED the new list gets the saved repeat mode and
	// order. It is then synced with the service before the list is redrawn.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)  {
			String action = intent.getAction();

			// isService is computed before the playlist field is replaced, so it compares the
			// service's list with the old local one; it is true when the service has no list or
			// already plays this playlist.
			if ("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistMode();
				// The manager hands its result over through this static slot; a null leaves the
				// current playlist and the list view untouched.
				Playlist newList = Radio251124_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// Make sure the newly loaded playlist has the same current index and status
					// as the service, if the service is active.
					updateObjectPlaylist(playlist);

					refreshList();
					// Written back right away so the saved file carries the repeat mode and order
					// just applied; the EXPANDED branch skips this because expandPlaylist asks the
					// manager to save after expanding.
					savePlaylist();
					// The service only receives the new object when it was idle or on this
					// playlist, so playback of another screen's list is not replaced.
					if (isService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    updateNowPlaying();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
            } else if ("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports that no playlist was loaded, the list is rebuilt from
				// the resource arrays by expanding it.
				expandPlaylist();
			} else if ("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newList = Radio251124_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// Make sure the newly loaded playlist has the same current index and status
					// as the service, if the service is active.
					updateObjectPlaylist(playlist);

					refreshList();
					if (isService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no playlist came back, so the refresh indicator stops either way.
				hideRefreshAction();
			} else if ("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only a failed expand stops the refresh indicator; loading and saving
						// errors leave the screen unchanged.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist is this activity's, so
			// playback started from another screen never changes these controls.
			if (!isPlayingPlaylist()) {
			    return;
            }

			if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
				intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and name a PlaybackState constant; a missing
				// extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
					// Stopping resets the seek bar and time and then blanks the title, but a title
					// that already reads no_track is kept.
					case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
						break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
					// The play button returns and the time blinks until a Preparing, Stopped or
					// Playing broadcast calls stopBlinking.
					case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
						break;
					default:
						break;
				}

                // Every state change redraws the whole list so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after onStop until resetSeekBar looks it up again, so the
				// time text is still updated without it.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. When the service is stopped and the
				// title currently shows a track name, the title is blanked instead; a title that
				// already reads no_track is refreshed as sent.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
            } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	// True if the given URL differs from lastBadHtml.
	private boolean isNewBadHtml(String badHtml) {
		// A null URL counts as not new, so no metadata lookup is started without one.
		return (badHtml != null && !badHtml.equals(lastBadHtml));
	}

	// Clears the running task and pending track at once and posts the dialog work to the handler
	// created on the main thread, so the dialog updates run there whichever thread calls this.
	// Within this class it is called with ListenerStats.empty() when no lookup runs or an asset
	// cannot be opened.
	void showTrackInfo(final AudioItem item, final ListenerStats result) {
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// are never on screen together.
					removeDialog(PROGRESS_DIALOG_INFO);

					String shoutcastInfo;
					// The check against ListenerStats.empty() compares references, not contents.
					if (result != null && result != ListenerStats.empty()) {
						String crlf = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title becomes the item
						// title, a blank line and the song title; for example "Station" and "Song"
						// give "Station", an empty line, then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

                        int listeners = result.currentListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitRate = result.bitrate;
                        // A non-zero status reads as online, and the listeners line shows the
                        // current count together with the unique count.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                crlf + getString(R.string.metadata_current_listeners, listeners, result.uniqueListeners) +
                                crlf + getString(R.string.metadata_peak_listeners, peakListeners) +
                                crlf + getString(R.string.metadata_max_listeners, maxListeners) +
                                crlf + getString(R.string.metadata_bitrate, bitRate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and this path shows only the title, the stream statistics and the
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new track always opens scrolled to the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time, and
                    // every call runs onPrepareDialog, which fills the view from the trackInfo
                    // fields set above.
                    showDialog(PROGRESS_DIALOG_TRACK);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Creates the adapter on the first call and otherwise swaps in the current playlist. It
    // restores the scroll position that savePlaybackState stored under the listIndex key, then
    // starts any pending autoplay once the service is known.
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251124);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(PLAYBACK_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean activeLocalPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    // Autoplay runs only when the service is stopped, or paused on a different
                    // playlist, so it never interrupts playback or a pause of this same list.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !activeLocalPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit index is cleared even when the service state blocked playback,
                    // so it is tried at most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean activeLocalPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !activeLocalPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay requested, the method ends here and autoPlayPending is left
                    // as it is.
                    return;
                }

                autoPlayPending = false;
            }
        }

    }

    // Moves the local cursor first, then acts only when the adapter has an item at that index and
    // a service reference exists. The playlist is then handed to the service and a play intent
    // carrying the index is sent. Without a live binding, the same intent is used to bind, and
    // onServiceConnected refreshes the screen.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateNowPlaying set the title from the service's
            // now-playing text, since it only does so when titleView is null; setTitleText then
            // looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the fixed key "material".
		return activityHelper.isReachable(this, "material");
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private View trackInfoView;

	// The order and repeat keys live in the named preferences file from getAppPreferences, while
	// PLAYBACK_POSITION_KEY lives in this activity's own getPreferences store.
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYBACK_POSITION_KEY = "listIndex";

	@Override
	protected void onDestroy() {
	    // Cancels any running track-info lookup with interruption and drops the pending track and
	    // the service reference before the activity goes away.
	    if (currentTask != null) {
	        currentTask.cancel(true);
	        currentTask = null;
        }
        pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	private SharedPreferences getAppPreferences() {
		// The file name is fixed rather than derived from this class, so any code opening the same
		// name shares the stored order and repeat mode.
		SharedPreferences prefs = getSharedPreferences("com.caldelor.freemusic2019.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	// Precedence runs from the stored preference to the local playlist, then the service, then
	// SEQUENTIAL. A stored name that is not a PlaylistOrder constant makes valueOf throw.
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder result = null;
		SharedPreferences prefs = getAppPreferences();
		String storedMode = (prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null);
		if (storedMode != null) {
			result = Playlist.PlaylistOrder.valueOf(storedMode);
		}

		if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            } else if (audioService != null) {
                result = audioService.getPlaylistOrder();
            } else {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
		return result;
	}

	// Precedence runs from the stored preference to the local playlist, then OFF; unlike the
	// order, the service is not consulted.
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		String storedMode = (prefs != null ? prefs.getString(REPEAT_MODE_KEY, null) : null);
		if (storedMode != null) {
			return Playlist.RepeatMode.valueOf(storedMode);
		}
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	// Stores the first fully visible row, or 0 when none is fully visible, together with the
	// playlist's player state and current index. commit writes at once, so the values are on disk
	// before the activity may be stopped. Nothing is saved before the layout manager exists.
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYBACK_POSITION_KEY, position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// The trackInfo fields hold what the info dialog shows; onSaveInstanceState writes them and
	// onCreate reads them back, so an open dialog survives recreation.
	boolean showingTrackInfo;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The item whose info is being fetched, kept across recreation under the GettingTrackInfo key
	// so onPrepareDialog can restart the lookup.
	AudioItem pendingTrack;

	// The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	TrackInfoTask currentTask;

	// Compared in isNewBadHtml; volatile, so a write from any thread is seen by later reads on the
	// main thread.
	volatile String lastBadHtml;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            // Only stored while a lookup is pending; onCreate treats a restored track as a reason
            // to load the playlist with a zero maximum age.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key must match the one onCreate reads exactly, or the value is lost across
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	private boolean playlistExpandable;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	// Needs a bound cache service and a non-empty name; the file is then checked on disk at the
	// path the service gives for it.
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getPath(filename)).exists();
	}

	// Runs over the playlist in the background and brings the cache service's per-URL records in
	// line with the files on disk and with the audio service's current track. It returns whether
	// any record changed, and onPostExecute then redraws the list. The activity field must be set
	// before execute, since doInBackground dereferences it.
	final class CacheSyncTask extends AsyncTask {
		Radio251124 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				// The result is unboxed here; the list is redrawn only when something changed, the
				// task was not cancelled, and the list view still exists.
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty placeholder item stands in for
					// its current track, and the later mirroring step also requires
					// activePlaylist.
					AudioItem currentTrack = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					// The size is read once at the start, and the loop stops at the next item
					// after a cancel.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrackMatch = item.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								boolean downloaded = false;
								// A record flagged as cached is verified against its file. One
								// that is not flagged but in DOWNLOADED state gets its flag back
								// when the file exists and is reset to NONE when it does not. With
								// the cache disabled, downloaded counts as false, so a cached flag
								// is cleared even when the file is still there.
								if (cacheItem.cached) {
									downloaded = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName));
									if (!downloaded) {
										// Cached file is gone, so clear the cached flag
										activity.cacheService.setCachedFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									downloaded = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName));
									if (downloaded) {
										// Downloaded file still present, so set the cached flag again
										activity.cacheService.setCachedFlag(url, true);
									} else {
										// Downloaded file is gone, so clear the cache state
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									// Changed is set in both sub-branches because either call
									// alters the record.
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items start downloading when they
								// are downloadable and not live streams; this step does not mark
								// the list as changed.
								if (autoDownloadCache && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued items are downloaded unless they are live streams
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Only the service's current track can be playing
									if (!activePlaylist || !currentTrackMatch) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Mirror the service's state on its current track
							if (activePlaylist && currentTrackMatch) {
								// The current track's record follows the service. Playing becomes
								// STREAMING or PLAYING depending on isStreaming, paused becomes
								// PAUSED, and any other state leaves the record untouched.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file-presence checks run;
					// auto-download and play-state mirroring are skipped.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								boolean downloaded = false;
								if (cacheItem.cached) {
									downloaded = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName));
									if (!downloaded) {
										// Cached file is gone, so clear the cached flag
										activity.cacheService.setCachedFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									downloaded = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName));
									if (downloaded) {
										// Downloaded file still present, so set the cached flag again
										activity.cacheService.setCachedFlag(url, true);
									} else {
										// Downloaded file is gone, so clear the cache state
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The untyped AsyncTask returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

	}

	private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The current file is set before this screen's own list is merged into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile(CACHE_LIST_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cacheService reference is kept after a disconnect; only the flag and the monitor
			// are cleared.
			cacheBound = false;
			cacheMonitor = null;
		}

	};

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a setting changed elsewhere applies when the screen returns.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The audio and cache bindings are made together under the audio flags, and onStop
		// releases them together.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this,
					AudioService.class);
			// The player type 3 sent here is the same value this class assigns to
			// audioService.playerType everywhere.
			intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop clears
		// the fields, so repeated starts never register twice; broadcastManager comes from
		// onCreate, which runs first.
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
					"com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caldelor.freemusic2019.Radio251124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until a connection has set audioService; on a later start it refreshes from
		// the reference kept after onStop.
		updateNowPlaying();

	}

	// The display rotation captured in onCreate; -1 until then.
	private int displayRotation = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Coming back from the system settings screen, the stored group and position resume the
		// flow at the storage-permission step when writing is now allowed; otherwise the pending
		// pair is dropped.
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			if (canWriteSettings()) {
				// Permission granted, so continue with the pending tone request
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					applyToneWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    // toneType is the group number 1 to 3 and index is the list position, and both are stored as
    // pending. Without storage permission, either the rationale dialog is shown or the permission
    // is requested directly, using the group number as the request code so
    // onRequestPermissionsResult knows which tone was asked for. With the permission already
    // granted, the tone is applied at once and the pending pair is cleared.
    private void applyToneWithPermission(int toneType, int index) {
        permissionRequestCode = toneType;
        permissionRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio251124.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio251124.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
        } else {
            // Group numbers map to RingtoneManager types here; a number other than 1 to 3 does
            // nothing.
            switch (toneType) {
                case 1:
                    setAsTone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

	// The request code is the tone group from applyToneWithPermission, and the position comes from
	// permissionRequestType. For example, code 2 granted with a stored position of 5 calls
	// setAsTone(5, TYPE_NOTIFICATION). A denial does nothing, and the pending pair is cleared for
	// every code.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	// statusText is recorded even when the view is missing, so onSaveInstanceState still saves it;
	// the view is looked up lazily because playTrack and onStop clear titleView.
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Looks the view up lazily, so it works before the view is cached and after a lookup failed.
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Works only when the time view exists, and it forces the time visible whatever phase the
		// blink was in.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	// Looks the seek bar up again when onStop has cleared it, then sets the bar to 0 and the time
	// to "0:00".
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Keeps the service's playlist state (current index and playback state) when a new copy is loaded
	private void updateObjectPlaylist(Playlist newPlaylist) {
		// Both callers assign the loaded list to the playlist field just before calling, so
		// matches below compares the service's list with the new one. If the contents differ
		// and the lists are not the same playlist, this returns early and the service keeps what
		// it has. Otherwise the service is always handed the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// A stored index of -1, or one whose item differs from what the service is
					// playing, is recomputed by finding that item in the new list, first by
					// equality and then by URI. The result is -1 when it is absent or the service
					// has no item. An invalid result leaves the new list's own index untouched.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it holds a playlist, including
				// when the contents already match.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Builds a playlist descriptor with the asset path, automatic source, the current order,
	// repeat OFF and this class as owner, then publishes it as the manager's current playlist.
	// After that it sends EXPAND with the resource array ids and the playlist file name. The
	// EXPANDED branch of PlaylistManagerReceiver reads the result back from getCurrentPlaylist.
	private void expandPlaylist() {
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251124.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio251124_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251124/radio_playlist_901450_650169_251124";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		// Repeat is always OFF at this point; the receiver replaces it with the stored repeat mode
		// once the expanded list arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio251124_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio251124_track_files);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio251124_track_titles);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio251124_track_descriptions);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio251124_track_types);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh indicator stays on until an EXPANDED broadcast or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	// Merged into the cache service's current file each time the cache connection comes up.
	private static final String CACHE_LIST_FILENAME = "Radio251124_cache.dat";

	private void savePlaylist() {
		Intent intent = new Intent("com.caldelor.freemusic2019.Radio251124.PlaylistManager.action.SAVE", null,
			this, Radio251124_PlaylistManager.class);
		intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is published before the SAVE intent is sent so the manager finds it in the
		// shared slot.
		Radio251124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251124.PlaylistManager.action.LOAD", null,
                this, Radio251124_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager answers with a LOADED or NOT_LOADED broadcast; NOT_LOADED falls back to
        // expandPlaylist.
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	// When true, track 0 is started once both the service and the playlist are available; onCreate
	// resets it and each autoplay attempt clears it.
	private boolean autoPlayPending;

	// The index from the AutoPlayTrack intent extra; -1 means none.
	private int autoPlayTrack = -1;


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. A stored EXPANDED status expands again, SAVED
		// reloads with a one-day (86,400,000 ms) maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio251124_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding, so a second request is not
			// queued over a running one.
			if (!Radio251124_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Both bindings are released together, matching onStart, which bound them together under
        // the same flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

		if (blinker != null) {
			blinker.stop();
		}
		// Stops the one-second progress updates posted through the time view and leaves the time
		// visible for the next start.
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
			timeView.setVisibility(View.VISIBLE);
		}

		// The view references are dropped so the setters look them up again on the next use.
		titleView = null;

		seekBar = null;

        hideRefreshAction();
    }

	// PROGRESS_DIALOG_TRACK is the track-info dialog and PROGRESS_DIALOG_INFO is the progress
	// dialog shown while the info is fetched.
	private static final int PROGRESS_DIALOG_TRACK = 2;
	private static final int PROGRESS_DIALOG_INFO = 3;

	// OK and Cancel share one listener, so callers switch on the button; only BUTTON_POSITIVE goes
	// ahead. Dismissing with back goes to the cancel listener instead.
	private void showPermissionDialog(String message,
										 DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch (id) {
            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next showDialog builds a fresh one.
            case PROGRESS_DIALOG_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case PROGRESS_DIALOG_TRACK:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // restoring the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// The title is always shown, falling back to track_has_no_title when empty. The
			// artist, album, year, stream-statistics and description sections each appear, heading
			// and divider included, only when their text is non-empty; otherwise they are removed
			// with GONE.
			case PROGRESS_DIALOG_TRACK:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored in a post so it runs after layout, using the
                            // offset saved across recreation; it only happens when a description
                            // is shown.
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
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
				break;
			// The lookup starts here, so every showDialog of this id launches one task for
			// pendingTrack. A live stream with a new URL is queried by FileCallbacks. A live
			// stream whose URL equals lastBadHtml shows the dialog without statistics. An asset is
			// read from its file descriptor, and anything else is queried by URI.
			case PROGRESS_DIALOG_INFO: {
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream: query the stream's metadata unless this URL already failed
						if (isNewBadHtml(item.uri)) {
							pendingTrack = item;
							FileCallbacks streamTask = new FileCallbacks(new Radio251124_TrackInfoDownloadListener(this, item));
							// Each path stores its task in currentTask so the dialog's cancel and
							// onDestroy can stop it.
							currentTask = streamTask;
							streamTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, ListenerStats.empty());
						return;
					}

					pendingTrack = item;
					final TrackInfoCallback notifier = new Radio251124_TrackInfoReceiver(this, item);
					if (item.isAsset()) {
						// The track is a bundled asset
						AssetInfoTask infoTask = new AssetInfoTask(notifier);
						currentTask = infoTask;
						try {
							String baseName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Bundled assets sit under the playlist folder when it is set. For
							// example, folder "music" and url "a.mp3" open "music/a.mp3". Without
							// a loaded playlist, the url is opened as it is.
							if (folder != null && !"".equals(folder)) {
								baseName = folder + "/" + baseName;
							}
							AssetFileDescriptor afd = getAssets().openFd(baseName);
							infoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ListenerStats.empty());
									}
								});
							}
						}
						return;
					}
					StreamInfoTask infoTask = new StreamInfoTask(notifier);
					currentTask = infoTask;
					infoTask.execute(item.uri);
					return;
                }
                // With no pending track the user gets a toast and the progress dialog is removed,
                // so it does not spin forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio251124.this,
                                    R.string.error_no_track_selected, Toast.LENGTH_SHORT).show();
                            removeDialog(PROGRESS_DIALOG_INFO);
                        }
                    });
                }
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position set in onCreateTrackMenu, and the group id selects
		// the action; -1 is passed to the base class.
		int listPosition = item.getItemId();
		if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

		switch (item.getGroupId()) {
			case 1:
                if (ringtoneAllowed) {
                    // The write-settings check comes first, and applyToneWithPermission then
                    // checks storage; either request resumes with the same group and position.
                    if (canWriteSettings()) {
                        applyToneWithPermission(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(1, listPosition);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(2, listPosition);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(3, listPosition);
                    }
                }
                break;
			case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            // When the item gives no text, the share falls back to "listening to"
                            // plus the station name.
                            if (listeningText.length() == 0) {
                                String station = StationInfo.getStationName(this, stationId);
                                listeningText = getString(R.string.listening_to, station);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
				break;
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrack = trackItem;
                        showDialog(PROGRESS_DIALOG_INFO);
                    }
				}
				break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this track in AudioService. It carries
                        // the playlist id, the manager prefix, the title and a nested pending load
                        // intent for the playlist file, and it is given to the download as its
                        // autoplay action. Each PendingIntent takes its own number from
                        // NotificationIds.next(), so with flags 0 the two do not resolve to the
                        // same PendingIntent.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251124_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio251124_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // The event counts as handled even when the service intent could not
                            // be created, after showing an error toast.
                            return true;
                        }
                        // A bound cache service is called directly; otherwise an equivalent
                        // DOWNLOAD intent carries the same URI and autoplay action.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play list item
                playTrack(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only on the row that is the service's current track in this
                // same playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the stored progress of that URI to 0. If the row is the service's current
                // track, playback is stopped first, and the list is redrawn whenever something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(listPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URI to the service.
                            cacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

	// With a title, artist, album and year follow in brackets when present. For example title
	// "Song", artist "A", year "1999" gives "Song (A, 1999)". A shareable URL is appended after a
	// space. Without a title, only the URL is used. A non-empty result is wrapped in the
	// listening_to string; an empty one is returned as "".
	private String buildListeningText(AudioItem item) {
	    String s = "";
	    if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }

                // The URL is appended only for remote items, so a bundled track shares just its
                // title text.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // For example, "Song (A, 1999)" is wrapped in the listening_to string, while an item with
        // neither title nor URL gives "", which the callers replace with the station name.
        return (s.length() > 0 ? getString(R.string.listening_to, s) : "");
    }

	// Setup runs in this order: broadcast manager, toolbar, controls, buttons and list, then
	// restored state and the autoplay extra, then the playlist. While the manager is loading or
	// expanding, no new request is sent and its broadcast supplies the list. An expandable list is
	// loaded from the saved file, and any other list is built at once from the resource arrays and
	// shown.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio251124_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view is used unchecked from here on, so the layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get station ID
		if (stationId == -1) {
			stationId = StationInfo.getStationId(this);
		}

		boolean readyForPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or a pending lookup both mark the state as restored, which makes
			// the load below pass a zero maximum age.
			readyForPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				readyForPlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never pending on a fresh create; only an explicit AutoPlayTrack
        // index can start playback.
        autoPlayPending = false;

		if (Radio251124_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The chained assignment sets both flags from the same check, and only on a fresh
				// start, since a restored bundle already supplied them.
				refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio251124_track_types, R.array.Radio251124_track_files);
			}
			if (Radio251124_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251124_track_types,
                    R.array.Radio251124_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
				boolean haveTrackInfo = showingTrackInfo || readyForPlaylist;
                // For example, a restore with the info dialog open passes 0, while a plain start
                // passes 86,400,000 ms.
                long maxAge = (haveTrackInfo ? 0 : PLAYLIST_EXPIRATION_MILLISECS);
				loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251124/radio_playlist_901450_650169_251124";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio251124_track_files, R.array.Radio251124_track_titles,
                        R.array.Radio251124_track_descriptions, R.array.Radio251124_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.order = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();

                // This list is built without the manager, so no broadcast follows and refreshList
                // must be called here.
                playlist = loaded.build();
                refreshList();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    // Acts only when the service plays this playlist. The title is taken from the service only
    // when titleView is null. The time shows the current position, or "0:00" when there is no
    // position or the service is inactive. While playing, any pending progressUpdater is removed
    // before one is posted 1000 ms ahead, so only one update chain runs.
    private void updateNowPlaying() {
	    if (audioService != null && isPlayingPlaylist()) {
	        if (audioService.isActive()) {
	            if (titleView == null) {
	                setTitleText(audioService.getNowPlayingText());
                }
	            int trackPosition = audioService.getPosition();
	            setTimeText(trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");
	            if (audioService.isPlaying() && timeView != null) {
	                timeView.removeCallbacks(progressUpdater);
	                timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
	            setTimeText("0:00");
            }
	        updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Collapses the refresh item when the menu exists and clears the deferred request in any case.
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshAction() {
	    // The flag is set first and cleared only when the item could be expanded, so a call before
	    // the menu exists is replayed by onCreateOptionsMenu.
	    startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	// False when either the service or the local playlist is missing; otherwise isSamePlaylist
	// decides.
	private boolean isPlayingPlaylist() {
	    boolean result = false;
	    if (audioService != null && playlist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this playlist, and play and pause always get opposite
		// visibility.
		boolean showPause = isPlaying && isPlayingPlaylist();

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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private Toast toast = null;

    // One Toast is reused, so quick successive messages replace each other instead of queuing;
    // empty text shows nothing.
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	// Updates the local list and the service's list, then persists the order; the toast parameter
	// hides the field of the same name.
	private void setPlaylistMode(Playlist.PlaylistOrder newMode, String toast) {
		if (playlist != null) {
			playlist.order = newMode;
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.order = newMode;
		}

		// Save Playlist order
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// The service is updated through setRepeatMode, the local list directly, and the mode is
	// persisted for getRepeatMode.
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    private static final String PLAYLIST_FILENAME = "Radio251124_playlist.json";

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when sharing is off.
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

		// The refresh item is kept and remembered only when refreshNeeded; a deferred
		// showRefreshAction is replayed now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the playlist to the service and starts at the current index, or 0 without
			// a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so the stored preference decides
                // what the toggle flips from.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// each time; without a playlist the cycle starts from OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				{
					// The scroll position and index are saved before expanding, so refreshList can
					// restore the scroll once the new list arrives.
					savePlaybackState();
					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
            // The shuffle items apply the mode but stay unhandled, so the base class's handler
            // also sees them; repeat items do the same only when there is no playlist.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				{
					// When the service is active, the text is its now-playing title (unless it
					// reads no_track) followed by the URL of a remote current item. Otherwise it
					// is built from the local current item, and the station name is the final
					// fallback.
					String listeningTo = "";
					if (audioService != null && audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						if (title != null) {
							if (title.length() > 0 &&
									!title.equals(getString(R.string.no_track))) {
								listeningTo = getString(R.string.listening_to, title);
							}
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isRemote()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += item2.uri;
						}
					} else {
						if (playlist != null) {
							if (playlist.getCurrentIndex() != -1) {
								listeningTo = buildListeningText(playlist.getCurrentItem());
							}

						}
					}

					if (listeningTo.length() == 0) {
						String station = StationInfo.getStationName(this, stationId);
						listeningTo = getString(R.string.listening_to, station);
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					startActivity(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and current index survive however the
        // activity is left.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch colour, so the controls keep their current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
    }

    private int toolbarColor;
    private int textColor = -536870913, tintColor = -536870913;

    // A value of -1 means the text colour is derived from the theme's toolbar style; otherwise the
    // given colour is used. The result tints the play, pause and stop buttons and the title and
    // time text.
    private void applyToolbarColors(int newTextColor) {
        if (newTextColor == -1) {
            int swatchIndex = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (swatchIndex != 0) {
                newTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, swatchIndex));
                textColor = newTextColor;
            }
        } else {
            textColor = newTextColor;
        }

		tintColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
		}

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	// Reposts itself every 1000 ms while the service is playing, through the seek bar when it
	// exists and through the time view otherwise, and stops once playback ends. A position of -1
	// shows "0:00".
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
					int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
        }
    }
}
