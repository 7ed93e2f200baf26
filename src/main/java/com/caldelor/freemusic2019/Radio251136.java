/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while AudioCacheService handles downloads and cached copies of tracks. The
 * playlist is built directly from track resource arrays, or, when those need expanding,
 * Radio251136_PlaylistManager loads it from or expands it into Radio251136_playlist.json and
 * reports back through local broadcasts. Broadcasts from the audio service update the play and
 * pause buttons, the seek bar, the time text and the track title. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so these calls come
 * in pairs for each time the activity is visible. Context menu actions for ringtone, notification
 * and alarm sounds first check write-settings access and then storage permission, and only then
 * hand the item to SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity acts as the click listener for its own player buttons and, through
 * AudioListAdapter, as the listener for row clicks and row context menus; refreshAdapter passes it
 * to the adapter in all three roles.
 */
public class Radio251136 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener,
                                                        AudioListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;

    // Helper to determine if the parent activity is reachable.
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    // Background color of the music controls.
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found. It is
     * saved in onSaveInstanceState, restored in onCreate, and compared with the no_track string by
     * the Stopped and now-playing branches of AudioServiceReceiver.
     */
    private String statusText;
    
	// Id of this radio station.
	int stationId = -1;
	
	// Variables to keep track of current permission request.
	private int permissionRequestCode = -1;
	/**
	 * Both fields stay -1 while no request is in progress. They are set together when a
	 * ringtone-type request starts and reset together when it finishes, is declined or is
	 * canceled. The code holds a ringtone type from 1 to 3 and the arg holds the playlist position
	 * of the chosen track.
	 */
	private int permissionRequestArg = -1;
	
    // Type of stream selected in preferences.
    private PlayerType streamType = PlayerType.STREAM;
    
    // Toast for status messages.
    private Toast toast = null;
    
  	// Theme color and accent color to use for the play and pause icons and status text.
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
      
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. It can be null at
     * any time, so every use checks it first.
     */
    private AudioService audioService;
	/**
	 * audioServiceBinding is set before bindService is called, and audioServiceBound is set once
	 * the connection arrives. Because onStart checks both flags, it does not bind a second time
	 * while a connection is still pending. onStop clears both flags.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Non-null only while the cache service is connected. When it is null, download and delete
     * requests start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHandle cacheServiceHelper;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState stores it,
	 * onPrepareDialog applies it again, and showTrackInfo sets it back to 0 for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * These track info strings are written by fillTrackInfo and read by onPrepareDialog when
	 * dialog 2 is shown. They are saved with the instance state, so a recreated activity can fill
	 * the dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being gathered while dialog 3 is showing. A non-null value means a
	 * lookup is pending. It is parcelled on save, so onCreate and a restored dialog 3 know that
	 * the lookup must continue.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once the result is in.
	 */
	TrackInfoTask pendingItemTask;
	/**
	 * URI compared by isDifferentFromLastBad. A live-stream item with this URI skips the download
	 * task and goes straight to the info dialog with empty stats. It is kept across recreation
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// The master list of tracks.
	private Playlist playlist;
    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * whether onCreate hands the playlist to the manager or builds it in place, and whether onStop
     * saves the playlist and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
    /**
     * Canceled and dropped in onStop, so a sync does not continue after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;
	/**
	 * Stays null until onCreateOptionsMenu runs with needRefreshAction set. Until then
	 * showRefreshIcon can only record the request in refreshPending.
	 */
	private MenuItem refreshMenuItem;

	// Indicator to start the refresh menu progress indicator when activity is ready.
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps its refresh item. It is true for expandable playlists
	 * and is carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Controls both the share entry that onCreateTrackMenu adds and the handling of that entry in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;

	// Indicates if share menu item should be visible.
	private boolean shareMenuVisible = true;
    
    // Indicators for whether the ringtone, notification sound and alarm menu items are offered.
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

	/**
	 * True while track info dialog 2 is meant to be open. Its OK button and cancel listener clear
	 * it, and onPrepareDialog fills the dialog only while it is set. In onCreate it makes the
	 * playlist load pass a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	// Track state of blinking progress indicator.
	private boolean blinkVisible = false;
	
	/**
	 * The Handler is created during activity construction on the main thread, so runnables posted
	 * to it run there. Dialogs are shown and removed through it after the lookup tasks report
	 * back.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time text between visible and invisible, so the time blinks while
	 * playback is paused. startBlinking and stopBlinking drive the timer, and stopBlinking also
	 * makes the view visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// timeCurrentView stays null until setTimeText has looked it up, and until then
				// the blink does nothing.
				if (timeCurrentView!= null) {
					if (blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					
					// Flips the flag so the next tick shows the view again if this tick hid it,
					// and hides it if this tick showed it.
					blinkVisible = !blinkVisible;
				}
			}
		});
    /**
     * The default display's rotation, recorded in onCreate. It stays -1 when no display is
     * available.
     */
    private int displayRotation = -1;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means no
     * request. The first of audioServiceConnection and refreshAdapter that has both a playlist and
     * a service uses it and then sets it back to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
		// Parent reachability is checked by the shared helper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		// The type and title below identify this screen in analytics events.
		return "Radio";
	}
	
	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251136_activity_title);
	}
	
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
	public String[] getParentClassNamesArray() {
		// The array resource that lists the class names accepted as this activity's parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main holds the music_controls stub, the recycler view and the ad layout that
		// onCreate looks up by id.
		setContentView(R.layout.audio_main);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Returning from the system's write settings screen.
		if (requestCode == 50) {
			// Request code 50 is the one requestWriteSettingsPermission uses to open the system
			// write-settings screen. Access is checked again here because the user may leave that
			// screen without granting it.
			if (canWriteSettings()) {
				// The request continues to the storage permission step only if a ringtone request
				// and a position are still pending.
				if (permissionRequestCode != -1 && permissionRequestArg != -1) {
					// Advance to next step in writing settings.
                    requestStoragePermissionAndSet(permissionRequestCode, permissionRequestArg);
				}
			} else {
				// User did not enable access to settings for this app.
				// End the attempt to write settings.
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		
        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, so
	 * playback starts at the row last selected or stepped to. Pause and stop only send intents, so
	 * they affect whatever the service is playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Handing over the playlist before the play intent makes the service play this
					// list even if it held another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(),
											null, this, audioService.getClass());
					// For example, a current index of 4 sends TRACK_INDEX 4, and with no playlist
					// the index sent is 0.
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", track);
		            i.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);

		            startService(i);
	                getEventName();
                    getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), 
											null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), 
											null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it holds this same playlist.
                // Otherwise they only move the local current index, which the next play then uses.
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), 
                    						null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                	playlist.previous();
                	// The redraw lets the highlighted current row follow the new index.
                	RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (viewId == R.id.next) {
				if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getNextAction(), 
                    						null, this, audioService.getClass());
                    startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					    a.notifyDataSetChanged();
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle toggle turns SEQUENTIAL into SHUFFLE and turns any other order into
				// SEQUENTIAL, then confirms the change with a toast.
				Playlist.PlaylistOrder mode = getPlaylistMode();
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, 
									getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, 
									getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
				// playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

	/**
	 * onCreateTrackMenu adds each entry with the playlist position as its item id and the action
	 * as its group id, so this method reads the position and the action from those two fields.
	 * Each handled group returns true even when its feature flag is off or the item is missing, so
	 * the selection is consumed either way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        
        // -1 indicates that no track was selected.
        if (position == -1)
            return super.onContextItemSelected(item);
        
		switch (item.getGroupId()) {
		// The ringtone, notification and alarm cases follow the same steps: check write-settings
		// access, then storage permission, then set the sound. Each step stores the type and
		// position so the steps that finish later can pick them up.
		case 1: // ringtone
			if (ringtoneEnabled) {
				// Verify that the app has permission to set system settings.
				if (canWriteSettings()) {
					// Verify that the app has permission to write to external storage.
					// If not, ask for permission and wait for that result to come back.
					requestStoragePermissionAndSet(1, position);
				} else {
					// Ask for permission to write settings. Ask for external storage permission 
					// in the response callback.
					requestWriteSettingsPermission(1, position);
				}
            }
			return true;
			
		case 2: // notification sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
            }
			return true;

		case 3: // alarm sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
            }
			return true;

		case 4: // share
			if (shareEnabled) {
			    Intent intent = null;
				if (playlist != null) {
                    // The item can be null for a position that is no longer valid, for example
                    // after the playlist was replaced while the menu was open.
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String description = describeTrack(item2);
                        // describeTrack returns an empty string when the item has neither a title
                        // nor a URI, so the shared text falls back to the station name.
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                    StationInfo.getStationName(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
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
			return true;
            
        // The item is stored as pending before dialog 3 is shown, because onPrepareDialog for
        // dialog 3 reads pendingItem to pick and start the lookup task.
        case 6: // track info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingItem = item2;
                    showDialog(3);
                }
            }
            return true;
                
        // Each download gets its own PendingIntent request code from NotificationIds.next().
        // PendingIntents that differ only in extras are treated as the same one, and flag 0 would
        // hand back an earlier one with its old TRACK_INDEX.
        case 11: // download
            if (playlist != null) {
                // Verify that there is a valid audio item in the selected playlist row.
                AudioItem item2 = playlist.getItem(position);
                // Only downloadable items that are not live streams are queued. Other items are
                // ignored, but the selection is still consumed.
                if (item2 != null && item2.isDownloadable() && 
                        !item2.type.isLiveStream()) {
                    // Create a pending intent that will play the specified audio item 
                    // after it is downloaded.
                    int notificationId = NotificationIds.next();
                    
                    Playlist playlist2 = playlist;
                    String audioTitle = item2.title;
                    
                    // The PLAY intent carries the track index, the player type, the playlist id,
                    // the playlist manager's action prefix and an optional title. These are what
                    // the service receives when the cache service fires it after the download.
                    final Intent startPlayingInIntent = new Intent(
                            "com.caldelor.freemusic2019.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                    startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", 
                            position);
                    startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                    if (playlist2 != null) {
                        startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID",
                                playlist2.id);
                    }
                    startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", 
                            Radio251136_PlaylistManager.getActionPrefix());
                    // The title extra is left out when the title is null or empty.
                    if (audioTitle != null && !audioTitle.isEmpty()) {
                        startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", audioTitle);
                    }
        
                    // Add a pending intent for reloading the playlist.
                    Intent loadIntent = Radio251136_PlaylistManager.createLoadIntent(this, "Radio251136_playlist.json");
                    startPlayingInIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                    
                    // Create the pending intent for downloading and playing the selected item.
                    PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, 
                            startPlayingInIntent, 0);
                            
                    if (pendingIntent != null) {
                        // Tell the audio cache service to download and then play the audio item.
                        // If the cache service has not been bound, start it with a download request.
                        if (audioCacheService != null) {
                            // A bound cache service gets the request and the pending intent by a
                            // direct call.
                            audioCacheService.download(item2.uri, false, true, 
                                    pendingIntent);
                        } else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set and the pending intent attached,
                            // and startService starts the cache service if it is not running.
                            Intent cacheDownloadIntent = new Intent(
                                    "com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", 
                                    item2.uri);
                            cacheDownloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", 
                                    true);
                            cacheDownloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", 
                                    pendingIntent);
                            startService(cacheDownloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
            
        // Same checks as download-and-play, but nothing is played afterwards. The direct call uses
        // downloadFile, and the intent fallback sets AUTOPLAY to false and carries no play intent.
        case 12: // download without playing
            if (playlist != null) {
                // Verify that there is a valid audio item in the selected playlist row.
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null && item2.isDownloadable() && 
                        !item2.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item2.uri);
                    } else {
                        final Intent openIntent = new Intent(
                                "com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                        openIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", item2.uri);
                        openIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                        startService(openIntent);
                    }
                }
            }
            return true;
            
        case 13: // cancel download
            // Cancel works only with a bound cache service; unlike download and delete, it has no
            // intent fallback.
            if (playlist != null && audioCacheService != null) {
                // Verify that there is a valid audio item in the selected playlist row.
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            return true;

        // Play-from-here and play both start playback at the chosen row through playTrack, so they
        // behave the same.
        case 14: // play from here on
        case 15: // play
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
            
        case 16: // pause
            // Pause and stop act only when the row is the service's current item in this same
            // playlist, so choosing them on any other row does nothing. Auto-play is turned off
            // before the intent is sent.
            if (audioService != null && playlist != null) {
                boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(position));
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, 
                                            audioService.getClass());
                    startService(i);
                }
            }
            return true;
        
        case 17: // stop
            if (audioService != null && playlist != null) {
                boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(position));
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(i);
                }
            }
            return true;
            
        case 18: // cancel retry
            // For the current track, playback is stopped by a direct service call, and the cached
            // download progress is set back to 0. For any other row only the progress is reset,
            // which needs a bound cache service. The rows are redrawn only if one of these changes
            // happened.
            if (audioService != null && playlist != null) {
                boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(position));
                boolean listChanged = false;
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    listChanged = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        listChanged = true;
                    }
                }
                
                if (listChanged) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;

        case 19: // delete
            // Delete removes the local copy through the bound cache service, or through a DELETE
            // intent when the service is not bound.
            if (playlist != null) {
                // Verify that there is a valid audio item in the selected playlist row.
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item2.uri);
                    } else {
                        // Ask the cache service to remove the local copy of the file.
                        final Intent deleteIntent = new Intent(
                                "com.caldelor.freemusic2019.AudioCache.action.DELETE", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
            
		default:
			return super.onContextItemSelected(item);
		}
	}
	
    // Handle activity creation, binding views.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;
		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio251136_activity_title);

		// Inflate the music controls associated with this activity.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
		    // The stub is replaced by the radio_controls layout. If inflation returns nothing, the
		    // stub is hidden.
		    stub.setLayoutResource(R.layout.radio_controls);
		    // With View.NO_ID the inflated root keeps the id from its own layout.
		    stub.setInflatedId(View.NO_ID);
		    if (stub.inflate() == null) {
		        stub.setVisibility(View.GONE);
		    }
		}
        
        // Each button is looked up only if it is not known yet, and then gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
		
        if ( pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Get the recycler view instance.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager for recycler view.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the initial station Id.
		if (stationId == -1) {
            // A station id that is already set is kept. Otherwise StationInfo supplies it.
            stationId = StationInfo.getStationId(this);
        }
			
		// True when the info dialog was open or a lookup was pending at save time. With it set,
		// the playlist load below asks for a maximum age of 0.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly, including its
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    // When the system restores managed dialog 3, onPrepareDialog finds this pendingItem
		    // and starts a new lookup task for it.
		    pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
		        gettingTrackInfo = true;
		    }
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll offset defaults to 0 because it is saved only while the dialog is
			// showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// A refresh spinner that was wanted before the menu existed is applied again once
			// onCreateOptionsMenu runs.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
        // See if the incoming intent has a request for starting the media at a track.
        intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
		
		// When the manager is not already loading or expanding, an expandable playlist is handed
		// to the manager, and any other playlist is built here straight from the resource arrays.
		if (!Radio251136_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio251136_track_types,
		            R.array.Radio251136_track_files);
		    if (playlistExpandable) {
		        // The load will be followed by an expansion.
		        needRefreshAction = true;
		        // For a fresh start with no dialog involved, the saved playlist may be up to
		        // 86400000 ms old, which is 24 hours. When the info dialog was showing or a lookup
		        // was pending, the maximum age passed is 0.
		        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
		    } else {
		        // Assemble the playlist from the track resources.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.path = "Radio251136/radio_playlist_901450_650169_251136";
		        // withResources fills the expander from four parallel arrays: files, titles,
		        // descriptions and track types.
		        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
		                R.array.Radio251136_track_files,
		                R.array.Radio251136_track_titles,
		                R.array.Radio251136_track_descriptions,
		                R.array.Radio251136_track_types);
		        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		        // getPlaylistMode returns the order saved in preferences when there is one, so the
		        // built playlist keeps the user's shuffle choice.
		        resourceExpander.order = getPlaylistMode();
		        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
		        resourceExpander.ownerClassName = getClass().getName();
		        playlist = resourceExpander.build();
    			// Attaches or updates the adapter, restores the list position and may start a
    			// requested auto-play.
    			refreshAdapter();
    		}
		} else {
            // The playlist has previously been expanded or is in the process of being expanded but 
            // the activity was recreated.
		    if (savedInstanceState == null) {
		        // After recreation both flags come from the saved state, and only a start without
		        // saved state works them out again from the resources.
		        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
		                R.array.Radio251136_track_types, R.array.Radio251136_track_files);
		    }
            // Puts the spinner back when the recreated activity finds an expansion still running.
            if (Radio251136_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
		}
		
		// While this activity is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
	    // Load an ad into the banner view.
	    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	     
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        displayRotation = display.getRotation();
	    }
	        	
		// -1 tells applyToolbarTheme to take the color from the toolbar theme.
		applyToolbarTheme(-1);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 is the progress dialog shown during a lookup.
		// These ids must match the showDialog and removeDialog calls elsewhere in the activity.
		switch (id) {
		case 2: // track info
			// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The OK button and cancel both clear the flag, so onPrepareDialog and
						// onSaveInstanceState stop treating the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();

		case 3: // getting track info
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public final void onCancel(DialogInterface dialog) {
		            // Cancel acts only while a task exists. Once showTrackInfo has cleared the
		            // task, canceling does nothing.
		            if (pendingItemTask != null) {
		                // The user canceled the dialog. Stop the pending task and remove the dialog.
                        pendingItemTask.cancel(true);
                        pendingItemTask = null;
                        pendingItem = null;
                        // removeDialog drops the managed dialog, so the next showDialog(3) creates
                        // it again and runs the prepare step that starts a lookup.
                        removeDialog(3);
		            }
		        }
		    });
		    return progressDialog;
		    
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When share is not visible, the item is removed from the menu rather than hidden.
		if (shareMenuVisible) {
	        // Make the share menu item show as an action.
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

		// The refresh item is kept only with needRefreshAction, and its reference lets
		// showRefreshIcon expand its action view. A spinner request made before the menu existed
		// is applied here.
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the progress indicator for refresh button.
			if (refreshPending) {
				showRefreshIcon();
			}
		} else {
			// Drop the reference and delete the menu item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	 public void onDelayedAdLoad() {
	  super.onDelayedAdLoad();
	  
	  // Load an ad into the banner view.
	  AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	 }
	
	@Override
	protected void onDestroy() {
		// The running lookup is canceled and the references are dropped, so nothing carries a
		// lookup or a service over after destruction.
		if (pendingItemTask != null) {
		    pendingItemTask.cancel(true);
		    pendingItemTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle items leave handled false, so the event still goes to the superclass
		// afterwards.
		case R.id.shuffle_mode_off: // shuffle
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
			
		case R.id.repeat_mode_off: // repeat
			// The repeat items count as handled only when a playlist exists to take the mode.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), 
									null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
			
		case R.id.goto_current_track:
			// This item always shows the no_current_track toast and changes nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// Expand the playlist again from the track resources.
			savePlaybackState();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
			break;
            
		case R.id.share:
            // While the service is active, the share text is the listening_to string with the
            // now-playing text, followed by a space and the item's URI when the current item is
            // remote. Otherwise it is the description of the local current track, and when that is
            // empty too, the station name.
            String playingNowText = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                // A now-playing text equal to no_track is treated as nothing playing.
                if (nowPlaying != null && nowPlaying.length() > 0 && 
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    playingNowText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item0 = audioService.getCurrentItem();
                if (item0 != null && item0.isRemote()) {
                    if (playingNowText.length() > 0) {
                        playingNowText += " ";
                    }
                    playingNowText += item0.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playingNowText = describeTrack(playlist.getCurrentItem());
            }
            if (playingNowText.length() == 0) {
                playingNowText = getString(R.string.listening_to,
                        StationInfo.getStationName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playingNowText);
            startActivity(intent);
            handled = true;
            break;
            
		default:
			break;
		}
        // If the item was not handled above, pass event to superclass.
        if (!handled) {
            // The method returns false only when neither this method nor the superclass handled
            // the item.
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
	}

	// Save playback state for retrieval when restarting.
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are written each time the activity pauses, so
		// refreshAdapter can restore them later.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For dialog 2, each optional field (artist, album, year, stream statistics and
        // description) shows its heading, separator and text only when it is non-empty, and
        // otherwise all three are GONE. fillTrackInfo always sets artist, album and year to empty
        // strings, so those rows stay hidden for items it fills.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled when the dialog has already been dismissed or its view has not
            // been inflated yet.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
		    // Copy track information into the dialog.
		    TextView textView;
        
		    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        
            if (textView != null) {
                String titleString;
                // An empty or missing title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleString = trackInfoTitle;
                } else {
                    titleString = getString(R.string.track_has_no_title);
                }
                textView.setText(titleString);
            }
        
		    View labelView = trackInfoView.findViewById(R.id.artist_heading);
		    View valueView = trackInfoView.findViewById(R.id.artist_line);
		
		    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		
		    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        if (labelView != null)
		            labelView.setVisibility(View.VISIBLE);
		        if (valueView != null)
		            valueView.setVisibility(View.VISIBLE);
		        if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
		    } else {
		        if (labelView != null)
		            labelView.setVisibility(View.GONE);
		        if (valueView != null)
		            valueView.setVisibility(View.GONE);
		        if (textView != null) 
		            textView.setVisibility(View.GONE);
		    }
		
		    labelView = trackInfoView.findViewById(R.id.album_heading);
            valueView = trackInfoView.findViewById(R.id.album_line);
            
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (valueView != null)
                    valueView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (valueView != null)
                    valueView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            labelView = trackInfoView.findViewById(R.id.year_heading);
            valueView = trackInfoView.findViewById(R.id.year_line);
            
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (valueView != null)
                    valueView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (valueView != null)
                    valueView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
		    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            valueView = trackInfoView.findViewById(R.id.shoutcast_line);
            
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (valueView != null)
                    valueView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (valueView != null)
                    valueView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            labelView = trackInfoView.findViewById(R.id.description_heading);
            valueView = trackInfoView.findViewById(R.id.description_line);
            
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        
		    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        if (labelView != null)
		            labelView.setVisibility(View.VISIBLE);
		        if (valueView != null)
		            valueView.setVisibility(View.VISIBLE);
		        if (textView != null) {
		            textView.setText(trackInfoDescription);
		            textView.setVisibility(View.VISIBLE);
		            
	                // The scroll is posted so that it runs after layout, when the ScrollView knows
	                // its content height; scrolling before that would leave it at the top.
	                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                if (scrollView != null) {
		                scrollView.post(new Runnable() {
		                    @Override
		                    public final void run() {
		                        scrollView.scrollTo(0, trackInfoScrollY);
		                    }
		                });
	                }
		        }
		    } else {
		        if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (valueView != null)
                    valueView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
		    }
	    } else if (dialogId == 3) {
	        // Dialog 3 starts the task that collects the info for pendingItem: FileCallbacks
	        // for live items, AssetInfoTask for assets, and StreamInfoTask for everything else.
	        // Each task's listener ends in showTrackInfo.
	        final AudioItem item = pendingItem;
	        
	        // If item still requires information, start a task to collect the item's info.
	        if (item != null) {
	            // Live streams use the download listener, unless their URI equals lastBadHtml.
	            if (item.type.isLiveStream()) {
	                // If the request has previously failed, don't try again.
	                if (isDifferentFromLastBad(item.uri)) {
	                    pendingItem = item;
	                    FileCallbacks task = new FileCallbacks(new Radio251136_TrackInfoDownloadListener(this, item));
	                    pendingItemTask = task;
	                    task.execute(item.uri);
	                    return;
	                }
	                // Empty stats make fillTrackInfo take its plain branch, so the dialog shows
	                // the title and description without statistics.
	                showTrackInfo(item, ListenerStats.empty());
	                return;
	            }

                pendingItem = item;
                // Assets and other non-live items share this receiver, which reports back through
                // showTrackInfo.
                TrackInfoCallback listener = new Radio251136_TrackInfoReceiver(this, item);
                if (item.isAsset()) {
                    // If item is an asset, create a task that can open the asset.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingItemTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For example, folder "music" and URI "a.mp3" give the asset path
                        // "music/a.mp3", and a null or empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // AssetManager.openFd throws IOException when the asset is missing or
                        // stored compressed, which leads to the catch below.
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingItemTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // On failure the info dialog still opens with null stats, which
                            // fillTrackInfo treats like empty stats.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Create a task that reads the track info from the item's address.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingItemTask = task;
                task.execute(item.uri);
                return;
            }
            // If there is no pending item, remove the progress dialog.
			if (handler != null) {
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				    	removeDialog(3);
				    }
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
	        int[] grantResult) {
		// Request codes 1 to 3 are the ringtone types that requestStoragePermissionAndSet passed
		// on, and permissionRequestArg still holds the chosen position. The pending request is
		// cleared afterwards for every code, including those passed to the superclass.
		switch (requestCode) {
		case 1: // ringtone
			// An empty result array means the permission request was interrupted, so it is treated
			// as not granted.
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				// Write permission was granted. Set the sound selected pending that approval. 
				setAudioAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		case 2: // notification sound
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		case 3: // alarm sound
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
            }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check if the playlist manager still has a playlist to expand or load.
		if (playlistExpandable) {
		    AdManager.refresh();
		    PlaylistStatus status = Radio251136_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is written only when it is non-null, so a missing key on restore means
		// no lookup was running.
		if (pendingItem != null) {
		    savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the info dialog is showing. Otherwise the key is
		// left out, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    
		    if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save the indicator for whether refresh progress should be showing.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Get the type of stream to use.
        streamType = PodcastPreferences.getPlayerType(this);
        
		// Bind to the AudioService.
		if (!audioServiceBound && !audioServiceBinding) {
			// The flag is set before binding, so a second onStart or a playTrack call does not
			// bind again while this connection is pending.
			audioServiceBinding = true;
			Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", 
										null, this, AudioService.class);
			intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard, and onStop unbinds it together with
			// the audio service.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
            
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
		// This does nothing until the service is connected, and the connection callback calls it
		// again then.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Save an expandable playlist unless the playlist manager is busy with it.
		if (playlistExpandable && !Radio251136_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}
		
		// Unbind from the AudioService.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
		}
		
		stopBlinking();
		if (timeCurrentView != null) {
		    // Stops the once-a-second progress updates posted on the time view.
		    timeCurrentView.removeCallbacks(progressRunnable);
		}
			
		// Clearing these references makes the next use look the views up again, and a null
		// trackTitleView makes updateProgressUi fill in the now-playing text.
		trackTitleView = null;
		seekBar = null;
	    hideRefreshIcon();
	}

    // Respond to toolbar theme availability.
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary color of -1 means none was supplied, and then the controls keep their
        // background.
        if (primary != -1) {
            toolbarColor = primary;
            
            LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, so no playback starts and no event is sent.
		if (position < 0)
			return;

		playTrack(position);

		// Send a tracking event.
	    getEventName();
	    getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int audioItemId) {
        // Each entry uses the action as its group id and the position as its item id, which is how
        // onContextItemSelected decodes it. The track info entry is added only for an existing
        // item, and the ringtone entry only on devices that have a phone.
        if (playlist != null && playlist.isValidIndex(audioItemId)) {
    		AudioItem item = playlist.getItem(audioItemId);
    		if (item != null) {
    	        menu.setHeaderTitle(item.title);
    	        menu.add(6, audioItemId, 0, R.string.audio_context_menu_track_info);
    		} else {
    	        menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    	    if (ringtoneEnabled && hasPhoneService()) {
    	    	menu.add(1, audioItemId, 0, R.string.audio_context_menu_ringtone);
    	    }
    	    if (notificationSoundEnabled) {
    	    	menu.add(2, audioItemId, 0, R.string.audio_context_menu_notification_sound);
    	    }
    	    if (alarmSoundEnabled) {
    	    	menu.add(3, audioItemId, 0, R.string.audio_context_menu_alarm_sound);
    	    }
    	    if (shareEnabled) {
    	    	menu.add(4, audioItemId, 0, R.string.audio_context_menu_share);
    	    }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            
            // While the service plays some other playlist, every broadcast is ignored, so the
            // controls keep showing this activity's state.
            if (!isPlaybackActive()) {
            	return;
            }
            	
            if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(command)) {
            	String stateText = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
            	intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
	                // Preparing shows the pause button, stops the blinking and sets the seek bar
	                // and the time back to 0:00.
	                case Preparing:
	                    if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                	updatePlayPauseButtons(true);
	                	stopBlinking();
	                	if (seekBar != null)
	                		seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
	                    
	                // Stopped clears the title, unless it already shows the no_track text.
	                case Stopped:
	                	resetProgress();
	                	updatePlayPauseButtons(false);
	                	stopBlinking();
                        // Allow stopped state to clear track text.
                        if (statusText != null && 
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
	                	break;

		            case Playing:
		            	// Playing calls updateProgressUi, which restarts the once-a-second
		            	// updates.
		            	updateProgressUi();
	                	updatePlayPauseButtons(true);
	                	stopBlinking();
		                break;

		            case Paused:
	                	// Paused shows the play button and blinks the time text.
	                	updatePlayPauseButtons(false);
	                	startBlinking();
		            	break;

		            default:
		                break;
            	}
            	
	            // After any state change the rows are redrawn so they show the new playback state.
	            RecyclerView.Adapter a = recyclerView.getAdapter();
	            if (a != null)
	                a.notifyDataSetChanged();
            } else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(command)) {
        		// The same position sets the seek bar and the time text. Without a seek bar only
        		// the text is set.
        		if (seekBar != null) {
        			int seekPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
        			
	        		setTimeText(TimeFormatter.format(seekPosition));
        		} else {
        			int seekPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
	        		setTimeText(TimeFormatter.format(seekPosition));
        		}
            } else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command)) {
        		String nowPlayingTextFull = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                String nowPlayingText;
                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                if (nowPlayingTextFull != null && nowPlayingTextFull.length() != 0) {
                	// While the service is stopped, clear the text unless the status already shows no track.
                    if (audioService != null && 
                    		audioService.getState() == AudioService.PlaybackState.Stopped && 
                    		statusText != null && 
                    		!statusText.equals(getString(R.string.no_track))) {
	                    nowPlayingText = "";
	                } else {
	                    nowPlayingText = nowPlayingTextFull;
	                }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(command)) {
            } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(command)) {
        		// A service error is shown in place of the track title.
        		String errorText = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
        		if (errorText != null) {
                    setTrackTitle(errorText);
        		}
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            
            if ("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(command)) {
            } else if ("com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(command)) {
            }
		}
	}

	/**
	 * Receives the playlist manager's results. For LOADED and EXPANDED, updatePlayer is worked out
	 * before the playlist field is replaced, because it compares the service's playlist with the
	 * old one. The new playlist then gets saved repeat mode and the current order, is synced into the
	 * service, and is shown. Only a load is saved straight away; expansion was started with
	 * SAVE_AFTER_EXPANDING, so the manager saves that one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getAction();
			
			if ("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(command)) {
			    // Update the service playlist when done if it uses this playlist.
			    boolean updatePlayer = (audioService != null && 
                            (audioService.getPlaylist()
			                == null || audioService.getPlaylist().isSamePlaylist(playlist)));
    			// Repeat mode comes from the REPEAT_MODE preference and defaults to OFF, and the
    			// order comes from getPlaylistMode, so a loaded playlist keeps the user's
    			// settings.
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    			Playlist.PlaylistOrder playlistMode = getPlaylistMode();
    			Playlist newPlaylist = Radio251136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again right away through the manager.
                    savePlaylist();
                    
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateProgressUi();
                    // If the service was paused on this playlist, the time text starts blinking
                    // again.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(command)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(command)) {
    			boolean updatePlayer = (audioService != null && 
    			            (audioService.getPlaylist() 
                            == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			    
			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio251136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
	            // The spinner is hidden even when the manager returned no playlist.
	            hideRefreshIcon();
            } else if ("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(command)) {
            } else if ("com.caldelor.freemusic2019.Radio251136.PlaylistManager.broadcast.ERROR".equals(command)) {
                // Only ERROR_EXPANDING needs a reaction here, because it ends the spinner that
                // expandPlaylist started. Saving and loading errors are ignored.
                String statusString = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

	// Brings the cache states of the playlist items in line with the cache and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads its fields.
		 */
		Radio251136 activity;
		
		@Override
	    protected final void onCancelled() {}
		
		@Override
	    protected final Object doInBackground(Object[] params) {
        	Playlist playlist2 = activity.playlist;
        	boolean updated = false;
        	if (playlist2 != null && activity.audioCacheService != null) {
	        	boolean hasStorage = CacheSettings.isCacheEnabled();
	        	boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
	    		
	        	if (activity.audioService != null) {
	        		boolean activeCurrentPlaylist = activity.playlist.isSamePlaylist(
	                				    	activity.audioService.getPlaylist());
	        		// When the service holds another playlist, no item is treated as current.
	        		AudioItem currentAudioItem = activeCurrentPlaylist ? 
	        				activity.audioService.getCurrentItem() : AudioItem.empty();
	        		
					int n = activity.playlist.size();
					updated = false;
					// The loop checks for cancellation on each item, so onStop's cancel stops it
					// at the next item.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentAudioItem);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// Take the item out of the cache if its file is gone.
								if (!(hasStorage && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setCachedFlag(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasStorage && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCachedFlag(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto-download is on, and
							// only if they are downloadable and not live streams.
							if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!activeCurrentPlaylist || !isCurrentItem)) {
								// Clear the playing mark of an item that is no longer current.
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// A current item that is neither playing nor paused is skipped, and its
						// state stays as it is.
						if (activeCurrentPlaylist && isCurrentItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ? 
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else
								continue;
							
							activity.audioCacheService.setState(uri, newState);
							updated = true;
						}
					}
	        	} else {
					// Without a service, only the cached flags are checked against the files on
					// disk.
					int n = activity.playlist.size();
					updated = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (hasStorage && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCachedFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (hasStorage && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCachedFlag(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
	        	}
        	}
			return new Boolean(updated);
	    }
		
		@Override
	    protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The rows are redrawn only when the task was not canceled and a state actually
            // changed.
            if (!isCancelled() && updated && 
                    activity.recyclerView != null) {
		        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
		        if (a != null)
		            a.notifyDataSetChanged();
            }
	    }
    }
    
    /**
     * The binder is a ServiceBinder whose reference may yield null, so every use of audioService
     * below is guarded. If the service already holds a non-empty playlist that isSamePlaylist as this one,
     * the service's instance replaces the local one, so both share one current index. If the
     * service holds no playlist or an empty one, it is given this one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            
            // The controls are refreshed now that the service can report its state and position.
            updateProgressUi();
			
			// Blink the time field if the audio is paused.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				    audioService.setAutoPlay(false);
                }
                // A requested track takes priority over autoPlayPending, and the return skips the
                // pending check once that track is playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Each connection sets the service's current cache file and then merges this
            // activity's own cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio251136_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceHelper = null;
        }
    };
    
    // Updates the progress display once a second while the audio is playing.
    private Runnable progressRunnable = new Runnable() {
    		@Override
    		public final void run() {
    			if (audioService != null) {
    	        	if (seekBar != null) {
	    	    		int timePosition = audioService.getPosition();
						// A position of -1 means the service has no position, so the time shows
						// 0:00.
						if (timePosition != -1) {
							seekBar.setProgress(timePosition);
    	        			setTimeText(TimeFormatter.format(timePosition));
						} else {
							seekBar.setProgress(timePosition);
			    	    	setTimeText("0:00");
						}
		    	    	if (audioService.isPlaying()) {
		    	    		seekBar.postDelayed(progressRunnable, 1000L);
		    	    	}
		    	    	return;
    	        	}
	    	    	int timePosition = audioService.getPosition();
					if (timePosition != -1) {
    	        		setTimeText(TimeFormatter.format(timePosition));
					} else {
			    	   	setTimeText("0:00");
					}
		    	   	if (audioService.isPlaying()) {
		    	   		timeCurrentView.postDelayed(progressRunnable, 1000L);
		    	   	}
    			}
    	    }
    };
    
    /**
     * Works only while the service holds this playlist. Removing the callbacks before posting
     * keeps a single pending tick on the time view, so repeated calls do not stack up updates.
     */
    private void updateProgressUi() {
    	if (audioService != null && isPlaybackActive()) {
    		if (audioService.isActive()) {
		    	// The title is filled only when its view reference was cleared, which playTrack
		    	// and onStop do.
		    	if (trackTitleView == null) {
		    		setTrackTitle(audioService.getNowPlayingText());
		    	}
    			// Show the current time of the track.
				int timePosition = audioService.getPosition();
				if (timePosition != -1) {
	    			setTimeText(TimeFormatter.format(timePosition));
				} else {
			    	setTimeText("0:00");
				}
    	    	if (audioService.isPlaying() && timeCurrentView != null) {
    	    		timeCurrentView.removeCallbacks(progressRunnable);
    	    		timeCurrentView.postDelayed(progressRunnable, 1000L);
    	    	}
    		} else {
		    	setTimeText("0:00");
    		}
	    	// Ensure that the playing indicator is correctly set.
	    	updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
	
	/**
	 * Exactly one of the two buttons is shown. For example, if the service is playing but holds
	 * another playlist, the play button is the one shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing.
		boolean showPause = playing && isPlaybackActive();
            
        if (playButton == null) {
          	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void savePlaybackState() {
        // Save the list position and current track in the activity preferences.
        if (layoutManager != null) {
        	// When no row is fully visible, for example with an empty list, position 0 is stored.
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == RecyclerView.NO_POSITION)
	        	listIndex = 0;
        
			// These activity preferences are separate from the file that getPrefs opens, and
			// refreshAdapter reads listIndex from them.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
			    SharedPreferences.Editor edit = pref.edit();
			    if (edit != null) {
			        edit.putInt("listIndex", listIndex);
			        
			        if (playlist != null) {
			            edit.putString("playerState", playlist.playerState.name());
			            // currentTrack is -1 when the playlist has no current track.
			            edit.putInt("currentTrack", playlist.getCurrentIndex());
			        }
			        
			        edit.commit();
			    }
			}
		}
    }
	
	/**
	 * True only while the service is playing, or holds, a playlist that isSamePlaylist as this activity's.
	 */
	private boolean isPlaybackActive() {
    	return audioService != null && playlist != null && 
    					playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * A single Toast is reused, so quick taps on shuffle or repeat replace its text instead of
	 * queuing a new toast for each tap.
	 */
	private void showToast(String message) {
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
	
    /**
     * The time view is looked up on first use. If it cannot be found, the text is dropped.
     */
    private void setTimeText(String output) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(output);
        }
    }

    // Apply the theme color to the player icons and texts.
	private void applyToolbarTheme(int accent) {
	    // Without a given color, take it from the toolbar theme.
	    if (accent == -1) {
	        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
	        // A theme resource of 0 means there is no toolbar theme, and then themeColor keeps its
	        // previous value.
	        if (toolbarTheme != 0) {
	            accent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                themeColor = accent;
	        }
	    } else {
	        themeColor = accent;
	    }
        // The accent color starts as themeColor and is replaced by the theme's accent when a
        // toolbar theme exists.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
        }

	    // The theme color tints the play, pause and stop icons and colors the title and time text.
	    ImageView imgView = (ImageView)this.findViewById(R.id.play);
	    if (imgView != null) {
	        imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	
	    imgView = (ImageView)this.findViewById(R.id.pause);
	    if (imgView != null) {
	        imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	
	    TextView textView = (TextView)this.findViewById(R.id.track_title);
	    if (textView != null) {
			textView.setTextColor(themeColor);
	    }
	
	    textView = (TextView)this.findViewById(R.id.time_current);
	    if (textView != null) {
			textView.setTextColor(themeColor);
	    }

	    imgView = (ImageView)this.findViewById(R.id.stop);
	    if (imgView != null) {
	        imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	}
	
    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view cannot be found, so it is still saved and
        // restored.
        statusText = trackTitle;

        if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) { 
			trackTitleView.setText(trackTitle);
		}
	}

    /**
     * Sets the order on the local playlist and on the service's playlist, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode reads first. A toast appears only for non-empty text,
     * and the options menu passes null, so it shows none.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String text) {
		if (playlist != null) {
			playlist.order = playlistOrder;
		}

        // Set it in the player's playlist too.
        Playlist servicePlaylist;
        if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
		if (servicePlaylist != null) {
	        servicePlaylist.order = playlistOrder;
		}
		
		// Add to shared preferences for persistence across runs.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistOrder.name());
				edit.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
			// The service gets the mode through its own setter rather than through a field on its
			// playlist.
			audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
        }
		
		// Add to shared preferences for persistence across runs.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

    /**
     * The current index is set even without a service, so a later play starts at this row. The
     * item is looked up through the adapter, and with no item or no service nothing is sent.
     */
    private void playTrack(int position) {
        // Set the playlist to the specified track number.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    	AudioItem selectedAudioItem = 
    		(adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
        if (selectedAudioItem != null && audioService != null) {
	        // Inform the audio service that playback should change to the selected track.
	        audioService.setPlaylist(playlist);
			audioService.playerType = 3;
            audioService.setAutoPlay(false);
	        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        i.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", position);
	        startService(i);
	
	    	// Clearing the reference makes the next updateProgressUi set the new now-playing
	    	// title.
	    	trackTitleView = null;
	    	// If the service is not bound yet, it is bound with the same play intent. The
	    	// connection callback then calls updateProgressUi, so the call below is skipped.
	    	if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
        }
    }

    private void requestStoragePermissionAndSet(int ringtoneRequestCode, int position) {
        // The type and position are stored before anything else, because the permission result
        // arrives later in onRequestPermissionsResult, which needs both.
        permissionRequestCode = ringtoneRequestCode;
        permissionRequestArg = position;
		// Verify that the app has permission to write to external storage.
		// If not, ask for permission and wait for that result to come back.
	    if (ContextCompat.checkSelfPermission(this, 
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
	            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.
                    permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says a reason should be shown, a confirm dialog comes first.
                // OK asks for the permission with the stored code, while Cancel, other buttons and
                // dismissal clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined the prompt.
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User accepted the prompt.
                                        ActivityCompat.requestPermissions(Radio251136.this, 
                                                new String[] 
                                                    {Manifest
                                                        .permission
                                                        .WRITE_EXTERNAL_STORAGE
                                                    }, 
                                                permissionRequestCode);
                                        return;
                                        
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        return;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
                return;
            }
            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this, 
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    ringtoneRequestCode);
            return;
	    }
	    // Permission has already been granted. Proceed with writing to external storage.
	    switch (ringtoneRequestCode) {
		    case 1: // ringtone
		    	setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
		    	break;
	    	
			case 2: // notification sound
				setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			    break;
		
			case 3: // alarm sound
				setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
	    }	
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}
	
    // Type is one of the android.media.RingtoneManager values.
	private void setAudioAsRingtone(int position, int typeFlag) {
		// Check that storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					 item = playlist.getItem(position);
				}
				if (item != null) {
				    // Verify that the selected audio item is not a live stream.
				    if (item.type.isLiveStream()) {
				        Toast.makeText(this, 
				                    getString(
				                    R.string
				                            .unable_to_set_live_stream, 
				                            getRingtoneTypeName(typeFlag)), 
                                Toast.LENGTH_LONG).show();
				        return;
				    }
                    // A ringtone needs a phone.
                    if (!hasPhoneService() && typeFlag == 
                        RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, 
	                                   R.string.unable_to_set_ringtone_on_wifi, 
	                                    Toast.LENGTH_LONG).show();
                        return;
                    }
					
					// Start a service for setting the sound.
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", typeFlag);
					startService(i);
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(
						R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(typeFlag)), 
						Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException. All
     * callers in this class pass one of those three.
     */
    private String getRingtoneTypeName(int typeFlag) {
        final int resource;
        switch (typeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + typeFlag);
        }
        return getString(resource);
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
     * the playlist after PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist.
        final Intent refreshIntent = new Intent(
                "com.caldelor.freemusic2019.Radio251136.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Radio251136_PlaylistManager.class);
        refreshIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", 
                "Radio251136_playlist.json");
        
        // Set the maximum age of the saved playlist allowed by activity.
        refreshIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillisecs);
        startService(refreshIntent);
    }
    
    private void expandPlaylist() {
        // Prepare an intent for the playlist manager to expand the playlist from the track resources.
        final Intent expandIntent = new Intent(
                "com.caldelor.freemusic2019.Radio251136.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Radio251136_PlaylistManager.class);
        
        // The manager is given a playlist built with the same path and settings as in onCreate,
        // but without the resource arrays, which travel as extras instead.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251136/radio_playlist_901450_650169_251136";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The playlist is handed over before startService, so it is already in place when the
        // manager handles EXPAND.
        Radio251136_PlaylistManager.setCurrentPlaylist(expander.build());
        
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio251136_track_files);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio251136_track_titles);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio251136_track_descriptions);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio251136_track_types);
        
        // Save the playlist after the resources are expanded.
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", 
                "Radio251136_playlist.json");
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        startService(expandIntent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshIcon();
    }

    private void savePlaylist() {
		final Intent saveIntent = new Intent(
		        "com.caldelor.freemusic2019.Radio251136.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Radio251136_PlaylistManager.class);
        saveIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", 
				"Radio251136_playlist.json");
			
		// Hand the playlist to the playlist manager.
		Radio251136_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        
        // The adapter is created once, and later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
		    recyclerView.setAdapter(new AudioListAdapter(this, this, this,
		    				playlist, 
		    				R.layout.audio_list_row_radio251136));
        } else {
        	AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
        	if (a != null) {
                a.setPlaylist(playlist);
            }
        }

		// Restore the saved list position.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
		  	int listIndex = pref.getInt("listIndex", 0);
		  	if (layoutManager != null)
		        layoutManager.scrollToPosition(listIndex);
		}

        // Start a requested auto play.
        if (playlist != null && audioService != null) {
            // Auto-play starts when the service is stopped, or when it is paused on a different
            // playlist, since && binds tighter than ||. For example, if the service is paused on
            // this same playlist, nothing plays, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With no request pending there is nothing to clear, so the method returns
                    // here.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
		// This preference file holds PLAYLIST_MODE and REPEAT_MODE and is separate from the
		// activity preferences used for the list position.
		return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The saved preference comes first, then the playlist's own order, then the service's order,
     * and SEQUENTIAL when none of them is available.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder playlistMode = savedMode != null
				? Playlist.PlaylistOrder.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.order;
			}
			if (audioService != null) {
				return audioService.getPlaylistOrder();
			}
			playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return playlistMode;
	}

    // Return a description of the track with its album, artist and year.
    private String describeTrack(AudioItem audioItem) {
	    String description = "";
        if (audioItem != null) {
	        String title = audioItem.title;
	        
	        if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
	        	
	        	if (audioItem.isRemote()) {
			        if (title.length() > 0) 
				        description = title + " ";
		            description += audioItem.uri;
	        	} else
			        description = title;
	        } else {
	            String fileName = audioItem.uri;
	            if (fileName != null && fileName.length() > 0)
	                description = audioItem.uri;
	        }
        }
        
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void showRefreshIcon() {
        // When the menu item does not exist yet, the request is remembered in refreshPending, and
        // onCreateOptionsMenu applies it.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }
    
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
        // Hiding the spinner also cancels a request that is still waiting for the menu.
        refreshPending = false;
    }
    
    private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
    	// When no telephony manager is available, the device is treated as having a phone.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) apps need no runtime grant to write system settings, so access counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private static String getEventName() {
        // Always returns "radio_event".
        return ("Radio" + "_event").toLowerCase();
	}
	
	private boolean isDifferentFromLastBad(String uri) {
	    // A null URI counts as not different, so the live-stream lookup is skipped for it.
	    return uri != null && !uri.equals(lastBadHtml);
	}

    private void requestWriteSettingsPermission(int ringtoneRequestCode, int position) {
        // The type and position are stored first, so onActivityResult can continue the request
        // with them. OK opens the system write-settings screen for this package with request code
        // 50, and any other answer or dismissal clears the pending request.
        permissionRequestCode = ringtoneRequestCode;
        permissionRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined the prompt.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted the prompt.
                                Intent i = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.caldelor.freemusic2019"));
                                startActivityForResult(i, 50);
                                return;
                                
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                return;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User canceled the alert, reset the request.
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
	// Show the track info dialog for the item.
	void showTrackInfo(final AudioItem itemForInfo, final ListenerStats updatedStats) {
	    pendingItemTask = null;
	    pendingItem = null;
	    
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(itemForInfo, updatedStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(itemForInfo.uri);
                }
            });
        }
	}

	// Copy the item's info and the stream statistics into the track info fields.
	private void fillTrackInfo(AudioItem item, ListenerStats stats) {
	    String shoutcast;
	    // For example, with stats whose song title is "Live Set", the dialog title becomes the
	    // item title, two line separators, then "Live Set". The statistics text lists the status,
	    // current and unique listeners, peak, maximum and bitrate, one per line.
	    if (stats != null && stats != ListenerStats.empty()) {
	        String lineSeparator = System.getProperty("line.separator");
	        trackInfoTitle = stats.getSongTitle().length() > 0
	                ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
	        shoutcast = getString(stats.status != 0
	                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
	                + lineSeparator + getString(R.string.metadata_current_listeners,
	                        Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
	                + lineSeparator + getString(R.string.metadata_peak_listeners,
	                        Integer.valueOf(stats.peakListeners))
	                + lineSeparator + getString(R.string.metadata_max_listeners,
	                        Integer.valueOf(stats.maxListeners))
	                + lineSeparator + getString(R.string.metadata_bitrate,
	                        Integer.valueOf(stats.bitrate));
	    } else {
	        trackInfoTitle = item.title;
	        shoutcast = "";
	    }
	    trackInfoShoutcast = shoutcast;
	    // Artist, album and year are always cleared here, so their rows stay hidden in dialog 2.
	    trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    trackInfoDescription = item.description;
	}

	// Bring the audio service's playlist in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
	    if (audioService != null && newPlaylist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null) {
	            Playlist.prepare();
	            if (!servicePlaylist.matches(playlist)) {
	                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
	                    return;
	                }
	                // The service's index is kept when its item is still the service's current
	                // item. Otherwise the current item is looked up in the new list, first by item
	                // and then by URI. For example, if the service's index is 3 but its current
	                // item is found at 5 in the new list, the current index becomes 5; if the item
	                // is not found, the index stays as it was.
	                int selectedPosition = servicePlaylist.getCurrentIndex();
	                if (selectedPosition == -1
	                        || !AudioItem.areSame(servicePlaylist.getItem(selectedPosition), audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        selectedPosition = newPlaylist.indexOf(currentItem);
	                        if (selectedPosition == -1) {
	                            selectedPosition = newPlaylist.indexOfUri(currentItem.uri);
	                        }
	                    } else {
	                        selectedPosition = -1;
	                    }
	                }
	                if (newPlaylist.isValidIndex(selectedPosition)) {
	                    newPlaylist.setCurrentIndex(selectedPosition);
	                }
	            }
	            newPlaylist.playerState = audioService.getState();
	        }
	        audioService.setPlaylist(newPlaylist);
	        audioService.playerType = 3;
	    }
	}

	private boolean cachedFileExists(String path) {
	    // The name is resolved through the cache service, so the check is false when the service
	    // is unbound or the name is empty.
	    return audioCacheService != null && path != null && path.length() > 0
	            && new File(audioCacheService.getPath(path)).exists();
	}

	private void startBlinking() {
	    if (progressBlinker != null) {
	        progressBlinker.start();
	    }
	}

	private void stopBlinking() {
	    // Stopping needs the time view, because the view is made visible again so a blink does not
	    // leave it hidden.
	    if (progressBlinker != null && timeCurrentView != null) {
	        progressBlinker.stop();
	        timeCurrentView.setVisibility(View.VISIBLE);
	    }
	}

	private void resetProgress() {
	    // The seek bar is looked up on first use, and the time text is set to 0:00 even when no
	    // seek bar exists.
	    if (seekBar == null) {
	        seekBar = (SeekBar) findViewById(R.id.seekbar);
	    }
	    if (seekBar != null) {
	        seekBar.setProgress(0);
	    }
	    setTimeText("0:00");
	}
}
